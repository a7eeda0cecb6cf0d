package com.google.android.gms.common.api;

// Stand-in for Google Play services' PendingResult; the stand-in calls complete at once, so the
// callback is given the result when it is set.
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
