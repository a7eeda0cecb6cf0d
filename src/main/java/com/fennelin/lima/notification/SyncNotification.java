/*
 * Builds, but doesn't post, the notification shown while a sync runs. The caller builds and posts
 * the returned builder, and can call again to refresh the progress. Tapping it returns to
 * HomeActivity, reusing an instance already on top of the stack.
 */
package com.fennelin.lima.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat.Builder;

import com.fennelin.lima.activity.HomeActivity;
import com.limatechnology.lima.android.R;

public class SyncNotification {
    public static Builder buildSyncingNotification(Context context, boolean indeterminate, int percentage) {

        Intent i = new Intent(context, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        Builder builder = new Builder(context)
                .setSmallIcon(R.drawable.ic_lima_notification)
                .setContentTitle(context.getResources().getString(R.string.notification_lima_is_syncing_title))
                .setContentText(context.getResources().getString(R.string.notification_lima_is_syncing_text))
                .setContentIntent(contentIntent)
                .setLocalOnly(true)
                .setTicker(context.getResources()
                        .getString(R.string.notification_lima_is_syncing_ticker))
                .setPriority(Notification.PRIORITY_LOW);

        // A positive percentage takes precedence over indeterminate: 40 gives a bar at 40 of 100
        // and a badge of 40. At 0 with indeterminate true, the bar spins; at 0 or below with
        // indeterminate false, no bar is set.
        if (percentage > 0) {
            builder.setProgress(100, percentage, false);
            builder.setNumber(percentage);
        } else if (indeterminate) {
            builder.setProgress(100, 0, true);
        }
        return builder;
    }
}
