package com.fennelin.lima.musicplayer;

import android.app.PendingIntent;
import android.media.MediaMetadataRetriever;

/**
 * Lock-screen controls of the music service: playback state, transport buttons and track
 * metadata on a framework android.media.RemoteControlClient (API 14).
 */
class RemoteControlClientCompat extends RemoteControlClient {

    private final android.media.RemoteControlClient client;

    RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        this(new android.media.RemoteControlClient(mediaButtonIntent));
    }

    private RemoteControlClientCompat(android.media.RemoteControlClient client) {
        super(client);
        this.client = client;
    }

    void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    void setTransportControls(int flags) {
        client.setTransportControlFlags(flags);
    }

    /**
     * Starts from empty metadata; nothing shows until apply().
     */
    MetadataEditor editMetadata() {
        return new MetadataEditor(client.editMetadata(true));
    }

    static class MetadataEditor {

        private final android.media.RemoteControlClient.MetadataEditor editor;

        MetadataEditor(android.media.RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        MetadataEditor putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        /**
         * Takes seconds, as the tracks store them.
         */
        MetadataEditor putDuration(long seconds) {
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000);
            return this;
        }

        void apply() {
            editor.apply();
        }
    }
}
