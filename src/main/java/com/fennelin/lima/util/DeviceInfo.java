package com.fennelin.lima.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Describes the device and its system for the core, the debug screen and the diagnose report.
 */
public class DeviceInfo {

    /**
     * One line, e.g. "Google Pixel 3 (Android 9, API 28)".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE
                + ", API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The one-line description followed by the screen size and density.
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getDeviceInfo() + "\nScreen " + metrics.widthPixels + "x" + metrics.heightPixels
                + ", " + metrics.densityDpi + " dpi";
    }

    /**
     * The description of the device followed by this process's logcat lines.
     */
    public static String getDeviceLog(Context context) {
        return getDeviceInfo(context) + "\nBuild " + Build.FINGERPRINT + "\n\n" + LogcatReader.readLogcat();
    }
}
