package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

// Stand-in for the Cast Companion Library's CastException.
public class CastException extends Exception {

    public CastException(String message) {
        super(message);
    }
}
