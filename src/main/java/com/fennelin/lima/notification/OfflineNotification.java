/*
 * Posts and clears two alert notifications, one for an offline disk and one for an offline device.
 * Each has its own fixed slot: tag HDD_NOTIFICATION with id 12, and tag Lima_NOTIFICATION with id
 * 13. Tapping either one opens AlertActivity with an action string that tells it which case to
 * check. Show and cancel go through helpers that key the slot the same way, so a cancel matches
 * what was posted. The class doesn't extend BaseNotification, so these alerts stay apart from its
 * shared slot.
 */
package com.fennelin.lima.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fennelin.lima.activity.error.AlertActivity;
import com.limatechnology.lima.android.R;

public class OfflineNotification {
    public static void showHddOffline(Context context,String title,String subtitle){
        Intent i = new Intent(context, AlertActivity.class);
        // The action tells the alert screen which condition to check.
        i.setAction("check_hdd_not_available");
        // Only-alert-once lets repeated posts update an alert already showing without sounding
        // again.
        Notification notification = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.icon_alert)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(context, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(context.getString(R.string
                        .error_lima_hdd_offline_message_notification, subtitle))
                .setTicker(title).build();
        postNotification(context, "HDD_NOTIFICATION", 12, notification);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void postNotification(Context context, String tag, int notificationId,
            Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The numeric id is used only with the tag-aware API. Before that API, the tag's hash code
        // serves as the id, so 12 and 13 play no part there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.notify(tag, notificationId,
                    notification);
        } else {
            notificationManager.notify(tag.hashCode(), notification);
        }
    }

    public static void showLimaOffline(Context context, String title) {
        Intent i = new Intent(context, AlertActivity.class);
        i.setAction("check_lima_not_available");
        // Request code 0 with FLAG_UPDATE_CURRENT. The two alerts differ by action, so their
        // pending intents stay separate.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setSmallIcon(R.drawable.ic_device_lima_white)
                .setContentTitle(context.getString(R.string.error_lima_device_offline_title,title))
                .setContentText(context.getString(R.string
                        .error_lima_device_offline_message_notification))
                .setTicker(context.getString(R.string.error_lima_device_offline_title,title))
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .build();

        postNotification(context, "Lima_NOTIFICATION", 13, notification);
    }

    public static void cancelHdd(Context context) {
        cancelNotification(context, "HDD_NOTIFICATION", 12);
    }

    /**
     * Mirrors postNotification's keying for each API level, so the cancel hits the same slot the
     * post used.
     */
    private static void cancelNotification(Context context, String tag, int notificationId) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(tag, notificationId);
        } else {
            nm.cancel(tag.hashCode());
        }
    }

    public static void cancelLima(Context context) {
        cancelNotification(context, "Lima_NOTIFICATION", 13);
    }
}
