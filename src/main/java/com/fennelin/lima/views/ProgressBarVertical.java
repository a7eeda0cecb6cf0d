/*
 * A ProgressBar drawn vertically. onSizeChanged gives the superclass swapped width and height, so
 * it lays out its horizontal drawable along the view's height. onDraw rotates the canvas by -90
 * degrees and shifts it down by the height, so the drawable fills the view from bottom to top.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

@SuppressWarnings("all")
public class ProgressBarVertical extends ProgressBar {
    public ProgressBarVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressBarVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarVertical(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }
}
