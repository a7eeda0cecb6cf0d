/*
 * Collects pixel sizes and counts for screen layout. The action bar height comes from a theme
 * attribute, the tab height and grid column width from app dimension resources, and the status and
 * navigation bar heights from platform dimension resources looked up by name. Each getter returns
 * 0 when its source is absent. The navigation bar size is read only when the device reports
 * neither a permanent menu key nor a back key.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.design.R;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class LayoutUtils {

    /**
     * Returns the height of the actionBar in pixel, 0 if the theme doesn't define it
     */
    public static int getActionBarHeight(Context context) {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize}
        );
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        // The TypedArray is recycled once the dimension is read, so it must not be used after this
        // line.
        styledAttributes.recycle();

        return mActionBarSize;

    }

    public static int getTabsHeight(Resources resources) {
        int tabsHeight = 0;
        if (resources != null) {
            tabsHeight = (int) resources.getDimension(com.limatechnology.lima.android.R.dimen.tabsHeight);
        }
        return tabsHeight;
    }


    public static int getStatusBarHeight(Resources resources) {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform has no resource by that name, which leaves the
        // height at 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0)
            statusBarHeight = resources.getDimensionPixelSize(resourceId);

        return statusBarHeight;
    }

    public static int getNavigationBarHeight(Context context) {

        ViewConfiguration vc = ViewConfiguration.get(context);
        boolean hasMenuKey = vc.hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        int id = 0;

        final boolean hasSoftwareKeys = !(hasMenuKey || hasBackKey);

        if(hasSoftwareKeys){
            Resources resources = context.getResources();
            int orientation = context.getResources().getConfiguration().orientation;

            if (isLargeScreen(context)) {
                // On large screens landscape mode reads the landscape height, while smaller
                // screens in landscape read navigation_bar_width, so the value returned there is a
                // width.
                id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
        }


        if (id > 0 && hasSoftwareKeys) {
            return context.getResources().getDimensionPixelSize(id);
        } else {
            return 0;
        }
    }

    private static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getGridColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        int screenWidth = context.getResources().getDimensionPixelSize(com.limatechnology.lima.android.R.dimen.picture_grid_columnWidth);
        // Integer division floors the count: a 1080 px wide display with 350 px columns gives 3,
        // and a display narrower than one column gives 0.
        final int columnCount = (metrics.widthPixels / screenWidth);
        return columnCount;
    }
}
