/*
 * String keys used to name statistics values. Each is a plain constant with no behaviour, so
 * changing a value changes only the text that callers send or look up.
 */
package com.valrotor.core;

/**
 * List of constants type of statistics
 * used for stats
 */

public class LIStatsConstants {

    /**
     * The TOTAL_ keys differ from their per-file counterparts, so TOTAL_SIZE ("st_total_size") and
     * SIZE ("st_size") never collide in the same map.
     */
    public static final String TOTAL_LOCAL = "st_total_local";
    public static final String TOTAL_SIZE = "st_total_size";
    public static final String IS_AVAILABLE = "st_available_source";
    public static final String PINNED = "st_pin";
    public static final String MR_TIME = "st_mrtime";
    public static final String M_TIME = "st_mtime";
    public static final String KEY_MIME_TYPE = "st_mimetype";
    public static final String MODE = "st_mode";
    /**
     * This is the only key without the "st_" prefix, so code that picks keys by that prefix would
     * skip it.
     */
    public static final String NAME = "basename";
    public static final String SIZE = "st_size";
    public static final String LOCAL = "st_local";
    public static final String FROM_THIS_DEVICE = "st_file_local_origin";
    public static final String FOREIGN_FORK_CORRUPTED = "st_file_foreign_fork_corrupted";
    public static final String FOREIGN_FORK_HAS_LOB = "st_file_foreign_fork_has_lob";
    public static final String SOURCE= "st_source_nn_id";
    public static final String PERSISTED = "st_persisted";
    public static final String LOCAL_DEFAULT_FORK_FALLBACK = "st_local_default_fork_fallback";
    public static final String SYNC_ERROR = "st_sync_error";

     public static final String FORK_ID = "st_default_forkid";
     public static final String FOREIGN_FORK = "st_file_foreign_fork";
    public static final String TOTAL_FILE_COUNT = "st_total_file_count";
    public static final String TOTAL_PIN_FILE_COUNT = "st_total_pin_file_count";
    public static final String TOTAL_PIN_LOCAL = "st_total_pin_local";
    public static final String TOTAL_PIN_SIZE = "st_total_pin_size";
}
