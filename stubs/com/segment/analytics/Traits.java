package com.segment.analytics;

// Stand-in for Segment 3.x Traits: what is known of the user sent with identify.
public class Traits extends ValueMap {

    public Traits putName(String name) {
        put("name", name);
        return this;
    }
}
