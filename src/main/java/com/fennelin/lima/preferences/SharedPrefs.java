/*
 * Static wrappers over the app's default SharedPreferences, with one typed get and set pair for
 * each of String, Boolean, Long and Integer.
 */
package com.fennelin.lima.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // -------------------------------------------------- //
    // String

    public static void setString(Context c, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following get sees the value before it is on disk.
        getPrefs(c).edit().putString(key, value).apply();
    }

    public static String getString(Context c, String key, String def) {
        return getPrefs(c).getString(key, def);
    }

    // -------------------------------------------------- //
    // Boolean

    public static void setBoolean(Context c, String key, boolean value) {
        getPrefs(c).edit().putBoolean(key, value).apply();
    }

    public static Boolean getBoolean(Context c, String key, boolean def) {
        // Returns a boxed Boolean built from the primitive getter.
        return getPrefs(c).getBoolean(key, def);
    }

    // -------------------------------------------------- //
    // Long

    public static void setLong(Context c, String key, long value) {
        getPrefs(c).edit().putLong(key, value).apply();
    }

    public static long getLong(Context c, String key, long def) {
        // Reading a key that holds a different type, such as an int written by setInt, throws
        // ClassCastException.
        return getPrefs(c).getLong(key, def);
    }

    // -------------------------------------------------- //
    // Integer

    public static void setInt(Context c, String key, int value) {
        getPrefs(c).edit().putInt(key, value).apply();
    }

    public static int getInt(Context c, String key, int def) {
        return getPrefs(c).getInt(key, def);
    }

}
