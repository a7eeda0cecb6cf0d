package com.segment.analytics;

// Stand-in for Segment 3.x AnalyticsContext: values added to every call.
public class AnalyticsContext extends ValueMap {
}
