/*
 * Loads the movies stored under one path from the local movie database in the background and
 * delivers them to a weakly held callback. The list starts empty, so a collected context or an
 * SQLite error still yields an empty list rather than null, and delivery is skipped only when the
 * context or the callback is gone.
 */
package com.fennelin.lima.task;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.fennelin.lima.database.MovieDatabase;
import com.fennelin.lima.models.LIMovie;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MovieLoadTask extends AsyncTask<String, Integer, Long> {

    public interface MoviesCallback {
        public void onMoviesLoaded(ArrayList<LIMovie> movies);
    }

    private WeakReference<MoviesCallback> callbackRef;
    private WeakReference<Context> contextRef;
    private String path;
    private ArrayList<LIMovie> movies;

    public MovieLoadTask(MoviesCallback callback, Context context, String path) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
        this.path = path;
        this.movies = new ArrayList<>();
    }


    @SuppressWarnings("unused")
    @Override
    protected Long doInBackground(String... params) {
        if (contextRef.get() != null) {
            MovieDatabase mDb = new MovieDatabase(contextRef.get());
            try {
                movies = new ArrayList<>(mDb.queryMoviesByPath(path));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // The returned value is constant and non-null, so the null check in onPostExecute always
        // passes.
        return 0l;
    }

    @Override
    protected void onPostExecute(Long result) {
        MoviesCallback callback = callbackRef.get();
        if (result != null && contextRef.get() != null && callback != null) {
            callback.onMoviesLoaded(movies);
        }

    }
}
