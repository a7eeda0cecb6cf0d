/*
 * Fills in one artist's tracks from MusicDatabase on a background thread, sets each album's track
 * count and loads every track's metadata. It then hands the artist to a listener on the UI thread.
 * Context and listener are held weakly, and the execute parameters are unused.
 */
package com.fennelin.lima.task2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LITrack;

import java.lang.ref.WeakReference;

public class LoadArtistTask extends AsyncTask<String, Void, Void> {

    private LIArtist artist;
    private WeakReference<Context> contextRef;
    private WeakReference<ArtistLoadedListener> listenerRef;

    public interface ArtistLoadedListener {
        void onArtistLoaded(LIArtist artist);
    }

    public LoadArtistTask(Context context, ArtistLoadedListener listener, LIArtist artist) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.artist = artist;
    }

    @Override
    protected Void doInBackground(String... params) {

        return loadArtist(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        deliverResult(aVoid);
    }

    protected Void loadArtist(String... params) {

        if (contextRef.get() != null) {
            MusicDatabase db = new MusicDatabase(contextRef.get());
            try {
                // The returned artist replaces the field, and both loops work on it. If the query
                // throws, the artist given to the constructor is delivered unchanged.
                artist = db.loadArtistTracks(artist);
                for (LIMusicAlbum album : artist.getAlbums()) {
                    // The count is the size of the loaded list: an album with 12 loaded tracks
                    // gets 12.
                    album.setTrackCount(album.getTracks().size());
                }
                for (LITrack track : artist.getAllTracks()) {
                    track.loadMetadata(contextRef.get());
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    protected void deliverResult(Void aVoid) {

        ArtistLoadedListener listener = listenerRef.get();
        // Delivery needs both the listener and the context to still be reachable.
        if (listener != null && contextRef.get() != null) {

            listener.onArtistLoaded(artist);
        }
    }
}
