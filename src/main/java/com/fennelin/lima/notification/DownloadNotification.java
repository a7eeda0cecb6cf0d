/*
 * Builds download notifications in two ways. The static finish calls post a one-off notification
 * that opens or shares the saved file, into BaseNotification's shared slot. The instance calls
 * build an ongoing progress notification with a cancel action and keep it in the inherited fields
 * without posting it, so posting is left to the caller through getNotification. updateProgress
 * needs showOngoing to have run on the same instance first.
 */
package com.fennelin.lima.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.fennelin.lima.receiver.DownloadReceiver;
import com.fennelin.lima.sharing.FileIntents;
import com.limatechnology.lima.android.R;

public class DownloadNotification extends BaseNotification {

    public static void showFinishedOpen(Context context, String filename, String filepath,
                                        String source, String mimeType) {
        // No notification is shown when no view intent can be made for the file.
        Intent intent = FileIntents.createViewIntent(context, filepath, mimeType);

        if (intent != null) {

            // source must be non-null, since isEmpty is called on it. An empty string leaves the
            // intent open to any matching app; otherwise the intent is pinned to that package.
            if (!source.isEmpty())
                intent.setPackage(source);

            Resources r = context.getResources();
            String subtitle = r.getString(R.string.download_notification_finish_open_subtitle, filename);

            showFinishedNotification(context, subtitle, intent);
        }
    }

    private static void showFinishedNotification(Context context, String subtitle, Intent intent) {
        Resources r = context.getResources();
        String title = r.getString(R.string.download_notification_finish_title);

        // Built locally, so the instance's builder and notification fields are left untouched.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later finish whose intent matches this
        // one overwrites its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        Notification n = builder.build();
        show(context, n);
    }

    public static void showFinishedShare(Context context, String filename, String filepath,
                                         String source, String mimeType) {
        // Same flow as the open variant, but with a send intent and the share subtitle.
        Intent intent = FileIntents.createSendIntent(context, filepath, mimeType);

        if (intent != null) {

            if (!source.isEmpty())
                intent.setPackage(source);

            Resources r = context.getResources();
            String subtitle = r.getString(R.string.download_notification_finish_share_subtitle, filename);

            showFinishedNotification(context, subtitle, intent);
        }
    }

    public void showOngoing(Context context, String filename) {
        Resources r = context.getResources();
        String title = r.getString(R.string.download_notification_title);
        String subtitle = r.getString(R.string.download_notification_subtitle, filename);

        // Stored in the inherited field so updateProgress can reuse it. No progress bar is set
        // until the first update.
        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_lima_notification)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true);

        Intent i = new Intent(context, DownloadReceiver.class);
        // The cancel broadcast carries in this extra the id that the receiver reads.
        i.putExtra("notificationId", "AutoUpload".hashCode());
        final PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                i, 0);
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_av_close_sm_dark, context.getResources()
                .getString(R.string.cancel_button), intent));


        // Only built, never posted here; the caller fetches it through getNotification.
        notification = builder.build();
    }

    public void updateProgress(Context context, String filename, int progress) {
        // Skipped silently unless showOngoing built the builder on this instance.
        if ( builder != null) {
            Resources r = context.getResources();

            String title = r.getString(R.string.download_notification_title);
            String subtitle = r.getString(R.string.download_notification_subtitle, filename);

            builder.setLocalOnly(true);
            builder.setTicker(r.getString(R.string.download_notification_title));
            builder.setContentTitle(title);
            builder.setContentText(subtitle);
            // progress is measured against a max of 100, so it is a percentage. For example, 40
            // fills the bar to 40% and also shows 40 as the badge number.
            builder.setProgress(100, progress, false);
            builder.setNumber(progress);
            builder.setOngoing(true);

            // As in showOngoing, the refreshed notification is stored, not posted.
            notification = builder.build();
        }
    }
}
