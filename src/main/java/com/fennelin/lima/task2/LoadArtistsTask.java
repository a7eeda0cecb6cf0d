/*
 * Queries MusicDatabase on a background thread for the artists under folderPath and passes the
 * list to a listener on the UI thread. Context and listener are held weakly, and the Long result
 * is always 0.
 */
package com.fennelin.lima.task2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.models.LIArtist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Loads the artists found under folderPath in the background; the execute parameters are ignored.
 */
public class LoadArtistsTask extends AsyncTask<String, Void, Long> {

    /**
     * Empty until a query succeeds; on a SQLiteException the listener still receives this empty
     * list.
     */
    private ArrayList<LIArtist> artists;

    private WeakReference<Context> contextRef;

    private WeakReference<ArtistsLoadedListener> listenerRef;

    private String folderPath;

    public interface ArtistsLoadedListener {
        void onArtistsLoaded(ArrayList<LIArtist> artists);
    }

    @Override
    protected Long doInBackground(String... params) {

        return loadArtists(params);
    }

    @Override
    protected void onPostExecute(Long aLong) {

        deliverResult(aLong);
    }

    public LoadArtistsTask(Context context, ArtistsLoadedListener listener, String folderPath) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.folderPath = folderPath;
        this.artists = new ArrayList<>();
    }

    protected Long loadArtists(String... params) {

        // A collected context skips the query entirely.
        if (contextRef.get() != null) {
            // A new database helper is created for each run.
            MusicDatabase db = new MusicDatabase(contextRef.get());
            try {
                artists = new ArrayList<>(db.queryArtistsByPath(folderPath));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return Long.valueOf(0);
    }

    protected void deliverResult(Long aLong) {

        ArtistsLoadedListener listener = listenerRef.get();
        // Delivery requires the context, the listener and the list, so a context collected during
        // the query suppresses the callback.
        if (contextRef.get() != null
                && listener != null
                && artists != null) {
            listener.onArtistsLoaded(artists);
        }
    }
}
