/*
 * Handles a notification action broadcast. When its "notificationId" extra equals the hash code of
 * "AutoUpload", it cancels that notification and asks DownloadService to cancel.
 */
package com.fennelin.lima.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennelin.lima.service.DownloadService;
import com.fennelin.lima.util.Logger;

public class DownloadReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("notificationId",0);
        // The id matches only if the notification was posted under that same hash value; a missing
        // extra reads as 0.
        if(id == "AutoUpload".hashCode())
        {
            //dismiss the autoupload notification
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(id);
            DownloadService.requestCancel(context);
        }
        Logger.log(Log.DEBUG,"DownloadReceiver", "receive");
    }
}
