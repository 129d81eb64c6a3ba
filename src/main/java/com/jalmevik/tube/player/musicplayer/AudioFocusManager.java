/*
 * Requests and abandons music-stream audio focus through the system AudioManager and turns the
 * focus changes the system reports into calls on an AudioFocusCallback. The same instance is both
 * requester and listener, so abandonFocus releases the focus that requestFocus obtained through
 * this object.
 */
package com.jalmevik.tube.player.musicplayer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener{

	AudioManager audioManager;
    AudioFocusCallback callback;

	public AudioFocusManager(Context context, AudioFocusCallback callback) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
	}

    public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}

	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
        // With a null callback, focus changes are ignored, but requests and abandons still work.
        if (callback == null) {
            return;
        }

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			callback.onFocusGained();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			callback.onFocusLost(false);
			break;
		// A transient loss without ducking is reported just like a permanent loss, so the callback
		// cannot tell them apart.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			callback.onFocusLost(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			callback.onFocusLost(true);
			break;
		}
	
	}
}
