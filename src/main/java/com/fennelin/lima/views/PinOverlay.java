/*
 * A ProgressButton styled as an overlay: a transparent circle, dark overlay progress, and the same
 * badge drawable for both pinned states. setProgress checks the value against max, shows the view
 * for positive progress, and at zero fades it out to GONE. The length of that fade can be changed.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PinOverlay extends ProgressButton {

    private int progressAnimationDuration;

    private int disappearAnimationDuration;

    public PinOverlay(Context context) {
        super(context);
        setUpColors();
    }

    public PinOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpColors();
    }

    public PinOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpColors();
    }

    // Called after super in every constructor, so these values replace the colours and drawables
    // the base class set up.
    private void setUpColors() {
        circlePaint.setColor(getResources().getColor(android.R.color.transparent));
        progressPaint.setColor(getResources().getColor(R.color.black_overlay));
        unpinnedDrawable = getResources().getDrawable(R.drawable.badge_infinite);
        pinnedDrawable = getResources().getDrawable(R.drawable.badge_infinite);
        // Default durations in milliseconds. progressAnimationDuration is only stored and returned
        // in this class.
        progressAnimationDuration = 1000;
        disappearAnimationDuration = 400;
    }


    @SuppressWarnings("unused")
    public int getProgressAnimationDuration() {
        return this.progressAnimationDuration;
    }


    public void setProgressAnimationDuration(int progressAnimationDuration) {
        this.progressAnimationDuration = progressAnimationDuration;
    }


    @SuppressWarnings("unused")
    public int getDisappearAnimationDuration() {
        return this.disappearAnimationDuration;
    }


    public void setDisappearAnimationDuration(int disappearAnimationDuration) {
        this.disappearAnimationDuration = disappearAnimationDuration;
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void setProgress(int progress) {
        // Rejects values outside 0..max; for example, 120 with max 100 throws
        // IllegalArgumentException. A valid value is stored before visibility is updated.
        if (progress > max || progress < 0) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Progress (%d) must be between %d and %d", progress, 0, max));
        } else {
            this.progress = progress;
        }
        if (progress <= 0) {
            Logger.log(Log.DEBUG, "getWidth", "" + getWidth());
            animateDisappear();
        } else {
            setVisibility(VISIBLE);
        }
        invalidate();
    }

    private void animateDisappear() {
        // Skips the animation when the view is already GONE, so repeated zero-progress calls do
        // not restart the fade. The duration set here replaces the one in the animation resource.
        if (getContext() != null && GONE != getVisibility()) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.overshoot_fadeout);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ends as GONE; a later setProgress above zero makes the view visible again.
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim.setDuration(disappearAnimationDuration);
            startAnimation(anim);
        }
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void setPinned(boolean pinned) {
        super.setPinned(pinned);
        if (pinned) {
            setProgressColor(getResources().getColor(R.color.black_overlay));
            setCircleColor(getResources().getColor(android.R.color.transparent));
        } else {
            setProgressColor(getResources().getColor(R.color.black_overlay));
        }
    }
}
