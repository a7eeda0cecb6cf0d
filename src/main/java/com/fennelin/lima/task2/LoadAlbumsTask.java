/*
 * Queries MusicDatabase on a background thread for the albums under folderPath and hands the list
 * to a listener on the UI thread. Context and listener are held weakly, so the task does not keep
 * them alive. The Long result is always 0 and unused.
 */
package com.fennelin.lima.task2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.models.LIMusicAlbum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Loads the albums found under folderPath; the execute parameters are ignored.
 */
public class LoadAlbumsTask extends AsyncTask<String, Void, Long> {

    /**
     * Starts as an empty list and is replaced only by a successful query, so a collected context
     * or a SQLiteException delivers an empty list.
     */
    private ArrayList<LIMusicAlbum> albums;
    private WeakReference<Context> contextRef;
    private WeakReference<AlbumsLoadedListener> listenerRef;
    private String folderPath;

    public interface AlbumsLoadedListener {
        void onAlbumsLoaded(ArrayList<LIMusicAlbum> albums);
    }

    public LoadAlbumsTask(Context context, AlbumsLoadedListener listener, String folderPath) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.folderPath = folderPath;
        this.albums = new ArrayList<>();
    }

    @Override
    protected Long doInBackground(String... params) {

        return loadAlbums(params);
    }

    @Override
    protected void onPostExecute(Long aLong) {

        deliverResult(aLong);
    }

    protected Long loadAlbums(String... params) {

        if (contextRef.get() != null) {
            MusicDatabase db = new MusicDatabase(contextRef.get());
            try {
                this.albums = new ArrayList<>(db.queryAlbumsByPath(folderPath));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return Long.valueOf(0);
    }

    protected void deliverResult(Long aLong) {

        AlbumsLoadedListener listener = listenerRef.get();
        // Delivery is skipped when the listener has been collected. Unlike LoadArtistsTask, the
        // context is not checked here.
        if (albums != null && listener != null) {
            listener.onAlbumsLoaded(albums);
        }
    }
}
