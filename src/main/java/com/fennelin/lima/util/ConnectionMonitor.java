package com.fennelin.lima.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the activities connected between their onStart and onStop. The app is in the foreground
 * while at least one is connected; listeners hear when that changes.
 */
public class ConnectionMonitor {

    public enum ForegroundState {
        IN_FOREGROUND,
        IN_BACKGROUND
    }

    public interface ForegroundListener {
        void onForegroundChanged(ForegroundState state);
    }

    private static final ConnectionMonitor instance = new ConnectionMonitor();

    private final List<ForegroundListener> listeners = new ArrayList<>();
    private int started;

    public static ConnectionMonitor getInstance() {
        return instance;
    }

    public synchronized void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public synchronized void register(Activity activity) {
        if (started++ == 0) {
            notifyListeners(ForegroundState.IN_FOREGROUND);
        }
    }

    public synchronized void unregister(Activity activity) {
        if (started > 0 && --started == 0) {
            notifyListeners(ForegroundState.IN_BACKGROUND);
        }
    }

    /**
     * True while an activity is started, so results can be shown in the app.
     */
    public synchronized boolean isConnected() {
        return started > 0;
    }

    private void notifyListeners(ForegroundState state) {
        for (ForegroundListener listener : listeners) {
            listener.onForegroundChanged(state);
        }
    }
}
