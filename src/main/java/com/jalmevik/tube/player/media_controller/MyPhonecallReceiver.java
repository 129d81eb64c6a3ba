/*
 * Pauses the player when a call starts ringing or an outgoing call begins, remembering whether
 * music was active then. When the call ends or is missed, playback resumes only if music had been
 * active.
 */
package com.jalmevik.tube.player.media_controller;

import android.content.Context;
import android.media.AudioManager;

import java.util.Date;

public class MyPhonecallReceiver extends BasePhonecallReceiver {
    // A receiver is created anew for every broadcast, so whether music played when the call began
    // is kept in a static field.
    private static boolean wasPlaying;

    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        // isMusicActive reports music from any app, not only this player, so wasPlaying can be
        // true even when this player was silent.
        wasPlaying = isMusicPlaying(ctx);
        PlayerCommands.pause(ctx);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        wasPlaying = isMusicPlaying(ctx);
        PlayerCommands.pause(ctx);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        if (wasPlaying)
            PlayerCommands.play(ctx);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        if (wasPlaying)
            PlayerCommands.play(ctx);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        if (wasPlaying)
            PlayerCommands.play(ctx);
    }

    private static boolean isMusicPlaying(Context ctx) {
        return ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }
}
