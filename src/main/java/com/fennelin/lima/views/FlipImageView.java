/*
 * Turns the view over on each click. onClick tells the listener, then toggleFlip changes the state
 * at once and starts a FlipAnimation. Halfway through, the animation calls showDrawable, which
 * picks the drawable from the state that was already changed. finishFlip runs from the animation's
 * end or from clearAnimation; it clears animating, shows the final side and tells the listener
 * whether the flip ended or was reset. The flags flipped, animating and resetting are shared by
 * these paths.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * An image button that turns over on click, from its face drawable to its flipped drawable and
 * back. A null drawable leaves the current image in place.
 */
public class FlipImageView extends ImageView implements View.OnClickListener {

    public interface OnFlipListener {
        /** The view was clicked; the flip starts right after. */
        default void onClick(FlipImageView view) {
        }

        default void onFlipStart(FlipImageView view) {
        }

        /** A flip finished; called together with onFlipComplete. */
        default void onFlipEnd(FlipImageView view) {
        }

        default void onFlipComplete(FlipImageView view) {
        }

        /** A flip was stopped by clearAnimation before it finished. */
        default void onFlipReset(FlipImageView view) {
        }
    }

    private static final int DURATION = 300;

    private Drawable faceDrawable;
    private Drawable flippedDrawable;
    /**
     * The target side: toggleFlip sets it before the animation runs, so during a flip it already
     * names the side being turned to.
     */
    private boolean flipped;
    /**
     * True from toggleFlip until finishFlip; finishFlip returns at once when it is false, so each
     * flip reports its end only once.
     */
    private boolean animating;
    /**
     * Set by clearAnimation when a flip was running, so finishFlip reports onFlipReset instead of
     * onFlipEnd and onFlipComplete.
     */
    private boolean resetting;
    private OnFlipListener listener;

    public FlipImageView(Context context) {
        this(context, null);
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setFaceDrawable(Drawable drawable) {
        faceDrawable = drawable;
        showDrawable();
    }

    public void setFlippedDrawable(Drawable drawable) {
        flippedDrawable = drawable;
        showDrawable();
    }

    public void setOnFlipListener(OnFlipListener listener) {
        this.listener = listener;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setFlipped(boolean flipped) {
        setFlipped(flipped, false);
    }

    /**
     * Animates only when the state changes; otherwise stops any flip and shows the state at once.
     */
    public void setFlipped(boolean flipped, boolean animate) {
        // Example: with flipped false, setFlipped(true, true) animates, while setFlipped(false,
        // true) takes the else branch and only stops a running flip.
        if (animate && flipped != this.flipped) {
            toggleFlip(true);
        } else {
            if (animating) {
                clearAnimation();
            }
            this.flipped = flipped;
            showDrawable();
        }
    }

    public void toggleFlip(boolean animate) {
        if (!animate) {
            setFlipped(!flipped, false);
            return;
        }
        if (animating) {
            // The running flip is reported as reset before the state toggles again, so two quick
            // clicks turn the view back to its first side.
            clearAnimation();
        }
        flipped = !flipped;
        animating = true;
        startAnimation(new FlipAnimation());
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(this);
        }
        toggleFlip(true);
    }

    @Override
    public void clearAnimation() {
        // Only a running flip counts as reset. Because finishFlip returns when animating is false,
        // the reset is reported once, even if the animation's end callback also reaches it.
        resetting = animating;
        super.clearAnimation();
        if (resetting) {
            // A flip not yet drawn, or one whose end the system does not report, ends here.
            finishFlip();
        }
    }

    private void showDrawable() {
        Drawable drawable = flipped ? flippedDrawable : faceDrawable;
        if (drawable != null) {
            setImageDrawable(drawable);
        }
    }

    private void finishFlip() {
        if (!animating) {
            return;
        }
        animating = false;
        // Shows the final side even when the flip was cleared before its midpoint swap.
        showDrawable();
        if (listener != null) {
            if (resetting) {
                resetting = false;
                listener.onFlipReset(this);
            } else {
                listener.onFlipEnd(this);
                listener.onFlipComplete(this);
            }
        }
    }

    /**
     * Turns the view half a turn about its vertical axis, changing the drawable edge-on.
     */
    private class FlipAnimation extends Animation implements Animation.AnimationListener {

        private final Camera camera = new Camera();
        private boolean swapped;

        FlipAnimation() {
            setDuration(DURATION);
            setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: at 0.25 the view is turned 45 degrees. At 0.5 it jumps to -90 degrees,
            // edge-on, and swaps the drawable. At 1 it is back at 0 degrees, so the new face is
            // not mirrored.
            float degrees = 180 * interpolatedTime;
            if (interpolatedTime >= 0.5f) {
                degrees -= 180;
                if (!swapped) {
                    swapped = true;
                    showDrawable();
                }
            }
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            // The rotation is centred on the view: the centre moves to the origin, the camera
            // rotation applies, and the centre moves back.
            matrix.preTranslate(-getWidth() / 2f, -getHeight() / 2f);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (listener != null) {
                listener.onFlipStart(FlipImageView.this);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            finishFlip();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
