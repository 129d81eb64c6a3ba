package com.jalmevik.tube.player.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reaches AudioManager.registerMediaButtonEventReceiver through reflection, so this class still
 * loads where it is absent.
 */
public class MediaButtonHelper {
    private static Method registerMethod;

    private static boolean supported = false;

    // Looks up the media button registration method of AudioManager by reflection
    static {
        try {
            registerMethod = AudioManager.class
                    .getMethod("registerMediaButtonEventReceiver", ComponentName.class);
            supported = true;
        } catch (NoSuchMethodException e) {
            // no such method
        } catch (SecurityException e) {
            // if we aren't allowed to access the framework method
            // we won't be able to do anything anyways
        }
    }

    /**
     * Makes the receiver named by the component get the media button broadcasts.
     */
    public static void registerMediaButton(final AudioManager audioManager,
            final ComponentName receiver) {
        if (supported) {
            try {
                registerMethod.invoke(audioManager, receiver);
            } catch (Exception e) {
                Log.e("MediaButtonHelper", e.getMessage(), e);
            }
        }
    }
}
