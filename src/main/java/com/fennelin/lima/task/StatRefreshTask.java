/*
 * Fetches the stat map for one path in the background and passes it, with that path, to a weakly
 * held callback.
 */
package com.fennelin.lima.task;

import android.os.AsyncTask;

import com.fennelin.lima.managers.DataManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.msgpack.type.Value;

public class StatRefreshTask extends AsyncTask<String, Void, Map<String, Value>> {


    public interface StatRefreshCallback {
        public void onStatsLoaded(String path, Map<String, Value> stats);
    }

    private String statPath;
    private WeakReference<StatRefreshCallback> callbackRef;

    public StatRefreshTask(StatRefreshCallback callback, String statPath) {
        this.statPath = statPath;
        this.callbackRef = new WeakReference<>(callback);
    }


    @SuppressWarnings("unused")
    @Override
    protected Map<String, Value> doInBackground(String... params) {
        // The path comes from the constructor, and execute parameters are ignored.
        Thread.currentThread().setName("StatRefreshTask [" + statPath + "]");
        return DataManager.obtainInstance().statPath(statPath);
    }

    @Override
    protected void onPostExecute(Map<String, Value> result) {
        super.onPostExecute(result);
        StatRefreshCallback callback = callbackRef.get();
        // A null stat result is dropped silently, so the callback fires only on success.
        if (callback != null && result != null) {
            callback.onStatsLoaded(statPath, result);
        }
    }


}
