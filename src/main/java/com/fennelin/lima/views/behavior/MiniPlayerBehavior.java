/*
 * Repositions a FloatingActionButton against the bottom bars. The button is declared dependent on
 * snackbars, cast MiniControllers and MiniPlayerViews, and each time one moves the button is
 * lifted by the player's visible height or scaled by how much of the snackbar is showing. The two
 * public helpers hold the logic and the overrides cast and forward to them.
 */
package com.fennelin.lima.views.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.fennelin.lima.views.MiniPlayerView;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

/**
 * Controls the FloatingActionButton's behavior against the bottom cast and mini player.
 *
 * Moves the FloatingActionButton above the mini player and scales it with a Snackbar.
 *
 */
public class MiniPlayerBehavior extends CoordinatorLayout.Behavior {

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The child is cast to FloatingActionButton, so this behavior must be attached only to a
        // FAB; any other view throws ClassCastException.
        return dependsOnView(parent, (FloatingActionButton) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateForDependentView(parent, (FloatingActionButton) child, dependency);
    }

    /**
     * CoordinatorLayout creates behaviors named in XML through reflection using this (Context,
     * AttributeSet) constructor, which is why it appears unused.
     */
    @SuppressWarnings("unused")
    public MiniPlayerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dependsOnView(CoordinatorLayout parent, FloatingActionButton fab,
                                 View dependency) {
        // The base Behavior's answer is combined with the three type checks, so a match on any of
        // them creates a dependency.
        boolean snackBar = super.layoutDependsOn(parent, fab, dependency);
        boolean snackBarLayout = dependency instanceof Snackbar.SnackbarLayout;
        boolean castBar = dependency instanceof MiniController;
        boolean playerBar = dependency instanceof MiniPlayerView;
        return snackBar || snackBarLayout || castBar || playerBar;
    }


    public boolean updateForDependentView(CoordinatorLayout parent, FloatingActionButton fab,
                                          View dependency) {
        super.onDependentViewChanged(parent, fab, dependency);

        if (dependency instanceof MiniPlayerView) {
            // Sets the translation y to the visible mini player section
            float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            fab.setTranslationY(translationY);
        } else if (dependency instanceof Snackbar.SnackbarLayout) {
            // This reduces to 1 + min(0, translationY - height) / height. For a 48 px snackbar,
            // translation 0 gives scale 0, translation 24 gives 0.5, and translation 48 or more
            // gives 1.
            float scale = 1.0f - -Math.min(0, dependency.getTranslationY() - dependency.getHeight())
                    / dependency.getHeight();
            fab.setScaleX(scale);
            fab.setScaleY(scale);
        }
        // False is always returned, which tells CoordinatorLayout that the child's layout was not
        // changed; only translation and scale were touched.
        return false;
    }
}
