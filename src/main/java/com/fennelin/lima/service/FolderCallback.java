/*
 * Callback receiving either a selected folder object or a selected path string.
 */
package com.fennelin.lima.service;

import com.fennelin.lima.models.LIFolder;

public interface FolderCallback {
    void onFolderSelected(LIFolder folder);
    void onPathSelected(String path);
}
