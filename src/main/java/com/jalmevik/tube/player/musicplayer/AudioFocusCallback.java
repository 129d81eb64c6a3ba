package com.jalmevik.tube.player.musicplayer;

public interface AudioFocusCallback {
    /**
     * Called when the focus listener reports a focus gain.
     */
    void onFocusGained();

    /**
     *
     * @param canDuck Whether playback may continue at a lowered volume.
     */
    void onFocusLost(boolean canDuck);
}
