/*
 * Reads metadata for each video in a media album in the background, applies it to the item, and
 * then tells a callback whether every read succeeded.
 */
package com.fennelin.lima.task;

import android.os.AsyncTask;

import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMedia;
import com.fennelin.lima.models.LIMediaAlbum;
import com.fennelin.lima.models.LIVideo;
import com.valrotor.core.exception.LimaErrorException;

public class VideoMetadataTask extends AsyncTask<String, Integer, Boolean> {

    public interface AlbumCallback {
        public void onAlbumLoaded(LIFolder album);
        public void onAlbumFailed();
    }

    /**
     * Held as a strong reference and called without a null check.
     */
    private AlbumCallback callback;
    private LIMediaAlbum album;

    public VideoMetadataTask(AlbumCallback cb, LIMediaAlbum album) {
        super();
        this.callback = cb;
        this.album = album;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = true;
        DataManager dataManager = DataManager.obtainInstance();
        // Non-video items are left untouched.
        for (LIMedia media : album.getMediaItems()) {
            if (media instanceof LIVideo) {
                try {
                    media.applyMediaMetadata(dataManager.readMetadata(media));
                } catch (LimaErrorException e) {
                    e.printStackTrace();
                    // One failure marks the whole album as failed, but the loop continues, so
                    // later videos still get their metadata.
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {
            // The album is passed to a method that takes a folder.
            callback.onAlbumLoaded(album);
        } else {
            callback.onAlbumFailed();
        }

    }
}
