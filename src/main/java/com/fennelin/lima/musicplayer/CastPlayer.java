/*
 * Process-wide, lazily created holder for a Cast remote media player and its API client that
 * caches the last known stream position for reads and seeks.
 */
package com.fennelin.lima.musicplayer;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public class CastPlayer {

	private static final String TAG = CastPlayer.class.getSimpleName();
	private static CastPlayer instance = null;
	private RemoteMediaPlayer remotePlayer;
	private GoogleApiClient apiClient;
	private long streamPosition;

	private CastPlayer() {

	}

	public static CastPlayer getInstance() {
		if (instance == null) {
			instance = new CastPlayer();
		}
		return instance;
	}

	public long getStreamPosition() {
		if (remotePlayer == null) {
			return -1;
		} else {
			// The status request completes later, so the value returned is the one cached by an
			// earlier callback, not the result of this request.
			remotePlayer.requestStatus(apiClient).setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {
					if (result.getStatus().isSuccess() && remotePlayer != null) {
						streamPosition = remotePlayer.getApproximateStreamPosition();
					}
				}
			});
			return streamPosition;
		}
	}

	public void seekTo(final int position) {
		// Seeks only with a player, a client and a cached position above 0; the cache takes the
		// requested position only after the seek succeeds.
		if (remotePlayer != null && apiClient!=null && streamPosition>0) {
			remotePlayer.seek(apiClient,position).setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {
					handleResult((RemoteMediaPlayer.MediaChannelResult) result);
				}
				public void handleResult(RemoteMediaPlayer.MediaChannelResult result) {
					if (result.getStatus().isSuccess()) {
						streamPosition=position;
					}
				}
			});
		}
	}
}
