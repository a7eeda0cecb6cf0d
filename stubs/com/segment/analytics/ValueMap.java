package com.segment.analytics;

import java.util.LinkedHashMap;

// Stand-in for Segment 3.x ValueMap: the String-keyed map behind Properties, Traits and the context.
public class ValueMap extends LinkedHashMap<String, Object> {

    public ValueMap putValue(String key, Object value) {
        put(key, value);
        return this;
    }
}
