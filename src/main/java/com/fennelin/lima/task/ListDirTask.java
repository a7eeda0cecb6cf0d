/*
 * Lists a folder in the background and reports either the populated folder or an error message to
 * a weakly held folder callback. A null path means the root: it is statted and filled from CSV,
 * and on failure the error is logged, reported to Crashlytics when Fabric is running, and the task
 * waits a second before returning null. Any other path is statted and parsed, and only a folder is
 * populated; a population error is kept in errorMessage while the partly filled folder is still
 * returned. Cancellation sets a flag that suppresses the callback.
 */
package com.fennelin.lima.task;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.exception.ListDirException;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.service.FolderCallback;
import com.fennelin.lima.util.Logger;
import com.valrotor.core.exception.LimaErrorException;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;

public class ListDirTask extends AsyncTask<String, Void, LIFolder> {

    private DataManager libraryManager;
    private WeakReference<FolderCallback> serviceRef;
    private String errorMessage;
    private boolean cancelled;

    public ListDirTask(FolderCallback callbackService) {
        this.serviceRef = new WeakReference<>(callbackService);
        libraryManager = DataManager.obtainInstance();
        errorMessage = "";
        cancelled = false;
    }

    @SuppressWarnings("unused")
    @Override
    protected LIFolder doInBackground(String... params) {
        // params[0] may be null, which selects the root branch of listPath.
        Thread.currentThread().setName("ListDirTask [" + params[0] + "]");
        return listPath(params[0]);
    }

    private LIFolder listPath(String path) {
        LIFolder node = null;
        if (path == null) {
            // Default folder (root)
            node = (LIFolder) NodeParser.parseNode(libraryManager.statPath("/"), "/");
            try {
                libraryManager.populateFolderCsv(node);
            } catch (LimaErrorException e) {
                Logger.log(6, "ListDirTask",
                    "Error on listing directory. The user might have to restart the app.");
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new ListDirException(e.getMessage() + " -" + e.getCode()));
                }

                // Wait a moment, then give up without a folder
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                return null;
            }
        } else {
            Logger.log(3, "ListDirTask task", path);
            LINode parsed = NodeParser.parseNode(libraryManager.statPath(path), path);
            if (parsed instanceof LIFolder) {
                node = (LIFolder) parsed;
                refreshFolder(node);
            } else {
                // A path that parses to something other than a folder yields null, which is
                // reported with an empty error message.
                node = null;
            }
        }
        return node;
    }

    private void refreshFolder(LIFolder folder) {
        try {
            libraryManager.populateFolderCsv(folder);
        } catch (LimaErrorException e) {
            // Stored for onPostExecute, but the folder is still returned, so the callback gets the
            // folder rather than this message.
            errorMessage = e.getMessage() + " - " + e.getCode();
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new ListDirException(e.getMessage() + " -" + e.getCode()));
            }
        }
    }

    @Override
    protected void onPostExecute(LIFolder result) {
        if (!cancelled && serviceRef.get() != null) {

            if (serviceRef == null || result == null) {
                // A null result arrives here from both a root failure and a non-folder path, and
                // errorMessage is empty in both cases.
                serviceRef.get().onPathSelected(errorMessage);
            } else {
                serviceRef.get().onFolderSelected(result);
            }
        }
    }

    @Override
    protected void onCancelled(LIFolder result) {
        super.onCancelled(result);
        cancelled = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        cancelled = true;
    }
}
