package com.segment.analytics;

import java.util.Date;

// Stand-in for Segment 3.x Options (analytics-core): the timestamp given to a call.
public class Options {

    private Date timestamp;

    public Options setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Date timestamp() {
        return timestamp;
    }
}
