package com.google.android.gms.cast;

// Stand-in for the Cast SDK's MediaTrack (a text, audio or video track of a MediaInfo); the app
// passes none.
public final class MediaTrack {
}
