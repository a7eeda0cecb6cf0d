/*
 * Routes app log messages: levels other than DEBUG and VERBOSE go to Crashlytics once Fabric is
 * initialized, otherwise to logcat.
 */
package com.fennelin.lima.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logger {

    public static void log(int level, String tag, String msg) {
        if (Log.DEBUG != level && Log.VERBOSE != level) {
            if (io.fabric.sdk.android.Fabric.isInitialized()) {
                Crashlytics.log(level, tag, msg);
            } else {
                logLocal(level, tag, msg);
            }
        }
    }

    /**
     * Null or empty messages are dropped; ERROR goes to Log.e, while WARN and the other levels
     * that log passes on go to Log.i.
     */
    private static void logLocal(float level, String tag, String msg) {
        if (msg != null && !msg.isEmpty()) {
            if (level == Log.ERROR) {
                Log.e(tag, msg);
            } else if (level == Log.DEBUG) {
                Log.d(tag, msg);
            } else {
                Log.i(tag, msg);
            }
        }
    }
}
