/*
 * Describes one settings row (icon, title resource, preference key and default value) and reads
 * and writes that key through SharedPrefs. The runtime type of the default value picks the storage
 * type for both getValue and setValue, so reads and writes only agree when every value written has
 * that same type. Summary text and change notification go to optional callbacks given at
 * construction.
 */
package com.fennelin.lima.preferences;

import android.content.Context;

public class PreferenceItem {

    public interface ChangeListener {
        void onChanged(PreferenceItem item);
    }

    public interface SummaryProvider {
        String provideSummary(PreferenceItem item);
    }

    private Context context;

    private int icon;
    private int titleRes;

    private String key;
    private Object defaultValue;

    private ChangeListener   changeListener;
    private SummaryProvider summaryProvider;

    /**
     * Fills the common fields; only the public constructor below adds the callbacks, so subclasses
     * go through it.
     */
    private PreferenceItem(Context context, int icon, int titleRes, String key, Object defaultValue) {
        this.context = context;

        this.icon = icon;
        this.titleRes = titleRes;

        this.key = key;
        this.defaultValue = defaultValue;
    }

    public PreferenceItem(Context context, int icon, int titleRes, String key, Object defaultValue, ChangeListener l, SummaryProvider p) {
        this(context, icon, titleRes, key, defaultValue);
        this.changeListener = l;
        this.summaryProvider = p;
    }

    // ---------------------------------------------------------------------------------------------
    // SharedPreferences related methods

    /**
     * @return shared preference value with key: key
     */
    public Object getValue() {
        // Integer, Long and Boolean defaults map to the typed getters, and any other default is
        // stored as text via toString; a null default throws NullPointerException here.
        if      (defaultValue instanceof Integer) return SharedPrefs.getInt(context,     key, (int) defaultValue);
        else if (defaultValue instanceof Long)    return SharedPrefs.getLong(context,    key, (long) defaultValue);
        else if (defaultValue instanceof Boolean) return SharedPrefs.getBoolean(context, key, (boolean) defaultValue);
        else                                      return SharedPrefs.getString(context,     key, defaultValue.toString());
    }

    /**
     * Set the shared preference value with key: key
     * @param value
     */
    public void setValue(Object value) {
        // value is cast to the default's type, so a Long-default item given an Integer throws
        // ClassCastException, as does a null value in the first three branches.
        if      (defaultValue instanceof Integer) SharedPrefs.setInt(context,     key, (int) value);
        else if (defaultValue instanceof Long)    SharedPrefs.setLong(context,    key, (long) value);
        else if (defaultValue instanceof Boolean) SharedPrefs.setBoolean(context, key, (boolean) value);
        else                                      SharedPrefs.setString(context,     key, value.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Getters & Setters

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        // Resolves the title from resources on each call, using the stored context.
        return context.getResources().getString(titleRes);
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getSummary() {
        // Without a provider the summary is the empty string.
        if (summaryProvider != null) return summaryProvider.provideSummary(this);
        return "";
    }

    public boolean hasChangeListener() {
        return changeListener != null;
    }

    public void notifyChanged() {
        // Does nothing when no listener was given; setValue does not call this, so callers must
        // notify after writing.
        if (changeListener != null) changeListener.onChanged(this);
    }

}
