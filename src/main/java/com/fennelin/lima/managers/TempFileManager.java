/*
 * Manages a "temporary" folder inside the app's cache directory. getTemporaryFilePath creates the
 * folder on demand and returns a path in it named after the given file. clearTemporaryFiles
 * empties it. getMaxCacheSize supplies a fixed byte limit.
 */
package com.fennelin.lima.managers;

import android.content.Context;
import android.util.Log;

import com.fennelin.lima.util.FileUtils;

import java.io.File;

public class TempFileManager {

    private TempFileManager() {}

    public static void clearTemporaryFiles(Context context) {
        // Deletes only the folder's direct entries. A non-empty subdirectory fails File.delete and
        // is just logged. If the folder does not exist, listFiles returns null and nothing
        // happens.
        final String tempDirPath = context.getCacheDir().getAbsolutePath() + File.separator + "temporary";
        final File tempDir = new File(tempDirPath);
        final File[] files = tempDir.listFiles();
        if(files != null) {
            for (final File file : files) {
                if (!file.delete()) {
                    Log.w(TempFileManager.class.getCanonicalName(), "file " + file.getAbsolutePath() + " not deleted");
                }
            }
        }
    }

    /**
     * Only builds the path and creates no file. Two sources with the same file name map to the
     * same path. An empty string is returned when the folder cannot be created.
     */
    public static String getTemporaryFilePath(Context context, String filePath) {
        final String filename = FileUtils.getFileName(filePath);
        String res = "";
        String subFolder = "temporary";
        File folder = new File(context.getCacheDir().getAbsolutePath() + File.separator + subFolder);
        boolean isFolderReady = true;
        if (!folder.exists()) {
            isFolderReady = folder.mkdir();
        }
        if (isFolderReady) {
            res = context.getCacheDir().getAbsolutePath() + File.separator + subFolder + File.separator + filename;
        }
        return res;
    }

    public static long getMaxCacheSize() {
        // 50 × 1024 × 1024 = 52,428,800 bytes (50 MiB), computed in int without overflow and
        // widened to long.
        return 50 * 1024 * 1024;
    }
}
