/*
 * Shows the progress of uploads to the Lima device, throttled by a stored schedule.
 * showUploadProgress works out the percentage and the source text, builds the notification and
 * hands it to postIfAllowed. That method posts it in a fixed tagged slot only if
 * shouldShowNotification allows, and the check also records each allowed post in the default
 * shared preferences. Refused notifications are dropped, not queued.
 */
package com.fennelin.lima.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fennelin.lima.activity.HomeActivity;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import org.joda.time.DateTime;

public class UploadNotification {
    private static final String TAG_LIMA_UPLOAD_NOTIFICATION = "LimaUploadNotification";

    public static void showUploadProgress(Context context, long progress, long total,
            boolean fromLocal, boolean fromOtherDevice) {

        Resources r = context.getResources();
        // Double division, then truncation: progress 250 of total 1000 gives 25. With total 0 the
        // double result is NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
        int percentage = (int) ((progress / (double) total) * 100);
        String subtitle = FormatUtils.formatProgress(progress, total);
        String ticker = r.getString(R.string.lima_upload_notification_ticker_title);
        String content = r.getString(R.string.lima_upload_notification_subtitle_multiple_source);

        // Only-local and only-other-device each get their own text; both or neither keep the
        // multiple-source text.
        if(fromLocal && !fromOtherDevice)
            content = r.getString(R.string.lima_upload_notification_subtitle_local);
        else if(!fromLocal && fromOtherDevice)
            content = r.getString(R.string.lima_upload_notification_subtitle_other_device);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_device_lima_white)
                .setContentTitle(subtitle)
                .setContentText(content)
                .setLocalOnly(true)
                .setProgress(100, percentage, false)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setTicker(ticker);

        Intent intent = new Intent(context, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // The progress category exists only from Lollipop on.
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            builder.setCategory(Notification.CATEGORY_PROGRESS);
        }

        postIfAllowed(context, builder.build());
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void postIfAllowed(Context context, Notification notification) {

        // Refused posts are dropped. When the throttle check allows a post, it stores the new time
        // and count itself.
        if (shouldShowNotification(context)) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Uses the tag with id 0 on the tag-aware API, and the tag's hash code as the id
            // otherwise; either way each post replaces the previous upload notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                notificationManager.notify(TAG_LIMA_UPLOAD_NOTIFICATION, 0, notification);
            } else {
                notificationManager.notify(UploadNotification.TAG_LIMA_UPLOAD_NOTIFICATION.hashCode(), notification);
            }
        }
    }

    /*
     * Limits how often the upload notification is shown, based on the stored time of the
     * last notification and the number of notifications shown so far. When it may be shown,
     * the time and count are updated.
     */
    private static boolean shouldShowNotification(Context context) {
        boolean shouldShowNotification = true;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTimeNotified = prefs.getLong("lima_upload_notification_last_time", 0);
        int countNotified = prefs.getInt("lima_upload_notification_count", 0);
        DateTime now = new DateTime();
        // Both branches write the same record, and more than three weeks since the last post
        // implies more than a day. The net rule is therefore to show when the last post is over a
        // day old. For example, a post 30 hours ago lets this one show and resets the time, while
        // one 2 hours ago means this one is refused. A stored time of 0 also passes the one-day
        // check.
        if (countNotified < 5 && (now.minusWeeks(3).isAfter(lastTimeNotified) || lastTimeNotified == 0)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lima_upload_notification_last_time",
                    System.currentTimeMillis());
            // The count is capped at 100 and only feeds the under-five test above.
            int count = Math.min(countNotified + 1, 100);
            editor.putInt("lima_upload_notification_count", count);
            editor.apply();
        } else if (now.minusDays(1).isAfter(lastTimeNotified)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lima_upload_notification_last_time",
                    System.currentTimeMillis());
            int count = Math.min(countNotified + 1, 100);
            editor.putInt("lima_upload_notification_count", count);
            editor.apply();
        } else {
            shouldShowNotification = false;
        }

        return shouldShowNotification;
    }
}
