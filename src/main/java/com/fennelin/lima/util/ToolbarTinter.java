/*
 * Recolors a support Toolbar's icons, title and subtitle with one SRC_ATOP color filter, and picks
 * the palette swatch with the largest pixel population. tintToolbar walks the toolbar's direct
 * children and the items of any ActionMenuView. tintMoreButton then registers a global-layout
 * listener on the activity's decor view, which finds the overflow button by its content
 * description and removes itself once it has tinted it.
 */
package com.fennelin.lima.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ToolbarTinter {

    /**
     * Tints all buttons in the toolbar to the given color
     * @param toolbar
     * @param color
     */
    public static void tintToolbar(Toolbar toolbar, int color, Activity activity) {

        // SRC_ATOP paints the color only over the drawable's opaque pixels, so each icon keeps its
        // shape but becomes a solid shape in that color.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Traverse the toolbar
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                ((ImageButton) child).getDrawable().setColorFilter(colorFilter);
            }
            if (child instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) child).getChildCount(); j++) {
                    final View menuChild = ((ActionMenuView) child).getChildAt(j);
                    if (menuChild instanceof ActionMenuItemView) {
                        for (int k = 0; k < ((ActionMenuItemView) menuChild).getCompoundDrawables().length; k++) {
                            if (((ActionMenuItemView) menuChild).getCompoundDrawables()[k] != null) {
                                final int finalK = k;
                                // The menu item's drawables are read again and tinted inside a
                                // posted Runnable, which runs later from the view's message queue
                                // rather than during this loop; finalK carries the index into it.
                                menuChild.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) menuChild).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // Toolbar title color
            toolbar.setTitleTextColor(color);
            toolbar.setSubtitleTextColor(color);

            // Toolbar overflow icon color
            tintMoreButton(activity, colorFilter);
        }
    }

    /**
     * Tint the "more" menu 3-dot button's color
     * @param activity
     * @param colorFilter Color filter
     */
    private static void tintMoreButton(final Activity activity, final PorterDuffColorFilter colorFilter) {
        // The overflow button is found only through this string, so it must equal the content
        // description that button carries.
        final String description = activity.getString(R.string.more_action_button_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The listener runs on every layout pass and stays registered until a matching view turns
        // up.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ArrayList<View> views = new ArrayList<View>();
                decorView.findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                if(!views.isEmpty()) {
                    // Only the first match is used, and it must be an AppCompatImageView or the
                    // cast throws.
                    AppCompatImageView overflow = (AppCompatImageView) views.get(0);
                    overflow.setColorFilter(colorFilter);
                    // Removing the listener once the tint is set stops the search from running on
                    // later layouts.
                    removeLayoutListener(decorView, this);
                }
            }
        });
    }

    /**
     * Remove post-layout listener (different methods depending on API version)
     */
    private static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only removeGlobalOnLayoutListener exists; removeOnGlobalLayoutListener
        // arrives in API 16.
        if (Build.VERSION.SDK_INT < 16)
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        else
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Gets the most populous swatch from a palette object (by pixel population)
     * @param palette The Palette object to get the most apparent swatch from
     * @return The Swatch object with the highest pixel population
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Palette.Swatch getMostPopulousSwatch(Palette palette) {
        // Collections.max compares every swatch by population and throws NoSuchElementException
        // when the palette has no swatches.
        return Collections.max(palette.getSwatches(), new Comparator<Palette.Swatch>() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public int compare(Palette.Swatch swatch, Palette.Swatch swatch2) {
                return Integer.compare(swatch.getPopulation(), swatch2.getPopulation());
            }
        });
    }
}
