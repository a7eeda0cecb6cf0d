package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

// Stand-in for Crashlytics (crash reporting service): writes to the Android log instead.
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static boolean disabled;

    public static void log(int priority, String tag, String msg) {
        if (!disabled) Log.println(priority, tag, msg);
    }

    public static void log(String msg) {
        // Goes to logcat here; Crashlytics' log(String) keeps the message only for crash reports.
        if (!disabled) Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        if (!disabled) Log.e(TAG, "logException", throwable);
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            Crashlytics.disabled = disabled;
            return new Crashlytics();
        }
    }
}
