package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

// Stand-in for the Cast SDK's RemoteMediaPlayer, for the stand-in cast device of VideoCastManager:
// it keeps the loaded MediaInfo, the player state and a playback clock; nothing is fetched or shown.
public class RemoteMediaPlayer {

    public interface MediaChannelResult extends Result {
    }

    private static final MediaChannelResult DONE = new MediaChannelResult() {
        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    };

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long startedAt;

    /**
     * The client is ignored and the result is already a success; the Cast SDK sends the load to
     * the receiver and completes later.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        position = playPosition;
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        if (autoplay) play(apiClient);
        return new PendingResult<>(DONE);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient) {
        if (mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            startedAt = SystemClock.uptimeMillis() - position;
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
        }
        return new PendingResult<>(DONE);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient) {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position = getApproximateStreamPosition();
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
        }
        return new PendingResult<>(DONE);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient) {
        if (mediaInfo != null) {
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
            position = 0;
        }
        return new PendingResult<>(DONE);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position) {
        this.position = position;
        startedAt = SystemClock.uptimeMillis() - position;
        return new PendingResult<>(DONE);
    }

    /**
     * Changes nothing here; the Cast SDK asks the receiver for a fresh status.
     */
    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
        return new PendingResult<>(DONE);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaInfo == null ? null : new MediaStatus(playerState, idleReason);
    }

    public long getApproximateStreamPosition() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING ? SystemClock.uptimeMillis() - startedAt : position;
    }

    /** The stand-in device does not read the media, so its length is unknown (0). */
    public long getStreamDuration() {
        return 0;
    }
}
