package com.fennelin.lima.musicplayer;

/**
 * Holds a framework android.media.RemoteControlClient for RemoteControlHelper, which registers it
 * on the AudioManager through reflection.
 */
class RemoteControlClient {

    private final Object handle;

    RemoteControlClient(Object handle) {
        this.handle = handle;
    }

    static Class loadClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    Object getHandle() {
        return handle;
    }
}
