/*
 * Gathers every track beneath a folder path, depth first, and hands the list to a music screen as
 * its playlist. The worker builds a bare folder node from the path, then collectTracks asks the
 * data manager to fill each folder and recurses into subfolders, appending tracks to the shared
 * tracks list in listing order. On the main thread a non-empty result replaces the playlist and
 * shows a queue snackbar, and an empty one shows a no-tracks toast.
 */
package com.fennelin.lima.task;

import android.os.AsyncTask;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.QueueSnackbar;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderTracksTask extends AsyncTask<String, Integer, ArrayList<LITrack>> {

    private final WeakReference<MusicActivity> activityRef;

    private String folderPath = null;
    private DataManager libraryManager = null;

    private ArrayList<LITrack> tracks;

    public FolderTracksTask(MusicActivity containerActivity) {
        activityRef = new WeakReference<>(containerActivity);
        libraryManager = LimaApplication.getSharedManager();
    }

    @SuppressWarnings("unused")
    @Override
    protected ArrayList<LITrack> doInBackground(String... params) {
        // Only the first parameter is used, and it is kept for the snackbar label.
        this.folderPath = params[0];
        // The folder starts with an empty node map and list, which collectTracks fills.
        LIFolder folder = new LIFolder(FileUtils.getFileName(folderPath),
            FileUtils.getFileName(folderPath), folderPath, false, true,
            new HashMap(),
            new ArrayList(),
            LIFolder.FolderType.FolderTypeDefault);
        tracks = new ArrayList<>();
        this.collectTracks(folder);
        return tracks;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // do nothing at the moment
    }

    @Override
    protected void onPostExecute(ArrayList<LITrack> result) {
        if (activityRef.get() != null) {
            if (result.size() > 0) {
                activityRef.get().setPlaylist(result);
                QueueSnackbar.showQueueResult(activityRef.get().getCoordinatorLayout(), FileUtils.getFileName(folderPath), true);
            } else {
                activityRef.get().showToast(activityRef.get().getResources().getString(R.string.no_track_in_folder));
            }
        }
    }

    /**
     * recursive method that collects in this.tracks all tracks in a folder, going "deep"
     * @param parent parent folder of a subtree. This will be modified by this method.
     */
    private void collectTracks(LIFolder parent) {
        try {
            libraryManager.populateFolder(parent);
            for (LINode child : parent.getNodes()) {
                if (child instanceof LIFolder) {
                    // Recursion runs before later siblings are visited, so a subfolder's tracks
                    // come ahead of tracks listed after it.
                    collectTracks((LIFolder) child);
                }
                if (child instanceof LITrack) {
                    this.tracks.add((LITrack) child);
                }
            }
        } catch (LimaErrorException e) {
            // A folder that fails to populate is skipped with its subtree, and tracks already
            // collected are kept.
            e.printStackTrace();
        }
    }
}
