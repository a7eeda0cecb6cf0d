/*
 * Fetches a map of modification times for one node on a background thread and hands it, with the
 * node's path, to a callback held through a weak reference, so a closed screen is not kept alive.
 * The worker thread is renamed after the node path, and the callback is skipped once it has been
 * collected.
 */
package com.fennelin.lima.task;

import android.os.AsyncTask;

import com.fennelin.lima.activity.StatsCallback;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LINode;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CheckChangeTask extends AsyncTask<String, Void, Map<String, Long>> {

    private DataManager libraryManager;
    private WeakReference<StatsCallback> activityRef;
    private LINode node;

    public CheckChangeTask(StatsCallback containerActivity, LINode node) {
        super();
        libraryManager = DataManager.obtainInstance();
        activityRef = new WeakReference<>(containerActivity);
        this.node = node;
    }

    @SuppressWarnings("unused")
    @Override
    protected Map<String, Long> doInBackground(String... params) {
        Thread.currentThread().setName("CheckChangeTask [" + node.getPath() + "]");
        return libraryManager.getModificationTimes(this.node);
    }

    @Override
    protected void onPostExecute(Map<String, Long> result) {
        super.onPostExecute(result);
        StatsCallback callback = activityRef.get();
        if (callback != null && node != null) {
            // The result is forwarded without a null check.
            callback.onStatsReceived(node.getPath(), result);
        }
    }

    @Override
    public String toString() {
        return CheckChangeTask.class.getSimpleName() + "-" + super.toString();
    }
}
