/*
 * Callback that delivers a map of named long counters tagged with a type string.
 */
package com.fennelin.lima.activity;

import java.util.Map;

public interface StatsCallback {

    void onStatsReceived(String type, Map<String, Long> stats);
}
