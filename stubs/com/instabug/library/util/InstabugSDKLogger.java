package com.instabug.library.util;

import android.util.Log;

// Stand-in for Instabug 4.x InstabugSDKLogger: writes to the Android log under the caller's class name.
public class InstabugSDKLogger {

    public static void v(Class<?> caller, String message) {
        Log.v(caller.getSimpleName(), message);
    }

    public static void e(Class<?> caller, String message, Throwable error) {
        Log.e(caller.getSimpleName(), message, error);
    }
}
