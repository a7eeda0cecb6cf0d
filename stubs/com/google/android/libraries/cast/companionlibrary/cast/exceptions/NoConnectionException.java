package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

// Stand-in for the Cast Companion Library's NoConnectionException.
public class NoConnectionException extends Exception {

    public NoConnectionException(String message) {
        super(message);
    }
}
