package com.pluscubed.recyclerfastscroll;

import android.content.Context;

// Stand-in for RecyclerFastScroller 0.3's RecyclerFastScrollerUtils.
public class RecyclerFastScrollerUtils {

    public static int convertDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
