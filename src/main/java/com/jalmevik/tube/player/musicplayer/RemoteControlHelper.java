/*
 * Registers and unregisters a remote control client with AudioManager through reflection, so this
 * class still loads where the client class or those methods are absent. A static initializer
 * resolves both methods once when the class loads. If any lookup fails, supported stays false and
 * the register and unregister calls do nothing.
 */
package com.jalmevik.tube.player.musicplayer;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
    /**
     * Set only in the static block and used only while supported is true.
     */
    private static Method registerMethod;

    private static Method unregisterMethod;

    private static boolean supported = false;

    // Looks up the remote control registration methods of AudioManager by reflection
    static {
        try {
            Class<?> clientClass = RemoteControlClientCompat
                    .getClientClass(RemoteControlHelper.class.getClassLoader());
            registerMethod = AudioManager.class
                    .getMethod("registerRemoteControlClient", clientClass);
            unregisterMethod = AudioManager.class
                    .getMethod("unregisterRemoteControlClient", clientClass);
            // Set last, so it becomes true only when the client class and both methods were all
            // found.
            supported = true;
        } catch (ClassNotFoundException e) {
            // no RemoteControlClient class
        } catch (NoSuchMethodException e) {
            // no such method
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
            // if we aren't allowed to access the framework method
            // we won't be able to do anything anyways
        }
    }

    public static void registerClient(final AudioManager audioManager,
            final RemoteControlClientCompat remoteControl) {
        if (supported) {
            try {
                // The method was looked up with the framework client class as its parameter type,
                // so the unwrapped client is passed rather than the compat wrapper. Any invocation
                // failure is logged and not rethrown.
                registerMethod.invoke(audioManager, remoteControl.getClient());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }

    public static void unregisterClient(final AudioManager audioManager,
            final RemoteControlClientCompat remoteControl) {
        if (supported) {
            try {
                // Invoked the same way as in registerClient, and errors here are likewise logged
                // without reaching the caller.
                unregisterMethod.invoke(audioManager, remoteControl.getClient());
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }
}
