/*
 * Polls one node for changes on an Android Handler, by default every 6000 ms. On each tick, if the
 * weakly held listener still exists, is not busy, allows refresh, no check is running and a node
 * is set, a CheckChangeTask is started with this object as its callback. onStatsReceived then
 * compares st_mtime with the node's cached time and calls onModified or setLoading(false). start
 * must be called to begin polling. Polling stops on stop or once the listener has been garbage
 * collected.
 */
package com.fennelin.lima.managers;

import android.os.Handler;

import com.fennelin.lima.activity.StatsCallback;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.task.CheckChangeTask;

import java.lang.ref.WeakReference;
import java.util.Map;

public class NodeWatcher implements StatsCallback {

    public interface NodeWatcherListener {
        void onModified(String path, Long modificationTime);

        void setLoading(boolean value);

        boolean canRefresh();

        boolean isBusy();
    }

    /**
     * True from the start of a CheckChangeTask until its stats arrive, so ticks never start
     * overlapping checks. Package-visible so FolderWatcher can hold it across a directory listing.
     */
    boolean fetching;
    LINode            node;
    /**
     * Held weakly so a watcher left running does not keep its listener, such as a screen, alive.
     */
    WeakReference<NodeWatcherListener> listenerRef;

    private int intervalMs;
    private boolean running;
    private Handler handler;
    private Runnable pollTask;

    public NodeWatcher(NodeWatcherListener listener, LINode node) {
        // Default poll interval of 6000 ms.
        this(6000, listener, node);
    }

    private NodeWatcher(int intervalMs, NodeWatcherListener listener, LINode node) {
        super();
        this.intervalMs = intervalMs;
        this.listenerRef = new WeakReference<NodeWatcherListener>(listener);
        this.node = node;

        this.running = false;
        this.fetching = false;
        // A Handler created with no arguments binds to the constructing thread's Looper, so
        // construction needs a Looper thread and every tick runs on that thread.
        this.handler = new Handler();

        this.pollTask = new Runnable() {
            @Override
            public void run() {
                NodeWatcherListener listener = listenerRef.get();
                if (listener != null) {
                    // A tick skipped because the listener is busy or cannot refresh is still
                    // rescheduled below.
                    if (!listener.isBusy() && listener.canRefresh()) {
                        if (!fetching && NodeWatcher.this.node != null) {
                            CheckChangeTask t = new CheckChangeTask(NodeWatcher.this, NodeWatcher.this.node);
                            t.execute();
                            // Set right after the task is started; onStatsReceived clears it.
                            fetching = true;
                        }
                    }

                    if (running) {
                        // Rescheduling itself is what keeps the loop going. Clearing running ends
                        // it after the current tick.
                        handler.postDelayed(pollTask, NodeWatcher.this.intervalMs);
                    }
                } else {
                    // A collected listener ends polling permanently until start is called again.
                    stop();
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(pollTask);
    }

    public void start() {
        // Stopping first removes any pending tick, so calling start twice never runs two loops.
        // The first check happens one interval later, not at once.
        stop();
        running = true;

        handler.postDelayed(pollTask, intervalMs);
    }

    /**
     * The new node is used from the next tick. Its own cached times are compared, not the previous
     * node's.
     */
    public void setNode(LINode node) {
        this.node = node;
    }

    @Override
    public void onStatsReceived(String path, Map<String, Long> stats) {
        // Cleared before any checks so the next tick can poll again, even when the stats are
        // empty.
        fetching = false;

        if (node == null || stats == null || stats.isEmpty()) {
            NodeWatcherListener listener = listenerRef.get();
            if (listener != null) {
                listener.setLoading(false);
            }
            return;
        }

        if (stats.containsKey("st_mtime")) {
            Long modificationTime = stats.get("st_mtime");

            // Example: cached 100 and reported 105, so the node is set to 105 and onModified
            // fires. The next poll reporting 105 only clears loading. Stats without st_mtime
            // notify nothing.
            if (!modificationTime.equals(node.getModificationTime())) {
                node.setModificationTime(modificationTime);

                NodeWatcherListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onModified(path, modificationTime);
                }
            } else {
                NodeWatcherListener listener = listenerRef.get();
                if (listener != null) {
                    listener.setLoading(false);
                }
            }
        }
    }
}
