package com.google.android.gms.common.images;

import android.net.Uri;

// Stand-in for Google Play services' WebImage: an image given by its URL.
public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return String.valueOf(url);
    }
}
