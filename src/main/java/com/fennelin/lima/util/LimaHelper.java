package com.fennelin.lima.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.models.ThemeColor;
import com.limatechnology.lima.android.R;

public class LimaHelper {

    /**
     * Falls back to the generic lima string when the color is null or is not one of the eight
     * listed.
     */
    public static String getLimaColorName(Context context, LIDeviceLima lima) {
        Resources res = context.getResources();
        String colorName = res.getString(R.string.lima);
        if (lima.getColor() != null) {
            if (lima.getColor() == ThemeColor.BLACK) {
                colorName = res.getString(R.string.lima_color_black);
            } else if (lima.getColor() == ThemeColor.BLUE) {
                colorName = res.getString(R.string.lima_color_blue);
            } else if (lima.getColor() == ThemeColor.EARLY_BIRD) {
                colorName = res.getString(R.string.lima_color_early);
            } else if (lima.getColor() == ThemeColor.GREEN) {
                colorName = res.getString(R.string.lima_color_green);
            } else if (lima.getColor() == ThemeColor.ORANGE) {
                colorName = res.getString(R.string.lima_color_orange);
            } else if (lima.getColor() == ThemeColor.PINK) {
                colorName = res.getString(R.string.lima_color_pink);
            } else if (lima.getColor() == ThemeColor.PURPLE) {
                colorName = res.getString(R.string.lima_color_purple);
            } else if (lima.getColor() == ThemeColor.YELLOW) {
                colorName = res.getString(R.string.lima_color_yellow);
            }
        }
        return colorName;
    }

    // Indexed by ThemeColor ordinal.
    private static final int[] COLOR_RESOURCES = new int[] {
            R.color.lima_color_earlybird,
            R.color.lima_color_black,
            R.color.lima_color_pink,
            R.color.lima_color_orange,
            R.color.lima_color_yellow,
            R.color.lima_blue,
            R.color.lima_color_purple,
            R.color.lima_color_green
    };

    /**
     * Gets a {@link ThemeColor}'s associated color resource.
     */
    public static int getColorResource(ThemeColor themeColor) {
        // The array must follow the ThemeColor declaration order. If a constant is reordered or
        // added without updating it, this returns the wrong color or throws
        // ArrayIndexOutOfBoundsException. A null themeColor throws NullPointerException.
        return COLOR_RESOURCES[themeColor.ordinal()];
    }

    /**
     * Two SelectionEvents are built: the one with code 3 first, then one holding the formatted
     * time since login. The same text goes into the INFO log line along with
     * ConnectStats.describeConnectStats.
     */
    public static void logOnlineAfterLogin(Context context, org.joda.time.b_2 loginTimestamp) {
        de.greenrobot.event.c.a().e(new SelectionEvent(3));

        // Post the formatted period between login and now.
        org.joda.time.b_2 now = org.joda.time.b_2.n_();
        org.joda.time.m sinceLogin = new org.joda.time.m(loginTimestamp, now);
        org.joda.time.d.p formatter = new org.joda.time.d.q().c().a(2).j().a("m").k().a("s").a();

        de.greenrobot.event.c.a().e(new SelectionEvent(formatter.a(sinceLogin)));

        // Record the connect time together with the current Wi-Fi state.
        ConnectStats.recordConnectTime(context, sinceLogin.i().c(), NetworkUtils.isWifiConnected(context));

        Logger.log(Log.INFO, "Lima Device", "Lima is online " + formatter.a(sinceLogin) + " after login - " + ConnectStats.describeConnectStats(context));
    }
}
