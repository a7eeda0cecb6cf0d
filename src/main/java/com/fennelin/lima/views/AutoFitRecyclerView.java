/*
 * Lays its children out on a grid whose column count is recomputed on every measure from the
 * android:columnWidth attribute, rounded down to an even number with a minimum of one.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutoFitRecyclerView extends RecyclerView {

    private GridLayoutManager layoutManager;
    /**
     * Stays -1 when no attributes or no columnWidth are given; onMeasure then leaves the grid at
     * the single span set in setupLayout.
     */
    private int columnWidth = -1;

    public AutoFitRecyclerView(Context context) {
        super(context);
        setupLayout(context, null);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(context, attrs);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayout(context, attrs);
    }

    private void setupLayout(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = new int[] {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Example: measured width 1000 px and column width 300 px give 3 spans, rounded down to 2;
        // width 250 px gives 0, raised to 1, which rounds to 0 and is raised to 1 again.
        if (columnWidth > 0) {
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            spanCount = Math.max(1, spanCount / 2 * 2);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
