/*
 * Draws a round badge in onDraw: a circle filling the smaller side, a pie for progress over max
 * starting at twelve o'clock and going clockwise, then the drawable for the checked state, centred
 * on top. Each setter stores its value and calls invalidate, so the next draw uses it.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Round pin badge: a circle with a pie of progress drawn from the top clockwise, under the pinned
 * or unpinned drawable. Checked means pinned.
 */
public class ProgressButton extends CompoundButton {

    protected final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Drawable pinnedDrawable;
    protected Drawable unpinnedDrawable;
    /**
     * Progress is clamped to max when drawn; a max of 0 or less draws no pie.
     */
    protected int max = 100;
    protected int progress;
    /** Side of the drawable in pixels; 0 fills the view. */
    private int innerSize;
    private final RectF bounds = new RectF();

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        circlePaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setPinned(boolean pinned) {
        setChecked(pinned);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPinnedDrawable(Drawable drawable) {
        pinnedDrawable = drawable;
        invalidate();
    }

    public void setUnpinnedDrawable(Drawable drawable) {
        unpinnedDrawable = drawable;
        invalidate();
    }

    public void setInnerSize(int innerSize) {
        this.innerSize = innerSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller side, so a 100x60 view gets a 30-pixel circle centred at
        // (50, 30).
        float radius = Math.min(cx, cy);
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(bounds, circlePaint);
        if (max > 0 && progress > 0) {
            // Start angle -90 is twelve o'clock. Example: progress 25 of 100 sweeps 90 degrees,
            // and progress 150 is clamped to a full 360.
            canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, true, progressPaint);
        }
        Drawable drawable = isChecked() ? pinnedDrawable : unpinnedDrawable;
        if (drawable != null) {
            // An innerSize of 0 uses the radius, so the drawable fills the circle's square.
            // Integer halving truncates, so an innerSize of 25 gives a 24-pixel side.
            int half = innerSize > 0 ? innerSize / 2 : (int) radius;
            drawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            drawable.draw(canvas);
        }
    }
}
