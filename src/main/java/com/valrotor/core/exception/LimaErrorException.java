package com.valrotor.core.exception;

/**
 * Error returned by the core, with its code (the negative error codes of the core, or a
 * positive code set by the app).
 */
public class LimaErrorException extends Exception {

    private final int code;

    public LimaErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
