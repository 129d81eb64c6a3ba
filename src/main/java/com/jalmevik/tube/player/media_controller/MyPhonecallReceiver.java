package com.jalmevik.tube.player.media_controller;

import android.content.Context;

import java.util.Date;

public class MyPhonecallReceiver extends BasePhonecallReceiver {
    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        PlayerCommands.pause(ctx);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        PlayerCommands.pause(ctx);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        PlayerCommands.play(ctx);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        PlayerCommands.play(ctx);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        PlayerCommands.play(ctx);
    }
}
