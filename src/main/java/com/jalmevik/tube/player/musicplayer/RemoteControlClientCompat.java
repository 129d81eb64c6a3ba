package com.jalmevik.tube.player.musicplayer;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wraps android.media.RemoteControlClient through reflection, so this class still loads where it
 * is absent. There every method does nothing and getClient returns null.
 */
public class RemoteControlClientCompat {
    private static Class<?> clientClass;

    private static Method setPlaybackStateMethod;

    private static Method setTransportControlFlagsMethod;

    private static Method editMetadataMethod;

    private static Method putStringMethod;

    private static Method putLongMethod;

    private static Method putBitmapMethod;

    private static Method applyMethod;

    private static boolean supported = false;

    // Looks up the RemoteControlClient class and the methods used here by reflection
    static {
        try {
            clientClass = getClientClass(RemoteControlClientCompat.class.getClassLoader());
            setPlaybackStateMethod = clientClass.getMethod("setPlaybackState", int.class);
            setTransportControlFlagsMethod = clientClass
                    .getMethod("setTransportControlFlags", int.class);
            editMetadataMethod = clientClass.getMethod("editMetadata", boolean.class);
            Class<?> editorClass = editMetadataMethod.getReturnType();
            putStringMethod = editorClass.getMethod("putString", int.class, String.class);
            putLongMethod = editorClass.getMethod("putLong", int.class, long.class);
            putBitmapMethod = editorClass.getMethod("putBitmap", int.class, Bitmap.class);
            applyMethod = editorClass.getMethod("apply");
            // Set only after every lookup succeeds, so all methods are non-null whenever this is
            // true.
            supported = true;
        } catch (ClassNotFoundException e) {
            // no RemoteControlClient class
        } catch (NoSuchMethodException e) {
            // no such method
        } catch (SecurityException e) {
            // if we aren't allowed to access the framework method
            // we won't be able to do anything anyways
        }
    }

    public static Class<?> getClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    private Object client;

    /**
     * The pending intent is sent when a media button is pressed on the remote control.
     */
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        if (supported) {
            try {
                client = clientClass.getConstructor(PendingIntent.class)
                        .newInstance(mediaButtonIntent);
            } catch (Exception e) {
                Log.e("RemoteControlClientCompat", e.getMessage(), e);
            }
        }
    }

    /**
     * The RemoteControlClient itself, for registering it with the AudioManager.
     */
    public Object getClient() {
        return client;
    }

    /**
     * Takes the RemoteControlClient PLAYSTATE_* values, e.g. 2 paused, 3 playing.
     */
    public void setPlaybackState(int state) {
        if (client != null) {
            try {
                setPlaybackStateMethod.invoke(client, state);
            } catch (Exception e) {
                Log.e("RemoteControlClientCompat", e.getMessage(), e);
            }
        }
    }

    /**
     * Takes the RemoteControlClient FLAG_KEY_MEDIA_* bits of the keys to show.
     */
    public void setTransportControls(int transportControlFlags) {
        if (client != null) {
            try {
                setTransportControlFlagsMethod.invoke(client, transportControlFlags);
            } catch (Exception e) {
                Log.e("RemoteControlClientCompat", e.getMessage(), e);
            }
        }
    }

    /**
     * Values put on the returned editor are shown only after its apply.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        Object editor = null;
        if (client != null) {
            try {
                editor = editMetadataMethod.invoke(client, startEmpty);
            } catch (Exception e) {
                Log.e("RemoteControlClientCompat", e.getMessage(), e);
            }
        }
        return new MetadataEditorCompat(editor);
    }

    /**
     * Wraps RemoteControlClient.MetadataEditor. Keys are its METADATA_KEY_* values and
     * BITMAP_KEY_ARTWORK.
     */
    public static class MetadataEditorCompat {
        private Object editor;

        private MetadataEditorCompat(Object editor) {
            this.editor = editor;
        }

        public MetadataEditorCompat putValue(int key, String value) {
            invoke(putStringMethod, key, value);
            return this;
        }

        public MetadataEditorCompat putValue(int key, long value) {
            invoke(putLongMethod, key, value);
            return this;
        }

        public MetadataEditorCompat putValue(int key, Bitmap value) {
            invoke(putBitmapMethod, key, value);
            return this;
        }

        public void apply() {
            invoke(applyMethod);
        }

        private void invoke(Method method, Object... args) {
            if (editor != null) {
                try {
                    method.invoke(editor, args);
                } catch (Exception e) {
                    Log.e("RemoteControlClientCompat", e.getMessage(), e);
                }
            }
        }
    }
}
