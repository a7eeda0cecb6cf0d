/*
 * Supplies lists of local media paths to import and keeps one partial wake lock per import request
 * so the device stays awake while it runs. A caller first calls initialize once with the
 * application context, which builds the single instance and runs the native jniInit, then reaches
 * it through getInstance. getListToImport turns a tag into paths, either by querying the
 * MediaStore for camera files or by passing an explicit path through, and stores a wake lock under
 * that same tag. putListToImport, given the identical string, releases the lock. getBasename
 * derives an upload name from the EXIF date when one is readable and falls back to the file name.
 */
package com.fennelin.lima.mdl;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UploadHelper {


    /**
     * Application context given to initialize; used for content queries, the power service and the
     * network check.
     */
    private Context context;

    /**
     * Set once by initialize; getInstance returns null until then.
     */
    private static UploadHelper instance = null;

    private static final String TAG = "core." + UploadHelper.class.getSimpleName();

    /**
     * Suffixes that getListToImport matches at the end of a tag to decide what to list.
     */
    public static final String PATH_TAG = "?path";
    public static final String IMAGE_TAG = "?image";
    public static final String VIDEO_TAG = "?video";

    /**
     * Wake locks keyed by the exact tag string given to getListToImport, so putListToImport must
     * pass the same string to find and release one.
     */
    private HashMap<String, PowerManager.WakeLock> wakeLocks;

    /**
     * Upper bound on each wake lock: even if putListToImport is never called, the lock ends after
     * 360000 ms.
     */
    private static final int TIMEOUT_WAKELOCK = 6 * 60 * 1000; //6 minutes

    public String[] getListToImport(String tag) {

        Set<String> itemsSet = new HashSet<>();

        Logger.log(Log.INFO, TAG, "Getting list for '" + tag + "'");

        // An empty tag lists both camera videos and camera images; the set merges them and drops
        // duplicate paths.
        if (tag.isEmpty()) {
            itemsSet.addAll(getCameraMediaWithType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
            itemsSet.addAll(getCameraMediaWithType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        } else if (tag.endsWith(PATH_TAG)) {
            String pathToImport = tag.substring(0, tag.length() - PATH_TAG.length());
            Logger.log(Log.INFO, TAG, "Giving path '" + pathToImport + "'");
            itemsSet.add(pathToImport);
        } else if (tag.endsWith(VIDEO_TAG)) {
            itemsSet.addAll(getCameraMediaWithType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        } else if (tag.endsWith(IMAGE_TAG)) {
            itemsSet.addAll(getCameraMediaWithType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        }

        // The array follows the HashSet's iteration order, so the newest-first order of the
        // MediaStore query is not kept.
        String[] itemsArray = new String[itemsSet.size()];

        Logger.log(Log.INFO, TAG, itemsSet.size() + " items to import");

        int i = 0;

        for (String item : itemsSet) {
            itemsArray[i] = item;
            i++;
        }

        // A lock is taken even when the list is empty or the tag matched no suffix.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadHelper");
        // Not reference counted, so a single release ends it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TIMEOUT_WAKELOCK);

        // Storing a new lock under a tag already present replaces the map entry, and the earlier
        // lock then ends only at its own timeout.
        wakeLocks.put(tag, wakeLock);

        return itemsArray;
    }

    public void putListToImport(String importList, boolean hasTransferedFiles) {

        // An unknown string, or a second call for the same one, finds no entry and does nothing.
        PowerManager.WakeLock wakeLock = wakeLocks.get(importList);

        if (wakeLock != null) {

            wakeLocks.remove(importList);

            // The lock may already have ended through its timeout, so it is released only while
            // still held.
            if (wakeLock.isHeld())
                wakeLock.release();
        }
    }


    /**
     * Returns the paths in the given MediaStore collection whose stored path contains the DCIM
     * directory name anywhere, so a path like /storage/x/DCIM/Camera/a.jpg matches.
     */
    private Set<String> getCameraMediaWithType(Uri contentUri) {

        Set<String> items = new HashSet<>();

        String[] projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};
        String selection = MediaStore.MediaColumns.DATA + " LIKE ?";
        String[] selectionArgs = {"%" + Environment.DIRECTORY_DCIM + "%"};
        String orderBy = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";

        Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, orderBy);

        // A null cursor from the resolver gives an empty set.
        if (cursor == null)
            return items;

        if (cursor.moveToFirst()) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            do {
                String path = cursor.getString(dataColumn);

                // MediaStore rows can point at files that no longer exist; those rows are left
                // out.
                if (new File(path).exists())
                    items.add(path);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }


    public void onImport(String path, String taggedPath) {
        Logger.log(Log.INFO, TAG, path + " imported to " + path + " ");
        PhotoUploadService.notifyImported(context, path, taggedPath);
    }

    private UploadHelper(Context applicationContext) {
        context = applicationContext;
        wakeLocks = new HashMap<>();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls are
     * ignored, including the context they pass.
     */
    public static synchronized void initialize(Context applicationContext) {
        if (instance == null) {
            instance = new UploadHelper(applicationContext);
            // The native init runs once, for the instance built by the first call.
            instance.jniInit();
        }
    }

    public static UploadHelper getInstance() {
        return instance;
    }

    private native void jniInit();

    /**
     * Downloads are allowed only while NetworkUtils reports a Wi-Fi connection.
     */
    public boolean mayDownload() {
        return NetworkUtils.isWifiConnected(context);
    }


    /**
     * Returns a name built from the EXIF DateTime tag when the file has one, otherwise the plain
     * file name from FileUtils.
     */
    public String getBasename(String filePath) {

        ExifInterface imageExif = null;

        try {
            imageExif = new ExifInterface(filePath);
        } catch (IOException e) {
            // A read failure is reported to Crashlytics only when the extension equals "jpg"; for
            // any other extension it is only logged at debug level.
            if (FileUtils.getFileExtension(filePath).equals("jpg")) {
                Crashlytics.logException(e);
            } else {
                Logger.log(Log.DEBUG, TAG, "Can't get exif interface for path =" + filePath);
            }
        }

        String baseName;

        if (imageExif == null) {
            baseName = FileUtils.getFileName(filePath);
        } else {
            String timestamp = imageExif.getAttribute(ExifInterface.TAG_DATETIME);

            // A missing or empty DateTime falls back to the file name, the same as an unreadable
            // file.
            if (timestamp != null && !timestamp.isEmpty()) {
                baseName = formatFilenameFromDate(filePath, timestamp);
            } else {
                baseName = FileUtils.getFileName(filePath);
            }
        }

        Logger.log(Log.INFO, TAG, "Basename for for '" + filePath + "' is '" + baseName + "'");
        return baseName;
    }

    /**
     * The extension is taken from the source path, so the renamed file keeps the original
     * extension.
     */
    private static String formatFilenameFromDate(String path, String timestamp) {
        String extension = FileUtils.getFileExtension(path);
        // EXIF "yyyy:MM:dd HH:mm:ss" becomes "yy-MM-dd_HH-mm-ss.<extension>"
        return timestamp.substring(2).replace(":", "-").replace(" ", "_") + "." + extension;
    }

    static {
        // Loaded when the class is first used, before initialize can call the native jniInit.
        System.loadLibrary("core");
    }
}
