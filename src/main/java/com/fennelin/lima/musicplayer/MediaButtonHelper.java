package com.fennelin.lima.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the headset and media buttons to the music service's receiver.
 */
class MediaButtonHelper {

    static void registerMediaButton(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
