/*
 * Puts a path with its trailing slash stripped into an intent, along with its own name and its
 * parent folder's name as titles.
 */
package com.fennelin.lima.util;

import android.content.Intent;

public class IntentExtras {

    public static void putPathExtras(Intent intent, String path) {
        path = FileUtils.stripTrailingSlash(path);
        intent.putExtra("path", path);
        intent.putExtra("previous_folder_title", FileUtils.getFileName(FileUtils.getParentPath(path).substring(1)));
        intent.putExtra("title", FileUtils.getFileName(path));
    }

}
