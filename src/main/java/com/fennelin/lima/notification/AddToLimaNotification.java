/*
 * Drives one notification through an add-to-Lima transfer. It starts with a pending stage that
 * shows an indeterminate bar. That stage is then replaced by either a finished or a failed stage,
 * and tapping it opens the destination folder. The pending call stores its builder in the
 * inherited field, and the finished and failed paths only post when that builder exists, so a
 * pending call on the same instance must come first. Every stage posts into BaseNotification's
 * single shared slot.
 */
package com.fennelin.lima.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;

import com.fennelin.lima.activity.ListFileFragmentActivity;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.IntentExtras;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class AddToLimaNotification extends BaseNotification {

    /**
     * Single-item form: total 1 picks the singular title, and the null list keeps the plain
     * one-line layout.
     */
    public void showPending(Context context, String path) {
        showPendingFiles(context, path, 1, null);
    }

    public void showPendingFiles(Context context, String destination, int total, ArrayList<String> files) {
        Resources r = context.getResources();
        // total both selects the plural form and fills the count placeholder, e.g. total 3 gives
        // the plural title formatted with 3.
        String title = r.getQuantityString(R.plurals.add_to_lima_notification_pending_title, total, total);

        // Stored in the inherited field so the finished or failed stage can tell that a pending
        // notification exists. Ongoing keeps it from being swiped away while the bar runs
        // indeterminate (max 100, value 0).
        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                .setContentTitle(title)
                .setContentText(destination)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true);

        // The inbox listing of file names is added only for two or more files; a list of one, or
        // null, keeps the single-line text. The badge uses total, which need not equal the list
        // size.
        if (files != null && files.size() > 1) {
            builder.setNumber(total);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            style.setBigContentTitle(title);

            for (String filePath : files) {
                style.addLine(FileUtils.getFileName(filePath));
            }
            builder.setStyle(style);
        }
        notification = builder.build();
        // Posting under the shared tag and id replaces whatever notification of this family is
        // showing.
        show(context, notification);
    }

    public void showFinished(Context context, String title, String folderPath) {
        showFinishedFiles(context, title, folderPath, 1, null);
    }

    public void showFinishedFiles(Context context, String title, String folderPath, int total, ArrayList<String> files) {
        Intent intent = new Intent(context, ListFileFragmentActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a folder screen already on top of the stack instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        IntentExtras.putPathExtras(intent, folderPath);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call overwrites the path extras of
        // a matching pending intent already handed out, so an older notification's tap opens the
        // newest folder.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The count drives the plural title, and the caller's title becomes the subtitle.
        String notificationTitle = context.getResources().getQuantityString(R.plurals.add_to_lima_notification_finished_title, total, total);
        updateFinished(context, R.drawable.ic_check_white_24dp,
                notificationTitle, title, contentIntent, files);
    }

    private void updateFinished(Context context, @DrawableRes int icon, String title,
                                String subtitle, PendingIntent contentIntent, ArrayList<String> files) {

        // Nothing is shown unless showPendingFiles ran on this instance first. The fresh builder
        // then drops the ongoing flag, the indeterminate bar and the inbox style of the pending
        // stage.
        if (builder != null) {
            builder = new NotificationCompat.Builder(context);
            builder.setLocalOnly(true);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(subtitle);
            builder.setOngoing(false);
            // A max of 0 removes the progress bar.
            builder.setProgress(0, 0, false);
            builder.setSmallIcon(icon);
            builder.setAutoCancel(true);

            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }

            // Here the badge is the list size rather than a separate total. The failure path
            // passes null, so it never gets the listing.
            if (files != null && files.size() > 1) {
                builder.setNumber(files.size());
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

                style.setBigContentTitle(title);

                for (String filePath : files) {
                    style.addLine(FileUtils.getFileName(filePath));
                }
                builder.setStyle(style);
            }
            // Posted in the same slot as the pending notification, so it takes that notification's
            // place.
            show(context, builder.build());
        }
    }

    /**
     * Tapping the error opens the same folder screen as success, but with a fixed error title.
     */
    public void showFailed(Context context, String subtitle, String folderPath) {
        Intent intent = new Intent(context, ListFileFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        IntentExtras.putPathExtras(intent, folderPath);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.add_to_lima_notification_error_title);
        showErrorNotification(context, title, subtitle, contentIntent);
    }

    /**
     * The close icon and the absent file list are what set the failure stage apart from the
     * finished one.
     */
    private void showErrorNotification(Context context, String title, String subtitle, PendingIntent contentIntent) {
        this.updateFinished(context, R.drawable.ic_close_dark, title, subtitle, contentIntent, null);
    }
}
