/*
 * Queries MusicDatabase on a background thread for the tracks under folderPath and passes them to
 * a listener on the UI thread. Context and listener are held weakly, and the Long result is always
 * 0 and unused.
 */
package com.fennelin.lima.task2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.models.LITrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Loads the tracks found under folderPath; the execute parameters are ignored.
 */
public class LoadTracksByKeyTask extends AsyncTask<String, Void, Long> {

    private String folderPath;
    private WeakReference<Context> contextRef;
    /**
     * Starts empty and is replaced only by a successful query, so a missing context or a
     * SQLiteException still delivers an empty list.
     */
    private ArrayList<LITrack> tracks;
    private WeakReference<TracksByKeyListener> listenerRef;

    public interface TracksByKeyListener {
        void onTracksLoaded(ArrayList<LITrack> tracks);
    }

    public LoadTracksByKeyTask(Context context, TracksByKeyListener listener, String folderPath) {
        this.contextRef = new WeakReference<>(context);
        this.folderPath = folderPath;
        this.listenerRef = new WeakReference<>(listener);
        this.tracks = new ArrayList<>();
    }

    @Override
    protected Long doInBackground(String... params) {

        return loadTracksByKey(params);
    }

    @Override
    protected void onPostExecute(Long aLong) {

        deliverResult(aLong);
    }

    protected Long loadTracksByKey(String... params) {

        if (contextRef.get() != null) {
            MusicDatabase db = new MusicDatabase(contextRef.get());
            try {
                // Copies the query result into a new ArrayList. Unlike LoadTracksTask, no track
                // metadata is loaded here.
                tracks = new ArrayList<>(db.queryTracksByPath(folderPath));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return Long.valueOf(0);
    }

    protected void deliverResult(Long aLong) {

        TracksByKeyListener listener = listenerRef.get();
        // Only a collected listener stops delivery; the context is not checked.
        if (tracks != null && listener != null) {
            listener.onTracksLoaded(tracks);
        }
    }
}
