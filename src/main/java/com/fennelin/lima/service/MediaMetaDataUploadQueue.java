package com.fennelin.lima.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fennelin.lima.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps a persisted set of "originalPath#importPath=importPath" entries in the default
 * SharedPreferences.
 */
public class MediaMetaDataUploadQueue {

    private static final String KEY_PREFERENCES_WAITING_LIST_ORIGINAL_PATH = "meta_waiting_list_original_path";
    private static final String _IMPORT_PATH_SEPARATOR = "#importPath=";

    /**
     * Puts a file path in the waiting list of files whose thumbnails
     * have not yet been created.
     * @param context
     * @param originalPath       path of the file
     * @param importPath         importPath of the file
     */
    static void addToWaitingList(Context context, String originalPath, String importPath) {
        Set<String> waitingSet = loadWaitingSet(context);
        // For example, "/a.jpg" and "/imp" are stored as "/a.jpg#importPath=/imp".
        String fullPath = originalPath + _IMPORT_PATH_SEPARATOR + importPath;

        // Only writes to preferences when the entry is new, so duplicates cost no commit.
        if(!waitingSet.contains(fullPath)){
            waitingSet.add(fullPath);
            saveWaitingSet(context, waitingSet);
        }
    }

    /**
     * Removes a file path in the waiting list of files whose thumbnails
     * have not yet been created.
     * @param context
     * @param originalPath       original path of the file
     * @param importPath         importPath of the file
     */
    public static void removeFromWaitingList(Context context, String originalPath, String importPath) {
        Set<String> waitingSet = loadWaitingSet(context);
        String fullPath = originalPath + _IMPORT_PATH_SEPARATOR + importPath;

        if(waitingSet.contains(fullPath)){
            waitingSet.remove(fullPath);
            saveWaitingSet(context, waitingSet);
        }
    }

    public static HashMap<String, String> getWaitingMap(Context context) {

        HashMap<String, String> map = new HashMap<>();

        Set<String> waitingSet = loadWaitingSet(context);
        for (Iterator<String> iterator = waitingSet.iterator(); iterator.hasNext(); ) {
            String string = iterator.next();

            // split with a negative limit keeps trailing empty strings, so an entry saved with an
            // empty importPath yields an empty second element. If two entries share an originalPath,
            // only one survives in the map, depending on set order.
            String [] names = string.split(_IMPORT_PATH_SEPARATOR, -1);
            map.put(names[0], names[1]);
        }
        return map;
    }

    @NonNull
    private static HashSet<String> loadWaitingSet(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Copied because the set returned by getStringSet must not be modified, and saving a
        // different instance makes the change persist.
        return new HashSet<>(preferences.getStringSet(KEY_PREFERENCES_WAITING_LIST_ORIGINAL_PATH, new HashSet<String>()));
    }

    private static void saveWaitingSet(Context context, Set<String> waitingSet) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(KEY_PREFERENCES_WAITING_LIST_ORIGINAL_PATH, waitingSet);

        // commit writes synchronously and returns false on failure, which is only logged.
        boolean apply_result = editor.commit();
        if (!apply_result) {
            Logger.log(Log.ERROR, "MediaMetaDataUploadQueue", "error adding thumbnails to queue");
        }
    }
}
