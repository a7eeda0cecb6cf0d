/*
 * Keeps timestamps, a counter and a flag in the default SharedPreferences so the app can space out
 * repeated notices. The mark and save methods store the current time in milliseconds under a key.
 * The due checks read it back and return true when nothing is stored or the stored time is older
 * than an interval: four days, 24 hours, or an hour count from integer resources. The offline
 * counter is read, incremented and written back, and it is reset to zero together with setting the
 * lima_seen_once flag.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.limatechnology.lima.android.R;

import org.joda.time.DateTime;

public class AppPreferences {

    public static void saveUpdateAdviceDismissed(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("update_advice_dismiss", new DateTime().getMillis()).apply();
    }

    public static boolean shouldShowUpdateAdvice(Context context) {
        return isUpdateAdviceDue(context);
    }

    private static boolean isUpdateAdviceDue(Context context) {
        final long timestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong("update_advice_dismiss", 0L);
        // A missing key reads as 0, so advice is due until the first dismissal. After that it is
        // due only once more than four days have passed: dismissed at noon, it is due after noon
        // four days later.
        return timestamp <= 0 || new DateTime().minusDays(4).isAfter(timestamp);
    }

    public static void markHddNotHere(Context context) {
        saveTimestamp(context, "hdd_not_here");
    }

    static void saveTimestamp(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, new DateTime().getMillis()).apply();
    }

    public static void markLimaOnlineLastTime(Context context) {
        saveTimestamp(context, "lima_online_last_time");
    }

    public static void markLimaNotHere(Context context) {
        saveTimestamp(context, "lima_not_here");
    }

    public static boolean isHddErrorDue(Context context) {
        return isTimestampExpired(context, "hdd_not_here", context.getResources().getInteger(R.integer.dismiss_hdd_error_notification_interval_in_hour));
    }

    private static boolean isTimestampExpired(Context context, String key, int interval) {
        final long timestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0L);
        // The interval is in hours; with 24 and a stored time of 10:00 yesterday, this turns true
        // only after 10:00 today.
        return timestamp <= 0 || new DateTime().minusHours(interval).isAfter(timestamp);
    }

    static boolean isUpdateAnalyticsDue(Context context) {
        return isTimestampExpired(context, "update_analytics", 24);
    }

    public static boolean isLimaErrorDue(Context context) {
        return isTimestampExpired(context, "lima_not_here", context.getResources().getInteger(R.integer.dismiss_lima_error_notification_interval_in_hour));
    }

    public static void incrementOfflineCount(Context context) {
        int lima_offline_count = getOfflineCount(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lima_offline_count", ++lima_offline_count).apply();
    }

    public static void resetOfflineCount(Context context) {
        // Because the flag is set on every reset and nothing here clears it, hasSeenLima stays
        // true after the first reset.
        markLimaSeenOnce(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lima_offline_count", 0).apply();
    }

    private static void markLimaSeenOnce(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lima_seen_once", true).apply();
    }

    public static boolean hasSeenLima(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lima_seen_once", false);
    }

    public static int getOfflineCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("lima_offline_count", 0);
    }
}
