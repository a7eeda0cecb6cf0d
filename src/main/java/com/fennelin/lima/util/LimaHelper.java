/*
 * Helpers for a Lima device: turning its theme color into a localized name or a color resource id,
 * and reporting how long the device took to come online after login by posting sticky bus events,
 * recording connect stats and logging a summary.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.models.ThemeColor;
import com.limatechnology.lima.android.R;

public class LimaHelper {

    public static String getLimaColorName(Context context, LIDeviceLima lima) {
        Resources res = context.getResources();
        String colorName = res.getString(R.string.lima);
        // With no color, or a color not listed below, the generic name from R.string.lima is
        // returned.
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
        // Relies on ThemeColor constants being declared in the same order as the array; reordering
        // them remaps colors, and a constant with ordinal 8 or more throws
        // ArrayIndexOutOfBoundsException.
        return COLOR_RESOURCES[themeColor.ordinal()];
    }

    public static void logOnlineAfterLogin(Context context, org.joda.time.DateTime loginTimestamp) {
        // Two sticky events go out on the default bus: first one built from the number 3, then one
        // carrying the formatted elapsed time.
        de.greenrobot.event.EventBus.getDefault().postSticky(new SelectionEvent(3));

        // Post the formatted period between login and now.
        org.joda.time.DateTime now = org.joda.time.DateTime.now();
        org.joda.time.Period sinceLogin = new org.joda.time.Period(loginTimestamp, now);
        // Prints only the minutes and seconds fields, zero-padded to two digits with zeros always
        // shown, so 75 seconds gives 01m15s; hours are not printed, so 1 h 5 m 10 s after login
        // prints as 05m10s.
        org.joda.time.format.PeriodFormatter formatter = new org.joda.time.format.PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").appendSeconds().appendSuffix("s").toFormatter();

        de.greenrobot.event.EventBus.getDefault().postSticky(new SelectionEvent(formatter.print(sinceLogin)));

        // Record the connect time together with the current Wi-Fi state.
        ConnectStats.recordConnectTime(context, sinceLogin.toStandardDuration().getMillis(), NetworkUtils.isWifiConnected(context));

        // Logged at INFO, so Logger forwards it to Crashlytics when Fabric is initialized and to
        // logcat otherwise.
        Logger.log(Log.INFO, "Lima Device", "Lima is online " + formatter.print(sinceLogin) + " after login - " + ConnectStats.describeConnectStats(context));
    }
}
