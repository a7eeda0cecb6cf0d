/*
 * Reports music player state as a code, a progress value and a track name. The track-only
 * constructor sets code 1 with progress 100, while the progress constructor sets code 2 with the
 * given progress.
 */
package com.fennelin.lima.events;

public class MusicPlayerEvent {

	private int code;
	private int progress;
	private String mTrack;

	public MusicPlayerEvent(String track) {
		this.code = 1;
		this.mTrack = track;
		this.progress = 100;
	}

	public MusicPlayerEvent(int progress, String track) {
		this.code = 2;
		this.progress = progress;
		this.mTrack = track;
	}

	public String getTrack() {
		return mTrack;
	}

	public int getCode() {
		return code;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public String toString() {
		return "MusicPlayerEvent{" +
				"code=" + code +
				", progress=" + progress +
				", mTrack=" + mTrack +
				'}';
	}
}
