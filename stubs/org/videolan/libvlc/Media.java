package org.videolan.libvlc;

import android.net.Uri;

// Stand-in for LibVLC 2.1's Media: the location of what a MediaPlayer opens.
public class Media {

    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }

    public static class Slave {
        public interface Type {
            int Subtitle = 0;
            int Audio = 1;
        }
    }
}
