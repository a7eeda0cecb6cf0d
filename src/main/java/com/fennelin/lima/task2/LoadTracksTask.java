/*
 * Loads the tracks that queryTracksByAlbum returns for the first Integer execute parameter and
 * loads each track's metadata on the background thread. It then passes the list to a listener on
 * the UI thread. Context and listener are held weakly.
 */
package com.fennelin.lima.task2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.models.LITrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadTracksTask extends AsyncTask<Integer, Void, Long> {

    /**
     * Stays null until a query succeeds, so with no context or after a SQLiteException the
     * listener is not called.
     */
    private ArrayList<LITrack> tracks;
    private WeakReference<Context> contextRef;
    private WeakReference<TracksLoadedListener> listenerRef;

    public interface TracksLoadedListener {
        void onTracksLoaded(ArrayList<LITrack> tracks);
    }

    public LoadTracksTask(Context context, TracksLoadedListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected Long doInBackground(Integer... params) {

        return loadTracks(params);
    }

    @Override
    protected void onPostExecute(Long aLong) {

        deliverResult(aLong);
    }

    protected Long loadTracks(Integer... params) {

        if (contextRef.get() != null) {
            MusicDatabase db = new MusicDatabase(contextRef.get());
            try {
                // execute must be given at least one Integer; only params[0] is read.
                tracks = new ArrayList<>(db.queryTracksByAlbum(params[0]));
                for (LITrack track : tracks) {
                    track.loadMetadata(contextRef.get());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return Long.valueOf(0);
    }

    protected void deliverResult(Long size) {

        TracksLoadedListener listener = listenerRef.get();
        // Delivery also needs the context to still be reachable.
        if (tracks != null && contextRef.get() != null && listener != null) {
            listener.onTracksLoaded(tracks);
        }
    }
}
