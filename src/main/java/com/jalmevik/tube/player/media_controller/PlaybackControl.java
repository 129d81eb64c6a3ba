/*
 * Repeat modes and playback states; the player broadcasts their ordinals, so their declaration
 * order matters.
 */
package com.jalmevik.tube.player.media_controller;

public interface PlaybackControl {
    enum RepeatMode {
        NORMAL, REPEAT, SHUFFLE
    }

    enum PlaybackState {
        IDLE,
        PREPARED,
        STARTED,
        PAUSED,
        STOP,
        END,
        ERROR,
        LOADING_MORE,
        PREPARING
    }
}
