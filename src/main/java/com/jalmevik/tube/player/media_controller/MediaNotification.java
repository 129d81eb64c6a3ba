/*
 * Posts and removes one ongoing notification whose custom layout shows the song title, the artwork
 * and previous, play/pause, next and close buttons. A lazily created singleton holds the
 * application context, the system NotificationManager and a fallback artwork bitmap that is
 * decoded once. show() replaces a missing or recycled bitmap with that fallback and rebuilds the
 * whole notification on every call. cancel() removes the notification. show() and cancel() keep
 * the static isShowing flag in step. Each button fires a broadcast limited to this package, using
 * the same action strings that PlayerCommands sends.
 */
package com.jalmevik.tube.player.media_controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;

/**
 * This class builds a Notification with remote views
 * to control the music player.
 */
public class MediaNotification implements PlaybackControl {

    /**
     * Created by the first getInstance call and kept afterwards; the context passed to later calls
     * is ignored.
     */
    private static MediaNotification instance = null;
    /**
     * One fixed id is shared by notify and cancel, so each show replaces the earlier notification
     * instead of adding another.
     */
    private static int NOTIFICATION_ID = 1;
    private Context context;

    private Bitmap defaultBitmap;
    private NotificationManager notificationManager;

    /**
     * Set to true by show and to false by cancel; other classes read it without fetching the
     * instance.
     */
    public static boolean isShowing = false;

    public static MediaNotification getInstance(Context cxt) {
        if (instance == null)
            instance = new MediaNotification(cxt);
        return instance;
    }



    /**
     * Define an instance of NotificationManager
     * and default Bitmap
     *
     * @param cxt context of application
     */
    private MediaNotification(Context cxt) {
        // Holding the application context rather than the caller's keeps the long-lived singleton
        // from keeping an Activity alive.
        context = cxt.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Decoded once and reused as the artwork whenever show gets no usable bitmap.
        defaultBitmap = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.image_loader_default_bg);
    }

    /**
     * Create and show the notification
     *
     * @param songName the name of song
     */
    public void show(String songName, boolean isPlaying, Bitmap artwork) {
        isShowing = true;
        // A recycled bitmap cannot be drawn, so it is treated like null and replaced by the
        // default.
        if (artwork == null || artwork.isRecycled())
            artwork = defaultBitmap;

        buildNotification(songName, isPlaying, artwork);
    }

    /**
     * Build notification with contents
     *
     * @param songName The title of song
     * @param isPlaying control playpause button
     */
    private void buildNotification(String songName, boolean isPlaying, Bitmap artwork) {

        // A new builder and new RemoteViews are made on each call; no notification state is kept
        // between calls.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);

        notifyBuilder.setSmallIcon(R.drawable.app_icon).setContentTitle("Music Controller").setContentText("");

        Intent startMainActivity = new Intent(context, MainActivity.class);
        startMainActivity.setAction(Intent.ACTION_MAIN);
        startMainActivity.addCategory(Intent.CATEGORY_LAUNCHER);

        // With request code 100 and FLAG_UPDATE_CURRENT, repeated calls refresh one PendingIntent
        // for opening MainActivity instead of making new ones.
        PendingIntent activityIntent = PendingIntent.getActivity(context, 100, startMainActivity,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(activityIntent);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_music_controller);

        // create pending intent for controller

        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context,
                2, new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.previous").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        // Each control gets its own request code: 2 previous, 3 next, 4 play/pause and 5 close.
        // setPackage keeps every broadcast within this app's package.
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context,
                3, new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.next").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context,
                5, new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.close.player").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent playPausePendingIntent;

        // Get controller
        rv.setTextViewText(R.id.tvName, songName);

        // The button shows the action a tap will take. While playing it shows the pause icon and
        // sends pause. While paused it shows the play icon and sends play. Both cases use request
        // code 4.
        if (isPlaying) {
            playPausePendingIntent = PendingIntent.getBroadcast(context,
                    4, new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.pause").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setImageViewResource(R.id.btnPlayPause, R.drawable.pb_pause);

        } else {
            playPausePendingIntent = PendingIntent.getBroadcast(context,
                    4, new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.play").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setImageViewResource(R.id.btnPlayPause, R.drawable.pb_play);
        }

        // Add intent to controller
        rv.setOnClickPendingIntent(R.id.btnPrevious, prevPendingIntent);
        rv.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);
        rv.setOnClickPendingIntent(R.id.btnPlayPause, playPausePendingIntent);
        rv.setOnClickPendingIntent(R.id.btnClosePlayer, closePendingIntent);
        if (artwork == null) {
            rv.setImageViewResource(R.id.ivNotifyImage, R.drawable.ic_song);
        } else {
            rv.setImageViewBitmap(R.id.ivNotifyImage, artwork);
        }

        notifyBuilder.setContent(rv);
        Notification notification = notifyBuilder.build();
        // FLAG_ONGOING_EVENT stops the user from swiping the notification away, so cancel is how
        // it goes.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Posting again under the same id updates the visible notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }



    /**
     * Cancel notification
     */
    public void cancel() {

        // Cancels by the fixed id, then clears the flag; this works even when nothing is posted.
        notificationManager.cancel(NOTIFICATION_ID);
        isShowing = false;
    }
}
