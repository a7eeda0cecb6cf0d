/*
 * Keeps the scrolling list clear of the bottom players. A snackbar, a cast MiniController or a
 * MiniPlayerView, on top of the app bar, is registered as a layout dependency, and each time a
 * player moves the list's bottom margin is reset to that player's visible height. The measure,
 * layout and rectangle overrides only forward to the superclass.
 */
package com.fennelin.lima.views.behavior;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.fennelin.lima.views.MiniPlayerView;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

/**
 * Serves as a managing behavior for the listview and the player(s), sets margins to the view based
 * on the behavior of the MiniPlayerView and MiniController.
 *
 */
public class ListPlayerBehavior extends AppBarLayout.ScrollingViewBehavior {

    public ListPlayerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Delegates unchanged; it exists only as an override point.
     */
    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout coordinatorLayout, View child,
                                                   Rect rectangle, boolean immediate) {
        return super.onRequestChildRectangleOnScreen(coordinatorLayout, child, rectangle,
                immediate);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The superclass makes the view depend on the AppBarLayout, and that dependency is kept so
        // the list still scrolls under the app bar.
        boolean appBar = super.layoutDependsOn(parent, child, dependency);
        boolean snackBar = dependency instanceof Snackbar.SnackbarLayout;
        boolean castBar = dependency instanceof MiniController;
        boolean playerBar = dependency instanceof MiniPlayerView;
        return appBar || snackBar || castBar || playerBar;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        super.layoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // A snackbar is listed as a dependency but changes no margin here; only the two player
        // types do.
        if (dependency instanceof MiniPlayerView || dependency instanceof MiniController) {
            float translationY = dependency.getTranslationY();
            // The margin is the height minus the downward translation. For example, a 64 px player
            // at translation 0 gives 64, a player slid down 32 px gives 32, and one slid down 64
            // px gives 0.
            int margin = (int) (dependency.getHeight() - translationY);
            // The cast holds because a behavior is attached only to direct children of a
            // CoordinatorLayout.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                    child.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, margin);
            // Setting the params again and requesting layout makes the new bottom margin take
            // effect on the next layout pass.
            child.setLayoutParams(lp);
            child.requestLayout();
        }
        // The superclass call still runs for every dependency, so the app bar offset is updated
        // too.
        return super.onDependentViewChanged(parent, child, dependency);
    }
}
