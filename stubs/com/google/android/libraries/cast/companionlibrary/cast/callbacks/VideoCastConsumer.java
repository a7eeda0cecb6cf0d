/*
 * Has fewer callbacks than the library's interface, which also reports volume changes and load
 * results.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

// Stand-in for the Cast Companion Library's VideoCastConsumer: what VideoCastManager reports.
public interface VideoCastConsumer {

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onCastAvailabilityChanged(boolean castPresent);

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onConnected();

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onDisconnected();

    void onFailed(int resourceId, int statusCode);

    void onDataMessageReceived(String message);

    void onRemoteMediaPlayerMetadataUpdated();

    void onRemoteMediaPlayerStatusUpdated();
}
