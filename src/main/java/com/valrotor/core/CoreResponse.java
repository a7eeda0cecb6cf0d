package com.valrotor.core;

/**
 * Reply of the native core to callSync: an error code (negative on failure) and the
 * msgpack-encoded result, which may be null.
 */
public class CoreResponse {

    private final int errorCode;
    private final byte[] result;

    public CoreResponse(int errorCode, byte[] result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public byte[] getResult() {
        return result;
    }
}
