/*
 * Looks up the registerRemoteControlClient and unregisterRemoteControlClient methods on
 * AudioManager by reflection, once, when the class loads. Both static methods then call those
 * lookups with the handle taken from a RemoteControlClient wrapper. They do nothing while the
 * shared isSupported flag is false, and they log a failed reflective call instead of throwing it.
 */
package com.fennelin.lima.musicplayer;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Registers and unregisters a remote control client on the AudioManager through reflection.
 */
class RemoteControlHelper {

    private static Method registerMethod;
    private static Method unregisterMethod;

    /**
     * Becomes true only after both methods are found; it stays false if any caught exception is
     * thrown in the static block.
     */
    private static boolean isSupported = false;

    static  {
        try {
            //Setup methods
            Class audioManagerClass = AudioManager.class;

            Class remoteControlClientClientClass = RemoteControlClient.loadClientClass(RemoteControlHelper.class.getClassLoader());

            registerMethod = audioManagerClass.getMethod("registerRemoteControlClient", new Class[]{remoteControlClientClientClass});
            unregisterMethod = audioManagerClass.getMethod("unregisterRemoteControlClient", new Class[]{remoteControlClientClientClass});

            isSupported = true;
        }
        catch(ClassNotFoundException x)
        {
            // We won't be able to use RemoteControlClient
        } catch (SecurityException x) {
        } catch (IllegalArgumentException x) {
        } catch (NoSuchMethodException x) {
        }
    }

    public static void registerClient(AudioManager audioManager, RemoteControlClient remoteControlClient) {
        if(isSupported) {
            try {
                // The argument is whatever getHandle returns; a type mismatch, or an exception
                // thrown inside the call, is caught below and logged.
                registerMethod.invoke(audioManager, remoteControlClient.getHandle());
            }
            catch(Exception x) {
                Log.e("RemoteControlHelper", x.getMessage(), x);
            }
        }
    }

    public static void unregisterClient(AudioManager audioManager, RemoteControlClient remoteControlClient) {
        if(isSupported) {
            try {
                unregisterMethod.invoke(audioManager, remoteControlClient.getHandle());
            }
            catch(Exception x) {
                Log.e("RemoteControlHelper", x.getMessage(), x);
            }
        }
    }
}
