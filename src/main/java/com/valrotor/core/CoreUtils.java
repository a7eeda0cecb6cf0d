package com.valrotor.core;

public class CoreUtils {

    private static final String ZVPN_SCHEME = "zvpn://"; // "zvpn://"
    private static final String ZVPN_ADDRESS_SUFFIX = ".z";
    private static final String ZVPN_ADDRESS_PORT = "60101";

    static {
        System.loadLibrary("core");
    }

    public static String getZvpnFromHostName(String hostname){
        return ZVPN_SCHEME + hostname + ZVPN_ADDRESS_SUFFIX + ":"
                + ZVPN_ADDRESS_PORT;
    }

    public static String extractHostnameFromZvpn(String zvpn) {
        return zvpn != null && !zvpn.isEmpty()
                ? zvpn.substring(ZVPN_SCHEME.length(),
                zvpn.length() - ZVPN_ADDRESS_SUFFIX.length() - ZVPN_ADDRESS_PORT.length() - 1)
                : "";
    }
    public static native int getORDONLY();

    public static native int getOCREAT();

    public static native int getNoSpaceError();

    public static native int getPlatformValue();

    public static native boolean isDirectory(long mode);

    public static native String coreVersionNumber();
}
