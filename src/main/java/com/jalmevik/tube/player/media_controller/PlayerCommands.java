/*
 * Static helpers that turn player requests into broadcasts limited to this app's package. Each
 * command has its own action string, and any arguments ride along as extras: the song list with a
 * position, a position alone, or a seek time. None of them waits for a result; the work is done by
 * whatever receiver registered for the action. The last two also start or stop MusicPlayerService
 * directly.
 */
package com.jalmevik.tube.player.media_controller;

import android.content.Context;
import android.content.Intent;

import com.norledor.base.utils.Logger;
import com.jalmevik.tube.player.entity.Song;

import java.util.ArrayList;

public class PlayerCommands implements PlaybackControl {

    /**
     * The list is sent as a parcelable array list extra under "songsList", so Song must be
     * Parcelable; songPosition travels under its own key.
     */
    public static void setSongs(Context cxt, ArrayList<Song> songs, int songPosition) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs");
        intentSend.setPackage(cxt.getPackageName());
        intentSend.putParcelableArrayListExtra("songsList", songs);
        intentSend.putExtra("songPosition", songPosition);
        cxt.sendBroadcast(intentSend);
    }

    public static void next(Context cxt) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.next");
        intentSend.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intentSend);

    }

    public static void previous(Context cxt) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.previous");
        intentSend.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intentSend);

    }

    public static void pause(Context cxt) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.pause");
        intentSend.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intentSend);
    }

    public static void play(Context cxt) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.play");
        intentSend.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intentSend);
    }

    /**
     * Sends a single action that says nothing of the current state, unlike play and pause, which
     * each name the target state.
     */
    public static void playOrPause(Context cxt) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.play.or.pause");
        intentSend.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intentSend);
    }

    public static void playAtPosition(Context cxt, int songPosition) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.play.at.position");
        intentSend.setPackage(cxt.getPackageName());
        intentSend.putExtra("songPosition", songPosition);
        cxt.sendBroadcast(intentSend);
    }

    /**
     * The value goes under the "seekTo" key; the controller fragment passes its seek bar progress,
     * whose maximum it sets to the song duration.
     */
    public static void seekTo(Context cxt, int seekTime) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.seekto");
        intentSend.setPackage(cxt.getPackageName());
        intentSend.putExtra("seekTo", seekTime);
        cxt.sendBroadcast(intentSend);
    }

    /**
     * Each mode maps to its own action with no extras; any mode other than REPEAT or SHUFFLE,
     * including NORMAL, sends the normal-mode action.
     */
    public static void setMode(Context cxt, RepeatMode mode) {
        String action;
        switch (mode) {
            case REPEAT:
                action = "com.jalmevik.tube.mp3.playeraction.media.controller.repeat.mode";
                break;
            case SHUFFLE:
                action = "com.jalmevik.tube.mp3.playeraction.media.controller.shuffle.mode";
                break;
            default:
                action = "com.jalmevik.tube.mp3.playeraction.media.controller.normal.mode";
                break;
        }
        Intent intentSend = new Intent(action);
        intentSend.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intentSend);
    }

    public static void closePlayer(Context cxt) {
        Logger.info("close music player");
        Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.close.player");
        intent.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intent);
    }

    /**
     * Broadcasts the stop action, then stops MusicPlayerService directly. sendBroadcast returns
     * before receivers run, so the service may already be stopping when they get the broadcast.
     */
    public static void stopService(Context cxt) {
        Logger.info("Send stop Service");
        Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.service.controller.stop");
        intent.setPackage(cxt.getPackageName());
        cxt.sendBroadcast(intent);
        cxt.stopService(new Intent(cxt, MusicPlayerService.class));
    }
    /**
     * startService on a service that is already running starts no second instance; it only
     * delivers another start request.
     */
    public static void startService(Context cxt){
        Intent intent = new Intent(cxt, MusicPlayerService.class);
        cxt.startService(intent);
    }
}
