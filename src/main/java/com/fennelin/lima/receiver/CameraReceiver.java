/*
 * When "autoupload" is on, starts a photo upload for a broadcast that carries a media URI. It
 * resolves the URI to a file path through the content resolver and hands that path to
 * PhotoUploadService. A missing URI or an empty query result is reported to CrashReporter. A
 * denied storage permission resets the "initialized" and "upload_first_upload_sync_done" flags.
 */
package com.fennelin.lima.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fennelin.lima.exception.PhotoServiceException;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.VersionUtils;

public class CameraReceiver extends BroadcastReceiver {
    private static final String tag = CameraReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Log.INFO, tag, "onReceive");
        boolean autoUpload = SharedPrefs.getBoolean(context, "autoupload", false);
        // Everything below runs only when autoupload is on.
        if (!autoUpload) {
            return;
        }
        String path = null;
        // Starts as granted, so devices below Jelly Bean, where no runtime check is made, go
        // straight to the query.
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)){
            permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (intent.getData() != null && (permissionCheck == PackageManager.PERMISSION_GRANTED)) {
            Cursor cursor = context.getContentResolver().query(
                    intent.getData(), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0
                    && cursor.moveToFirst()) {
                // The path is taken from the DATA column of the first row.
                path = cursor.getString(cursor
                        .getColumnIndex(MediaColumns.DATA));
            } else {
                // An empty path still reaches startUpload below, after the failure is logged and
                // the cursor is dumped.
                path = "";
                if (cursor != null)
                    DatabaseUtils.dumpCursor(cursor);
                CrashReporter.logException(context,
                        new PhotoServiceException(-3,
                                "Error receiver cursor has no data"));
            }
            // The cursor is closed before the upload starts, on both branches.
            if (cursor != null)
                cursor.close();
            PhotoUploadService.startUpload(context, path);
        } else if (intent.getData() == null) {
            CrashReporter.logException(context, new PhotoServiceException(-3,
                    "Error receiver cursor has no data"));
        } else if(permissionCheck == PackageManager.PERMISSION_DENIED){
            SharedPrefs.setBoolean(context, "initialized", false);
            SharedPrefs.setBoolean(context, "upload_first_upload_sync_done", false);
        }
    }

}
