package com.segment.analytics;

// Stand-in for Segment 3.x Properties: the values sent with a track or screen call.
public class Properties extends ValueMap {

    @Override
    public Properties putValue(String key, Object value) {
        put(key, value);
        return this;
    }
}
