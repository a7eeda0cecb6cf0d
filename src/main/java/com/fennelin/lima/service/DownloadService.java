/*
 * Downloads a remote node's content to a local file on the IntentService worker thread. The start
 * helpers queue an Intent whose action sets the message type: 1 for download, 2 for share and 3
 * for open-with. onHandleIntent holds a partial wake lock while performDownload shows a foreground
 * notification and calls downloadFile. downloadFile streams the URL from DataManager.getOpenUrl
 * into the destination, and performDownload posts CoreEvent 7 and -7 around the work plus a
 * DownloadEvent with the outcome. The static cancelled flag links requestCancel on the caller's
 * thread to the read loop, and publishProgress throttles updates through lastProgressTime.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.DownloadEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.notification.DownloadNotification;
import com.fennelin.lima.util.ConnectionMonitor;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.valrotor.core.exception.LimaErrorException;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadService extends IntentService {
    /**
     * It is volatile because requestCancel writes it from another thread while the read loop polls
     * it. performDownload resets it at the start of each download, so a cancel made before a
     * queued download starts does not stop that download.
     */
    private static volatile boolean cancelled;
    /**
     * One id is used for every startForeground call, so each update replaces the same
     * notification.
     */
    private static int notificationId = 1338;
    /**
     * Kept for the life of the service instance. hasBuilder decides whether a later download
     * reuses the notification or creates a new one.
     */
    private DownloadNotification notifier;
    /**
     * The time of the last progress post. publishProgress compares against it to drop updates that
     * come within 400 ms.
     */
    private long lastProgressTime;
    public DownloadService() {
        super("DownloadService");
        notifier = new DownloadNotification();
    }

    public static void startDownload(Context context, String path, String destinationPath, boolean play) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.fennelin.lima.service.action.DOWNLOAD");
        intent.putExtra("com.fennelin.lima.service.extra.PATH", path);
        intent.putExtra("com.fennelin.lima.service.extra.PATH_DESTINATION", destinationPath);
        intent.putExtra("com.fennelin.lima.service.extra.MIMETYPE", "*/*");
        intent.putExtra("com.fennelin.lima.service.extra.PARAMS_PLAY", play);
        context.startService(intent);
    }

    public static void startDownloadNoPlay(Context context, String path, String destinationPath) {
        startDownload(context, path, destinationPath, false);
    }

    public static void startShare(Context context, String path, String destinationPath, String mimeType) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.fennelin.lima.service.action.SHARE");
        intent.putExtra("com.fennelin.lima.service.extra.PATH", path);
        intent.putExtra("com.fennelin.lima.service.extra.PATH_DESTINATION", destinationPath);
        intent.putExtra("com.fennelin.lima.service.extra.MIMETYPE", mimeType);
        intent.putExtra("com.fennelin.lima.service.extra.PACKAGE_NAME", "");
        context.startService(intent);
    }

    public static void startOpenWith(Context context, String path, String destinationPath, String mimeType) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.fennelin.lima.service.action.OPEN_WITH");
        intent.putExtra("com.fennelin.lima.service.extra.PATH", path);
        intent.putExtra("com.fennelin.lima.service.extra.PATH_DESTINATION", destinationPath);
        intent.putExtra("com.fennelin.lima.service.extra.MIMETYPE", mimeType);
        intent.putExtra("com.fennelin.lima.service.extra.PACKAGE_NAME", "");
        context.startService(intent);
    }

    /**
     * The running read loop notices the flag at its next check, deletes the partial file and
     * stops.
     */
    public static void requestCancel(Context context) {
        cancelled = true;
        DownloadNotification.cancel(context);
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * messageType stays 1 unless the action is OPEN_WITH or SHARE. The wake lock is released only
     * if still held. stopForeground removes the foreground state after every Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(Log.DEBUG, "handleActionDownload", "onHandleIntent");
        int messageType = 1;

        if (intent != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWavelock");
            wl.acquire();
            final String action = intent.getAction();
            if (action.equals("com.fennelin.lima.service.action.OPEN_WITH")) {
                messageType = 3;
            } else if (action.equals("com.fennelin.lima.service.action.SHARE")) {
                messageType = 2;
            }

            if (action.equals("com.fennelin.lima.service.action.DOWNLOAD") || action.equals("com.fennelin.lima.service.action.OPEN_WITH") || action.equals("com.fennelin.lima.service.action.SHARE")) {
                final String path = intent.getStringExtra("com.fennelin.lima.service.extra.PATH");
                final String destination_path = intent.getStringExtra("com.fennelin.lima.service.extra.PATH_DESTINATION");
                final String mime_type = intent.getStringExtra("com.fennelin.lima.service.extra.MIMETYPE");
                final String package_name = intent.getStringExtra("com.fennelin.lima.service.extra.PACKAGE_NAME");
                final boolean play = intent.getBooleanExtra("com.fennelin.lima.service.extra.PARAMS_PLAY", false);
                performDownload(path, destination_path, messageType, mime_type, package_name, play);
            }

            if (wl.isHeld()) {
                wl.release();
            }
        }

        stopForeground(true);
    }

    /**
     * downloaded becomes true only if downloadFile returns without throwing. The success
     * DownloadEvent is posted only when the transfer was not cancelled and the device is online.
     * Any IOException or LimaErrorException posts DownloadEvent -1 instead.
     */
    private void performDownload(String path, String destination_path, int messageType, String mime_type, String package_name, boolean play) {
        EventBus.getDefault().post(new CoreEvent(7));
        cancelled = false;
        showForegroundNotification(FileUtils.getFileName(path));
        LINode failedFile = new LIFile(path);
        boolean downloaded = false;
        try {
            downloadFile(failedFile, destination_path, mime_type);
            downloaded = true;
            DownloadNotification.cancel(this);
            if (!cancelled && ConnectionMonitor.getInstance().isConnected()) {
                {
                    EventBus.getDefault().post(new DownloadEvent(messageType, destination_path, mime_type, package_name, play));
                }
                cancelled = false;
            }
        } catch (IOException | LimaErrorException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DownloadEvent(-1, destination_path, mime_type, package_name, false));
        }
        Logger.log(Log.DEBUG, "handleActionDownload", "cancel notification");
        DownloadNotification.cancel(this);
        // After a completed download without a connection, share and open-with fall back to a
        // notification. Plain downloads get none.
        if (downloaded && !ConnectionMonitor.getInstance().isConnected() && !cancelled) {
            if (messageType == 3) {
                DownloadNotification.showFinishedOpen(this,  failedFile.getNameWithExtension(),
                        destination_path, package_name, mime_type);
            } else if (messageType == 2) {
                DownloadNotification.showFinishedShare(this, failedFile.getNameWithExtension(),
                        destination_path, package_name, mime_type);
            }
        }
        // Posted on every path, because exceptions are caught above, so it always pairs with
        // CoreEvent 7.
        EventBus.getDefault().post(new CoreEvent(-7));
    }

    /**
     * Both branches call startForeground with the same id. A reused builder is reset to 0 percent
     * for the new file name.
     */
    private void showForegroundNotification(String filename) {
        // Put the service in the foreground, post notification
        if (notifier.hasBuilder()) {
            notifier.updateProgress(getApplicationContext(), filename, 0);
            startForeground(notificationId, notifier.getNotification());
        } else {
            notifier.showOngoing(getApplicationContext(), filename);
            startForeground(notificationId, notifier.getNotification());
        }
    }

    /**
     * Tries up to 10 times, pausing 1 s between tries. A non-200 response throws an IOException,
     * which is retried like any other failure.
     */
    private void downloadFile(LINode file, String destPath, String mime_type) throws IOException, LimaErrorException {
        // The URL is fetched once, before the loop, and every retry reuses it.
        String urlString = DataManager.requireInstance().getOpenUrl(file);
        lastProgressTime = System.currentTimeMillis();
        int failCounter = 0;
        boolean isSuccess = false;
        InputStream in = null;
        HttpURLConnection connection = null;
        while (failCounter < 10 && !isSuccess) {
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                final int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    // getContentLength returns -1 when the size is unknown. Then the totalSize > 0
                    // check skips progress, and the bytes are still written.
                    long totalSize = connection.getContentLength();
                    FileOutputStream output = null;
                    try {
                        in = new BufferedInputStream(connection.getInputStream());
                        if (DownloadService.isExternalStorageMounted()) {
                            File destFile = new File(destPath);
                            output = new FileOutputStream(destFile);
                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;
                            while (!cancelled && (count = in.read(data)) != -1) {
                                total += count;
                                // update progress
                                if (totalSize > 0) {

                                    // For example, 512 bytes of 2048 gives 25. The value is
                                    // truncated toward zero.
                                    publishProgress(file,
                                            (new Double(total / (double) totalSize * 100)).intValue());
                                }
                                output.write(data, 0, count);
                            }
                            // The partial file is deleted on cancel. isSuccess is still set,
                            // so a cancel is never retried.
                            if (cancelled) {
                                destFile.delete();
                                Logger.log(Log.DEBUG, "handleActionDownload", "cancel");
                                connection.disconnect();
                            }
                            // Set even after a cancel, so the loop exits without a retry.
                            isSuccess = true;
                        } else {
                            throw new IOException("External storage is not mounted");
                        }
                    } finally {
                        if (!cancelled && in != null)
                            in.close();
                        if (output != null)
                            output.close();
                    }
                } else {
                    Log.w("ImageDownloader", "Error " + responseCode + " while retrieving bitmap from " + urlString);
                    throw new IOException("Error " + responseCode + " while retrieving file");
                }
            } catch (Exception e) {
                if (connection != null)
                    connection.disconnect();
                failCounter++;
                if (failCounter == 10 || cancelled) {
                    Log.e("ImageDownloader", "Something went wrong while retrieving file from " + urlString + e.toString());
                    EventBus.getDefault().post(new DownloadEvent(-1, destPath, mime_type, ""));
                    throw e;
                } else {
                    try {
                        Logger.log(Log.ERROR, "DownloadService", "Something wen't wrong with download. Re-try... (" + failCounter + ") ");
                        Thread.sleep(1000); // Sleep before re-try
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    private void publishProgress(LINode file, int value) {
        // An update is posted only if more than 400 ms have passed since the last one. For
        // example, with the last post at t=1000, a call at 1300 is dropped and a call at 1450 is
        // posted. Any skipped update, including 100 percent, is never sent.
        boolean approximate = new org.joda.time.DateTime(lastProgressTime).plusMillis(400).isBeforeNow();
        if (approximate) {
            EventBus.getDefault().post(new DownloadEvent(file.getPath(), value));
            notifier.updateProgress(getApplicationContext(), file.getNameWithExtension(), value);
            startForeground(notificationId, notifier.getNotification());
            lastProgressTime = System.currentTimeMillis();
        }
    }
}
