/*
 * Scales a fixed 40 dp by the display density and truncates toward zero, so density 1.5 gives 60
 * px and 2.625 gives 105 px.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts 40dp to pixels for the current display.
 */
public class DimensionUtils {
    public static int getFortyDpPx(Context context) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40,
                r.getDisplayMetrics()
        );
        return (int) px;
    }
}
