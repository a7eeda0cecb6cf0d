package com.fennelin.lima.service;

import android.Manifest;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.events.PermissionInfo;
import com.fennelin.lima.exception.PhotoServiceException;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.MediaUploader;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PhotoUploadService extends IntentService
{
    /**
     * Set by the binder callback on the main thread and read on the worker thread by
     * isCoreRunning, hence volatile.
     */
    private volatile CoreService coreService;
    private volatile ServiceConnection serviceConnection;
    private static final String logTag = "core." + PhotoUploadService.class.getSimpleName();

    private boolean bound = false;

    public PhotoUploadService()
    {
        super("PhotoUploadService");
    }

    /**
     * Starts this service to perform action UPLOAD with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startUpload(Context context, String path)
    {
        Logger.log(Log.INFO, logTag, "call action upload...");
        Intent intent = new Intent(context, PhotoUploadService.class);
        intent.setAction(com.fennelin.lima.service.PhotoUploadService.ACTION_UPLOAD_FILES);
        // The path reaches handleCameraPath and then uploadPath, where its media type picks the
        // destination folder.
        intent.putExtra(com.fennelin.lima.service.PhotoUploadService.EXTRA_PARAM_LOCAL_PATH, path);
        context.startService(intent);
    }

    /**
     * Carries no extras; the handler imports both media roots and then generates pending
     * thumbnails.
     */
    public static void startInitialUpload(Context context) {
        Logger.log(Log.INFO, logTag, "call action initial upload...");
        Intent intent = new Intent(context, PhotoUploadService.class);
        intent.setAction(com.fennelin.lima.service.PhotoUploadService.ACTION_INITIAL_LOAD);
        context.startService(intent);
    }

    public static void notifyImported(Context context, String localPath, String importedPath) {
        // The pair is recorded in MediaMetaDataUploadQueue before the intent is queued, so the
        // record exists even if this service never handles the intent.
        MediaMetaDataUploadQueue.addToWaitingList(context, localPath, importedPath);
        Intent intent = new Intent(context, PhotoUploadService.class);
        intent.setAction(ACTION_ON_IMPORT);
        intent.putExtra(EXTRA_PARAM_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_PARAM_IMPORTED_PATH, importedPath);
        context.startService(intent);
    }

    /**
     * A plain prefix match against picturesFolder + File.separator + uploadFolder or moviesFolder
     * + "/" + uploadFolder, both from resources. A null context gives false; a null path with a
     * non-null context throws.
     */
    public static boolean isInUploadFolder(Context context, String path) {
        boolean result = false;
        if (context != null) {
            String folderName = context.getResources().getString(R.string.mobile_upload_folder_name);
            String validPathRegex = context.getResources().getString(R.string.pictures_folder_path_default)
                    + File.separator + folderName;
            String videoValidPathRegex = context.getResources().getString(R.string.movies_folder_path_default)
                    + "/" + folderName;
            if (path.startsWith(validPathRegex) || path.startsWith(videoValidPathRegex)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handle action UPLOAD in the provided background thread with the provided
     * parameters.
     */
    private void handleCameraPath(final String path)
    {
        Logger.log(Log.INFO, logTag, "handle upload new path from camera...");
        // When uploading is not allowed, the path is dropped, not queued for later.
        if (canUpload())
        {
            try
            {
                uploadPath(path);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    private void handleInitialLoad() {
        if (canUpload()) {
            try {
                // Both types are imported from root "/", one with "?image" and one with "?video";
                // because they share one try, a failure in the image import skips the video
                // import.
                importMedia("/", MediaType.IMAGE, "?image");
                importMedia("/", MediaType.VIDEO, "?video");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        // Runs even when canUpload refused, so pending thumbnails are still generated.
        loadThumbnails();
    }

    private void loadThumbnails() {
        // Entries are not removed here; the loop stops at the first entry met while the core is
        // not idle, leaving the rest in the map.
        HashMap<String, String> map = MediaMetaDataUploadQueue.getWaitingMap(this);
        Logger.log(Log.INFO, logTag, "Trying to add " + map.size() + " thumbnails");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!CoreService.isCoreIdle()) {
                break;
            }

            DataManager data = null;
            try {
                data = DataManager.requireInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (data != null) {
                MediaUploader.generateThumbnail(this, data, entry.getKey(), entry.getValue());
            } else {
                Crashlytics.logException(new LimaErrorException(
                        2, "Core data manager is null"));
                // Without a DataManager the remaining entries are skipped after one Crashlytics
                // report.
                break;
            }
        }
    }

    /**
     * Not gated by canUpload, so the thumbnail is built whatever the upload preference or
     * permission.
     */
    private void handleImport(String localPath, String importedPath) {
        Logger.log(Log.INFO, logTag, "handle on import " + localPath + " to " + importedPath);
        DataManager data = null;
        try {
            data = DataManager.requireInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            MediaUploader.generateThumbnail(this, data, localPath, importedPath);
        } else {
            Crashlytics.logException(new LimaErrorException(
                    2, "Core data manager is null"));
        }
    }

    private void importMedia(String folderUri, com.fennelin.lima.service.PhotoUploadService.MediaType mediaType, String suffix) throws LimaErrorException {
        DataManager data = null;
        try {
            data = DataManager.requireInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            String mediaPath;
            switch (mediaType) {
                case VIDEO:
                    mediaPath = getResources().getString(R.string.movies_folder_path_default);
                    break;
                case IMAGE:
                default:
                    mediaPath = getResources().getString(R.string.pictures_folder_path_default);
                    break;
            }

            String folderName = getResources().getString(R.string.mobile_upload_folder_name);
            String importedPathUri = "android://" + folderUri.replace(" ", "\\ ")
                    + suffix;
            String importDescUri = mediaPath + "/" + folderName + "/";
            Logger.log(Log.INFO, logTag, "Import from'" + importedPathUri + "' to '" + importDescUri + "'");
            data.importMedia(importedPathUri, importDescUri);
        }
    }

    private void uploadPath(String localPath) throws LimaErrorException {
        // Only a path that FileUtils recognizes as video becomes VIDEO; images and unrecognized
        // files both go to the pictures folder.
        com.fennelin.lima.service.PhotoUploadService.MediaType mediaType =
                FileUtils.isImage(localPath) ? com.fennelin.lima.service.PhotoUploadService.MediaType.IMAGE :
                        FileUtils.isVideo(localPath) ? com.fennelin.lima.service.PhotoUploadService.MediaType.VIDEO : com.fennelin.lima.service.PhotoUploadService.MediaType.IMAGE;
        importMedia(localPath, mediaType, "?path");
    }

    /**
     * Upload needs all three: the core running without data suspension, "first_sync" done, and the
     * "autoupload" preference on. From Jelly Bean on, READ_EXTERNAL_STORAGE must also be granted.
     * If only the permission is missing, a PermissionInfo is given to EventBus.getDefault().postSticky.
     */
    private boolean canUpload()
    {
        boolean can_upload = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean firstSyncDone = SharedPrefs.getBoolean(this, "first_sync", false);
        // isCoreRunning runs first and can block up to five seconds, even when the other
        // conditions would refuse anyway.
        boolean isCoreAvailable = isCoreRunning() && firstSyncDone;
        boolean autoUpload = prefs.getBoolean("autoupload", getResources().getBoolean(R.bool.photo_upload_default));
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
        {
            //check permissions
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED)
            {
                if (isCoreAvailable)
                {
                    if (autoUpload)
                    {
                        Logger.log(Log.INFO, logTag, "Core is started can upload...");
                        can_upload = true;
                    }
                }
            }
            else
            {
                Logger.log(Log.ERROR, logTag, "Permission Storage not granted");
                if (isCoreAvailable)
                {
                    if (autoUpload)
                    {
                        // Sticky, so a screen that registers later can still prompt for the
                        // permission; nothing is posted while the core is unavailable or
                        // autoupload is off.
                        de.greenrobot.event.EventBus.getDefault().postSticky(new PermissionInfo());
                    }
                }
            }
        }
        else
        {
            // Below Jelly Bean no runtime permission check is made.
            if (isCoreAvailable)
            {
                if (autoUpload)
                {
                    Logger.log(Log.INFO, logTag, "Core is started can upload...");
                    can_upload = true;
                }
            }
        }

        Logger.log(Log.INFO, logTag, "Upload" + (can_upload ? " " : " not ") + "allowed");
        return can_upload;
    }

    private boolean isCoreRunning()
    {
        boolean result = false;

        int cnt = 0;
        // Waits up to 5 × 1 s for onServiceConnected; onHandleIntent requests the binding just
        // before calling the handlers.
        while ((coreService == null) && cnt < 5)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            cnt++;
        }
        if (coreService != null)
        {
            // A core whose data is suspended counts as not running here, so nothing is uploaded.
            if ((coreService.isRunning()) && (!coreService.isDataSuspended()))
            {
                Logger.log(Log.INFO, logTag, "Core is running, can upload");
                result = true;
            }
        }
        else
        {
            // Reported when the binding has still not delivered a CoreService after the wait.
            CrashReporter.logException(getApplicationContext(),
                    new PhotoServiceException(-2, "the core service is not binded."));
        }
        return result;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (serviceConnection != null)
        {
            unbindCoreService();
        }
    }

    private void unbindCoreService()
    {
        if (serviceConnection != null)
        {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Crashlytics is set up on every handled intent, before any handler can log to it.
            CrashReporter.initCrashlytics(this);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "PhotoUploadWaveLock");
            // Not reference-counted, so one release frees it however often it was acquired; the
            // six-minute timeout frees it if handling runs longer.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(6 * 60 * 1000L /*6 minutes*/);
            // Bound once per service instance; later intents reuse the connection and the
            // coreService it delivered.
            if (serviceConnection == null)
            {
                createServiceConnection();
                bindCoreService();
            }
            final String action = intent.getAction();
            if (ACTION_UPLOAD_FILES.equals(action))
            {
                final String localPath = intent.getStringExtra(EXTRA_PARAM_LOCAL_PATH);
                handleCameraPath(localPath);
            }
            else if (ACTION_ON_IMPORT.equals(action)) {
                final String localPath = intent.getStringExtra(EXTRA_PARAM_LOCAL_PATH);
                final String importedPath = intent.getStringExtra(EXTRA_PARAM_IMPORTED_PATH);
                handleImport(localPath, importedPath);
            }
            else if (ACTION_INITIAL_LOAD.equals(action))
            {
                handleInitialLoad();
            }
            // isHeld is checked first because the timed acquire may already have expired.
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
    }

    private void bindCoreService()
    {
        if (serviceConnection != null)
        {
            bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            Logger.log(Log.ERROR, logTag, "core service connection is null");
        }
    }

    private void createServiceConnection()
    {
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // Bound to CoreService: cast the IBinder and get the CoreService instance
                bound = true;
                // Unlike LoginIntentService, connecting does not call checkCore; this service only
                // reads isRunning and isDataSuspended.
                Logger.log(Log.DEBUG, "BaseActivity", "service connected");
                coreService = ((CoreService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                Logger.log(Log.DEBUG, "BaseActivity", "service disconnected");
                bound = false;
                coreService = null;
            }
        };
    }

    /**
     * Actions are compared with equals in onHandleIntent; an intent with another action only takes
     * and releases the wake lock and triggers the first binding.
     */
    private static final String ACTION_UPLOAD_FILES = "com.fennelin.lima.service.action.UPLOAD";
    private static final String ACTION_ON_IMPORT = "com.fennelin.lima.service.extra.ON_IMPORT";
    private static final String ACTION_INITIAL_LOAD = "com.fennelin.lima.service.action.INITIAL_LOAD";

    private static final String EXTRA_PARAM_LOCAL_PATH = "com.fennelin.lima.service.extra.LOCAL_PATH";
    private static final String EXTRA_PARAM_IMPORTED_PATH = "com.fennelin.lima.service.extra.IMPORTED_PATH";

    /**
     * Chooses the destination root in importMedia: VIDEO uses the movies folder and IMAGE the
     * pictures folder.
     */
    private enum MediaType {
        IMAGE,
        VIDEO,
    }
}
