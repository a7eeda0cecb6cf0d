/*
 * A preference row with a fixed clear icon and title, stored under "last_manual_cache_clean" with
 * a Boolean default of false; the icon, key and defaultValue arguments are ignored.
 */
package com.fennelin.lima.preferences;

import android.content.Context;

import com.limatechnology.lima.android.R;

public class ClearCachePreference extends PreferenceItem {

    public ClearCachePreference(Context context, int icon, String key, Object defaultValue, ChangeListener l, SummaryProvider p) {
        super(context,
                R.drawable.ic_clear_black_24dp1,
                R.string.clear_cache_title,
                "last_manual_cache_clean",
                false,
                l,
                p
        );
    }

}
