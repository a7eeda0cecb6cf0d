package org.videolan.libvlc;

import android.view.SurfaceView;

// Stand-in for LibVLC 2.1's IVLCVout: the views a player draws into, and their callbacks.
public interface IVLCVout {

    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);

        void onHardwareAccelerationError(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    /**
     * No removeCallback here, unlike LibVLC's IVLCVout, which can also remove callbacks.
     */
    void addCallback(Callback callback);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
