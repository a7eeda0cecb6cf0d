/*
 * Callbacks AudioFocusHelper sends when audio focus is regained, lost or duckable.
 */
package com.fennelin.lima.musicplayer;

interface AudioFocusListener {
	public void onFocusGained();
	public void onDuckChanged(boolean ducking);
}
