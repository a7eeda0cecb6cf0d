package com.google.android.gms.common.api;

// Stand-in for Google Play services' Status: the outcome of a call.
public final class Status implements Result {

    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
