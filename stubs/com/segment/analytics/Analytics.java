package com.segment.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Stand-in for Segment's analytics 3.x client: keeps what was tracked in memory (calls) and in the
// Android log; nothing is sent.
public class Analytics {

    private static Analytics singleton;

    public final List<Call> calls = new ArrayList<>();
    private final AnalyticsContext analyticsContext = new AnalyticsContext();

    /** One call as made: type (screen, track, identify), name or user id, values, timestamp. */
    public static class Call {
        public final String type;
        public final String name;
        public final ValueMap values;
        public final Date timestamp;

        Call(String type, String name, ValueMap values, Date timestamp) {
            this.type = type;
            this.name = name;
            this.values = values;
            this.timestamp = timestamp;
        }
    }

    public static synchronized Analytics with(Context context) {
        if (singleton == null) {
            // Uses no write key; the library's with() reads it from the app's resources instead.
            singleton = new Builder(context, null).build();
        }
        return singleton;
    }

    /**
     * Replaces any instance already set; the library throws if one exists.
     */
    public static synchronized void setSingletonInstance(Analytics analytics) {
        singleton = analytics;
    }

    public AnalyticsContext getAnalyticsContext() {
        return analyticsContext;
    }

    public void screen(String category, String name, Properties properties) {
        record("screen", category + "/" + name, properties, null);
    }

    public void track(String event) {
        track(event, new Properties());
    }

    public void track(String event, Properties properties) {
        record("track", event, properties, null);
    }

    public void identify(String userId, Traits traits, Options options) {
        record("identify", userId, traits, options.timestamp());
    }

    private synchronized void record(String type, String name, ValueMap values, Date timestamp) {
        ValueMap copy = new ValueMap();
        copy.putAll(analyticsContext);
        copy.putAll(values);
        calls.add(new Call(type, name, copy, timestamp == null ? new Date() : timestamp));
        Log.i("Analytics", type + " " + name + " " + copy);
    }

    public static class Builder {
        private final String writeKey;

        public Builder(Context context, String writeKey) {
            // Accepts a null or empty write key, which the library rejects.
            this.writeKey = writeKey;
        }

        public Analytics build() {
            Log.i("Analytics", "client for write key " + writeKey);
            return new Analytics();
        }
    }
}
