/*
 * Command names passed as the command argument to postCommand and callSync.
 * BaseCoreRequestManager.setRequestArgs matches the command against a subset of these names to
 * decide how to shape its argument array. Any name it does not match takes the generic path: a
 * lone Boolean becomes a RequestBoolean of 1 or 0, a lone String becomes a RequestStat path, no
 * arguments become a RequestEmpty, and anything else is sent as the array. For LOGIN, its
 * arguments are left out of the error message when the core reports a failure.
 */
package com.valrotor.core;

/**
 * List of currently implemented Lima commands
 */
public class LICommand {

    // Auth
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String UNPAIR = "unpair";

    // Real time stats
    public static final String DEVICES = "get_devices_realtime_status";
    public static final String INSTALL_STATUS = "get_install_status";
    public static final String LAST_SYNC = "get_last_lima_sync";
    public static final String NETWORK_STAT = "get_network_stat";
    public static final String RESET_NETWORK_STAT = "reset_network_stat";
    public static final String ENABLE_NETWORK_STAT = "enable_network_stat";
    public static final String STATUS = "status";
    // Enable and disable network
    public static final String ENABLE_NETWORK = "enable_network";
    public static final String CC_ATTRIBUTES = "cc_attributes";
    public static final String GC_ATTRIBUTES = "gc_attributes";
    public static final String DIAGNOSE = "diagnose";

    public static final String PING = "ping";

    // Posts
    public static final String ECMD = "ECMD";
    public static final String LISTDIR = "listdir";
    public static final String LISTDIR_STAT = "listdirstat";
    public static final String LISTERRNO = "listerrno";
    /**
     * Expects a String path and then a short option.
     */
    public static final String MKDIR = "mkdir";
    public static final String RMDIR = "rmdir";
    public static final String RENAME = "rename";
    /**
     * Expects a String path and then an int option, packed into a RequestOpen.
     */
    public static final String OPEN = "open";
    public static final String UNLINK = "unlink";
    /**
     * Expects an int descriptor, an int length and a long offset, and the casts need exactly those
     * boxed types, so an Integer given as the offset throws ClassCastException.
     */
    public static final String READ = "read";
    public static final String RELEASE = "release";
    public static final String CLOSE = "close";
    /**
     * Expects an int descriptor, a long offset and then the byte[] to write.
     */
    public static final String WRITE = "write";
    /**
     * Expects a path, and the option string is read only when a second argument is present.
     */
    public static final String OPEN_URL = "openurl";
    public static final String CAST_URL = "openurl_ext";
    /**
     * Expects the boolean first and the path second.
     */
    public static final String PIN = "pin";
    public static final String SHARE = "share";
    public static final String CHMOD = "chmod";
    public static final String STAT = "stat";
    public static final String STATVFS = "statvfs";
    public static final String NET_QUEUE = "get_netqueue_current_stat";
    /**
     * The whole argument array is sent unchanged.
     */
    public static final String SET_NETWORK_STATE = "set_network_state";

    public static final String UPDATE_CURRENT_DEVICE_DESC = "UPDATE_CURRENT_DEVICE_DESC";
    public static final String NONPERSISTED_FORKS = "NONPERSISTED_FORKS";


    public static final String IMPORT_FILE_LIST = "IMPORT_FILE_LIST";
    public static final String IMPORT_MEDIA = "IMPORT_MEDIA";
    public static final String IMPORT_MEDIA_STATUS = "IMPORT_MEDIA_STATUS";

    // Get Zvpn address
    public static final String ZVPN_ADDR = "get_zvpn_addr";
}
