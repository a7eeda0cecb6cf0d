package com.valrotor.core.exception;

/**
 * Core or login failure, only reported to the crash and support tools.
 */
public class LimaCoreException extends LimaErrorException {

    public LimaCoreException(int code, String message) {
        super(code, message);
    }
}
