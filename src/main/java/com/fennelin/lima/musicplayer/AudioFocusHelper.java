/*
 * Wraps AudioManager focus handling for music playback: requestFocus and abandonFocus register and
 * release this object as the focus listener, and the system's focus changes are translated into
 * AudioFocusListener calls.
 */
package com.fennelin.lima.musicplayer;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.fennelin.lima.util.Logger;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	public static enum AudioFocusState {
		NoFocusNoDuck, NoFocusCanDuck, Focused
	}

	private AudioManager audioManager;
	private AudioFocusListener listener;


	public AudioFocusHelper(Context context, AudioFocusListener listener) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public boolean requestFocus() {
        Logger.log(Log.DEBUG, "AudioFocusHelper", "requestFocus");
		// Returns true only when the request is granted at once; any other result returns false.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
				// Request audio focus for playback
				AudioManager.STREAM_MUSIC,
				// Request permanent focus
				AudioManager.AUDIOFOCUS_GAIN);
	}

	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
        Logger.log(Log.DEBUG, "AudioFocusHelper", "onAudioFocusChange");
		// Without a listener every change is ignored; GAIN calls onFocusGained, full and transient
		// loss call onDuckChanged(false), a duckable loss calls onDuckChanged(true), and other
		// codes do nothing.
		if (listener != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onDuckChanged(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onDuckChanged(true);
				break;
			}
		}
	}
}
