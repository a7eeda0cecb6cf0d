package com.google.android.gms.common.api;

// Stand-in for Google Play services' GoogleApiClient: the connection a cast call goes through.
public abstract class GoogleApiClient {
}
