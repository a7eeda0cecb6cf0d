package com.google.android.gms.cast;

// Stand-in for the Cast SDK's ApplicationMetadata: the receiver application that was launched.
public final class ApplicationMetadata {

    private final String applicationId;
    private final String name;

    public ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    @Override
    public String toString() {
        return applicationId + " on " + name;
    }
}
