package com.fennelin.lima.preferences;

import android.content.Context;

import com.limatechnology.lima.android.R;

/**
 * Holds a cache size in memory with a lower bound and a change listener, tied to the preference
 * key "manual_cache_size" with a Long default of 500.
 */
public class CacheSizePreference extends PreferenceItem {

    public interface SizeChangeListener {
        void onSizeChanged(CacheSizePreference item);
    }

    private int size;

    private int maxSize;
    private int minSize;

    private CacheSizePreference.SizeChangeListener listener;

    public CacheSizePreference(Context context, int icon, String key, Object defaultValue, ChangeListener l, SummaryProvider p, int minSize, int maxSize, int size, CacheSizePreference.SizeChangeListener listener) {
        // The icon, key and defaultValue arguments are not passed on; a fixed key and Long default
        // are used, so getValue reads a long.
        super(context, 0, R.string.pref_title_set_cache_size, "manual_cache_size", 500L, l, p);


        this.listener = listener;

        this.maxSize = maxSize;
        this.minSize = minSize;

        this.size = size;

    }

    public void setSize(int size) {
        // Values at or below minSize become minSize, so with a minimum of 100 both 50 and 100 give
        // 100; maxSize is not applied here. The listener fires on every call, even when the size
        // is unchanged.
        this.size = size <= minSize ? minSize : size;
        if (listener != null) listener.onSizeChanged(this);
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getSize() {
        return size;
    }

}
