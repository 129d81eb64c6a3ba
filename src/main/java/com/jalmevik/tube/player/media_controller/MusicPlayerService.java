/*
 * Runs a background music player that takes every command as a broadcast intent and answers with
 * broadcasts carrying song info, playback state, buffering percent and progress. A new song list
 * or index goes through prepareMediaPlayer, which builds a fresh MediaPlayer and prepares it
 * asynchronously; onPrepared then starts playback unless the user paused, and onCompletion or
 * onError hands over to handleCompletion, which picks the next song by repeat mode. The fields
 * playState, paused, songPosition and mediaPlayer are shared by the receiver, the player callbacks
 * and the one-second progress chain. Audio focus, lock-screen controls, the notification and
 * artwork loaded on a worker thread are updated along the same path.
 */
package com.jalmevik.tube.player.media_controller;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.norledor.base.utils.Logger;
import com.norledor.base.utils.PermissionUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalmevik.tube.player.api.AppClientManager;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.norledor.base.utils.NetworkUtils;
import com.jalmevik.tube.player.helper.SongActions;
import com.jalmevik.tube.player.musicplayer.AudioFocusCallback;
import com.jalmevik.tube.player.musicplayer.AudioFocusManager;
import com.jalmevik.tube.player.musicplayer.MediaButtonHelper;
import com.jalmevik.tube.player.musicplayer.MusicIntentReceiver;
import com.jalmevik.tube.player.musicplayer.RemoteControlClientCompat;
import com.jalmevik.tube.player.musicplayer.RemoteControlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayerService extends Service implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        PlaybackControl, AudioFocusCallback {
    /**
     * Null when no song is loaded or after a release; each prepareMediaPlayer call replaces it
     * with a new instance.
     */
    private MediaPlayer mediaPlayer;
    /**
     * What the user last asked for. onPrepared reads it to decide whether to start, so a pause
     * that arrives while a song is still preparing still holds once it is ready.
     */
    private boolean paused = false;
    /**
     * Set only when a focus loss without ducking really paused playback. onFocusGained resumes
     * only in that case, and startPlayback clears it.
     */
    private boolean pausedByFocusLoss = false;
    private List<Song> songs = new ArrayList<>();
    /**
     * Index into songs. It is not checked when assigned; isValidPosition guards each use.
     */
    private int songPosition = 0;
    /**
     * Sent to listeners as an ordinal, so its value means nothing without the PlaybackState
     * declaration order.
     */
    private PlaybackState playState = PlaybackState.IDLE;

    private RepeatMode repeatMode = RepeatMode.NORMAL;

    AudioManager audioManager;
    ComponentName mediaButtonComponent;
    RemoteControlClientCompat remoteControl;
    /**
     * Stays null below Froyo, where onCreate treats focus as always held and the request and
     * release calls do nothing.
     */
    AudioFocusManager audioFocusHelper = null;

    AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;

    /**
     * Dispatches every registered command action to the player methods below and runs on the
     * thread that delivers the service's broadcasts.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Lets the Parcelable Song extras be unpacked with the app's own class loader, which
            // the set.songs branch needs.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            if ("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs".equals(action)) {
                songs = intent.getParcelableArrayListExtra("songsList");
                songPosition = intent.getIntExtra("songPosition", 0);
                Logger.info("Set songs: " + songs.size() + ", position: " + songPosition);
                prepareMediaPlayer();
                broadcastSongInfo();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.next".equals(action)) {
                playNext();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.previous".equals(action)) {
                playPrevious();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.pause".equals(action)) {
                pausePlayback();
                // Set even when pausePlayback did nothing (for example while PREPARING), so that
                // onPrepared will not auto-start the song.
                paused = true;
                updateNotification(false, (artworkTask != null) ? artworkTask.getArtwork() : null);
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.play".equals(action)) {
                startPlayback();
                // Cleared even when startPlayback fails because the player is not ready yet, so
                // onPrepared starts the song once preparation ends.
                paused = false;
                updateNotification(true, (artworkTask != null) ? artworkTask.getArtwork() : null);
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.seekto".equals(action)) {
                // The -1 default marks a missing extra; it and any other negative value are
                // ignored.
                int seekTo = intent.getIntExtra("seekTo", -1);
                if (seekTo >= 0) {
                    seekTo(seekTo);
                }
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.play.at.position".equals(action)) {
                // The index is not checked here. An invalid one reaches onError through
                // prepareMediaPlayer; with network in NORMAL mode that calls playNext, which shows
                // the no-next-song toast.
                songPosition = intent.getIntExtra("songPosition", 0);
                prepareMediaPlayer();
                broadcastSongInfo();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.repeat.mode".equals(action)) {
                // Looping is done by MediaPlayer itself, so in this mode the song restarts without
                // onCompletion being called.
                repeatMode = RepeatMode.REPEAT;
                Logger.info("Repeat Mode");
                updateLooping();
                broadcastState();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.shuffle.mode".equals(action)) {
                repeatMode = RepeatMode.SHUFFLE;
                Logger.info("Shuffle mode Mode");

                updateLooping();
                broadcastState();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.normal.mode".equals(action)) {
                repeatMode = RepeatMode.NORMAL;
                Logger.info("Normal Mode");
                updateLooping();
                broadcastState();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.get.song.information".equals(action)) {
                broadcastSongInfo();
            } else if ("com.jalmevik.tube.mp3.playeraction.service.controller.stop".equals(action)) {
                Logger.info("Stop Service Action");

                // The flag is also read by any pending progress callback, which then repeats the
                // release and stop.
                stopRequested = true;
                releaseMediaPlayer();
                stopSelf();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.close.player".equals(action) || "com.jalmevik.tube.mp3.playeraction.schedule.controller.stop".equals(action)) {
                // Closing resets the queue and the screen and lock-screen controls but keeps the
                // service and its receiver alive for later commands.
                songPosition = progressPosition = 0;
                songs.clear();
                stopProgressTracking();
                releaseMediaPlayer();
                MediaNotification.getInstance(getApplicationContext()).cancel();
                releaseLockScreenControls();

                if (artworkTask != null) {
                    artworkTask.cancel(true);
                }

                if ("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop".equals(action)) {
                    Logger.error("Change schedule state: false");

                    AppPreferences.getInstance(getApplicationContext()).setScheduleState(false);
                }
            } else if ("com.jalmevik.tube.mp3.playeraction.media.get.state".equals(action)) {
                broadcastState();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.play.or.pause".equals(action)) {
                // Only PAUSED and PREPARED start. Any other state, PREPARING and ERROR included,
                // takes the pause branch, where pausePlayback changes nothing unless the state is
                // STARTED or LOADING_MORE, but paused is still set.
                if (playState == PlaybackState.PAUSED || playState == PlaybackState.PREPARED) {
                    startPlayback();
                    updateNotification(true, (artworkTask != null) ? artworkTask.getArtwork() : null);
                    paused = false;
                } else {
                    pausePlayback();
                    updateNotification(false, (artworkTask != null) ? artworkTask.getArtwork() : null);
                    paused = true;
                }
            }
        }
    };
    private boolean stopRequested = false;
    /**
     * Artwork loader for the current song. prepareMediaPlayer cancels and replaces it, and while
     * it is loading getArtwork returns null.
     */
    private ArtworkTask artworkTask = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Obtains the MediaNotification singleton on a new thread, so whatever its getInstance sets up
     * is done away from the thread that creates the service.
     */
    private void initCacheAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaNotification.getInstance(getApplicationContext());
            }
        }).start();
    }

    /**
     * Drops audio focus and unregisters the remote control client. The null check lets this run
     * twice, as onDestroy does with releaseAudioFocus.
     */
    private void releaseLockScreenControls() {
        releaseAudioFocus();

        if (remoteControl != null) {
            RemoteControlHelper.unregisterClient(audioManager, remoteControl);
            remoteControl = null;
        }
    }

    /**
     * The media button receiver is registered on every call, but the remote control client is
     * created and registered only once and then kept. Metadata is pushed only for a valid
     * position. This runs from prepareMediaPlayer and again when artwork arrives through
     * messageHandler.
     */
    private void updateLockScreenControls() {
        Logger.error("updateLockScreenMusicController");

        MediaButtonHelper.registerMediaButton(audioManager, mediaButtonComponent);

        if (remoteControl == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonComponent);

            // Media button presses go as broadcasts to MusicIntentReceiver through this
            // PendingIntent.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

            remoteControl = new RemoteControlClientCompat(mediaPendingIntent);

            RemoteControlHelper.registerClient(audioManager, remoteControl);
        }

        remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        remoteControl.setTransportControls(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        if (songs != null && songs.size() > songPosition) {
            Song currentSong = songs.get(songPosition);

            remoteControl.editMetadata(true)
                    .putValue(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())
                    .putValue(MediaMetadataRetriever.METADATA_KEY_DURATION, currentSong.getDuration().intValue())
                    .putValue(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, (artworkTask != null) ? artworkTask.getArtwork() : null)
                    .apply();
        }
    }

    /**
     * Registers the command receiver first, so commands are accepted as soon as the service
     * exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerActions();
        initCacheAsync();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonComponent = new ComponentName(this, MusicIntentReceiver.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusManager(getApplicationContext(), this);
        } else {
            audioFocus = AudioFocusState.Focused;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(actionReceiver);
        stopProgressTracking();
        releaseMediaPlayer();
        MediaNotification.getInstance(this).cancel();
        releaseLockScreenControls();
        releaseAudioFocus();
    }

    /**
     * The receiver is the only way in: onBind returns null and onStartCommand ignores its intent.
     */
    private void registerActions() {
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.get.songs");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.next");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.pause");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.play");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.previous");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.repeat.mode");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.shuffle.mode");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.normal.mode");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.seekto");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.play.at.position");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.close.player");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.get.state");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.play.or.pause");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.media.get.song.information");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.service.controller.stop");
        itFilter.addAction("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop");

        // Only senders that hold this package-specific permission get their broadcasts delivered
        // here.
        registerReceiver(actionReceiver, itFilter, getPackageName() + ".permission.PLAYER_CONTROL", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the incoming intent is not
        // read.
        return START_STICKY;
    }

    /**
     * Each new MediaPlayer starts without looping, so prepareMediaPlayer calls this for every
     * player it builds; a later mode change reapplies it.
     */
    private void updateLooping() {
        if (playState != PlaybackState.ERROR && mediaPlayer != null) {
            if (repeatMode == RepeatMode.REPEAT) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
            }
        }
    }

    /**
     * Loads the song at songPosition. The old player is paused and released here on the calling
     * thread, unlike releaseMediaPlayer. An invalid index is handled as a player error. Artwork
     * loading starts again, a local file is used when it exists and storage can be read, otherwise
     * the song is streamed, and prepareAsync returns at once so that onPrepared continues the
     * work.
     */
    private void prepareMediaPlayer() {
        playState = PlaybackState.IDLE;

        if (mediaPlayer != null) {
            pausePlayback();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (!isValidPosition(songPosition)) {
            // mediaPlayer is already null here, so onError gets a null player and the what/extra
            // codes 0.
            onError(mediaPlayer, 0, 0);
            return;
        }

        Logger.info("prepareMediaPlayer");

        try {
            requestAudioFocus();
            updateNotification(true, (artworkTask != null) ? artworkTask.getArtwork() : null);

            // Cancelling makes a late result from the previous song's load get thrown away instead
            // of reaching the notification.
            if (artworkTask != null) {
                artworkTask.cancel(true);
                artworkTask = null;
            }

            artworkTask = new ArtworkTask(songs.get(songPosition));
            new Thread(artworkTask).start();

            Song song = songs.get(songPosition);
            this.mediaPlayer = new MediaPlayer();

            // Keeps the CPU awake while the player is playing, so playback goes on with the screen
            // off.
            this.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            updateLooping();

            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);

            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Uses the song's own local path when set, otherwise the path SongActions computes for
            // it.
            String localPath = TextUtils.isEmpty(song.getLocalPath()) ? SongActions.getSongFilePath(song, this) : song.getLocalPath();
            File localFile = new File(localPath);

            // A downloaded file is played only if it exists and read-storage permission is
            // granted; otherwise the song streams, even when a file is there.
            if (localFile.exists() && PermissionUtils.hasPermissions(getApplicationContext(), PermissionUtils.READ_STORAGE_PERMISSION)) {
                Logger.debug("prepareMediaPlayer: file existed");
                this.mediaPlayer.setDataSource(this, Uri.fromFile(localFile));
                playState = PlaybackState.PREPARING;
            } else {
                String url = song.getStreamingUrl();

                Logger.info("Valid url: " + url);
                this.mediaPlayer.setDataSource(url);
                playState = PlaybackState.PREPARING;
            }

            updateLockScreenControls();
            this.mediaPlayer.prepareAsync();

            // Tells the UI that loading began; the matching ready broadcast comes from onPrepared.
            sendBroadcast(new Intent("com.jalmevik.tube.mp3.playeraction.media.waiting.for.loading"));
        } catch (Exception ex) {
            ex.printStackTrace();
            playState = PlaybackState.ERROR;
            showToast("Can't play this song.");
        }
    }

    private void seekTo(int seekTo) {
        if (mediaPlayer != null) {
            // Progress updates stop while seeking so no position from before the seek is
            // broadcast; onSeekComplete starts them again.
            if (playState == PlaybackState.PREPARED || playState == PlaybackState.PAUSED || playState == PlaybackState.STARTED) {
                stopProgressTracking();
                mediaPlayer.seekTo(seekTo);
            }
        }
    }

    public boolean isPlayable() {
        return playState == PlaybackState.PAUSED || playState == PlaybackState.PREPARED || playState == PlaybackState.STARTED || playState == PlaybackState.LOADING_MORE;
    }


    /**
     * Marks the lock screen as playing and asks for focus before checking whether the player can
     * start. Returns true only when the state was playable, after which the state is STARTED,
     * listeners are told and the progress chain runs.
     */
    private boolean startPlayback() {
        if (remoteControl != null) {
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

        requestAudioFocus();

        boolean success = false;
        if (mediaPlayer != null && isPlayable()) {
            pausedByFocusLoss = false;

            // call start() only when the player is not already playing
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                Logger.info("Start playing Video");
            }

            playState = PlaybackState.STARTED;
            success = true;
            broadcastState();

            // start progress updates if they are not running yet
            startProgressTracking();
        }
        return success;
    }

    /**
     * Always stops progress updates and shows paused on the lock screen. The state changes only
     * from STARTED or LOADING_MORE, and the return value says whether it did; callers such as
     * onFocusLost use that result.
     */
    private boolean pausePlayback() {
        stopProgressTracking();

        if (remoteControl != null) {
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        boolean success = false;
        if ((playState == PlaybackState.STARTED || playState == PlaybackState.LOADING_MORE) && mediaPlayer != null) {
            playState = PlaybackState.PAUSED;
            success = true;
            broadcastState();

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            Logger.info("pausePlayingVideo");
        }
        return success;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // Pausing first stops the progress chain and tells listeners the state is PAUSED.
            pausePlayback();

            final MediaPlayer playerToRelease = mediaPlayer;
            // The field is cleared before release so later calls see no player; the release itself
            // runs on its own thread.
            mediaPlayer = null;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    playerToRelease.release();
                }
            }).start();

            Logger.info("releaseMediaPlayer");
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Restarts the updates stopped by seekTo; the guard in startProgressTracking prevents a
        // second chain.
        startProgressTracking();
    }

    /**
     * Puts the player in ERROR and, when the network is up, moves on as if the song had ended; in
     * REPEAT mode that means playback just stops. Returning true marks the error as handled, so
     * MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playState = PlaybackState.ERROR;

        stopProgressTracking();

        if (NetworkUtils.isNetworkAvailable(this)) {
            handleCompletion();
        } else {
            showToast("Network is not available");
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        playState = PlaybackState.PREPARED;
        sendBroadcast(new Intent("com.jalmevik.tube.mp3.playeraction.media.ready"));

        // Autoplay unless a pause was requested; the PREPARED state still lets play or
        // play.or.pause start it later.
        if (!paused) {
            startPlayback();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
        // Only values from 1 to 100 are forwarded; 0 and anything out of range are dropped.
        if (percent > 0 && percent <= 100) {
            Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.media.buffering.updated");
            intent.putExtra("percentUpdated", percent);

            sendBroadcast(intent);
        }
    }

    /**
     * Chooses what follows the current song: a random other index in SHUFFLE, nothing in REPEAT,
     * and the next index in NORMAL, which at the end of the list only shows a toast.
     */
    private void handleCompletion() {
        switch (repeatMode) {
            case SHUFFLE:
                if (songs != null && songs.size() > 0) {
                    int nextSongIndex = pickRandomIndex(songs.size());
                    playSongAt(nextSongIndex);
                }
                break;

            case REPEAT:
                break;

            case NORMAL:
                playNext();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.debug("onCompletion");
        // Stops the progress chain and sets the state to PAUSED before the next song is chosen.
        pausePlayback();
        handleCompletion();
    }

    private boolean isValidPosition(int position) {
        // True only for 0 <= position < size of a non-null, non-empty list; with 3 songs, 3 and -1
        // both fail.
        return songs != null && songs.size() != 0 && position < songs.size() && position >= 0;
    }

    private void updateNotification(boolean isPlaying, Bitmap artwork) {
        // After close.player has emptied the list this does nothing, so no stale notification
        // comes back.
        if (isValidPosition(songPosition)) {
            MediaNotification.getInstance(getApplicationContext()).show(songs.get(songPosition).getTitle(), isPlaying, artwork);
        }
    }

    /**
     * The argument is a list index. It is checked before songPosition changes, so a failed next or
     * previous keeps the current song.
     */
    private boolean playSongAt(int seekTo) {
        if (!isValidPosition(seekTo)) {
            return false;
        }

        songPosition = seekTo;
        stopProgressTracking();

        broadcastSongInfo();

        prepareMediaPlayer();

        return true;
    }

    private void broadcastSongInfo() {
        if (isValidPosition(songPosition)) {
            Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.media.song.information");
            intent.putExtra("song", songs.get(songPosition));
            // Modes are sent as ordinals, so the receiving side must use the same RepeatMode
            // order.
            intent.putExtra("mediaMode", repeatMode.ordinal());
            intent.putExtra("songPosition", songPosition);

            sendBroadcast(intent);
        }
    }

    private void broadcastState() {
        Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.media.controller.ui.reloaded");

        intent.putExtra("mediaState", playState.ordinal());
        intent.putExtra("mediaMode", repeatMode.ordinal());
        sendBroadcast(intent);
    }

    private void broadcastProgress() {
        // Position in milliseconds; it is also kept in progressPosition, which close.player
        // resets.
        progressPosition = mediaPlayer.getCurrentPosition();

        Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.media.progress.updated");
        intent.putExtra("progressUpdated", progressPosition);
        sendBroadcast(intent);
    }


    /**
     * Created with the field initializer on the thread that builds the service, so its runnables
     * and the state they read run on that thread.
     */
    private Handler progressHandler = new Handler();
    private boolean progressTracking = false;
    private int progressPosition = 0;

    /**
     * Each run schedules the next one a second later before broadcasting, so the chain goes on
     * only while the state is STARTED and tracking is on; any other state ends it. A pending stop
     * request is carried out here instead.
     */
    private void scheduleProgressUpdate() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopRequested) {
                    releaseMediaPlayer();
                    stopSelf();
                } else if (playState == PlaybackState.STARTED && progressTracking) {
                    scheduleProgressUpdate();
                    broadcastProgress();
                }
            }
        }, 1000);
    }

    private void startProgressTracking() {
        // Without this guard a second call would start another chain and progress would be sent
        // twice per second.
        if (!progressTracking) {
            progressTracking = true;
            scheduleProgressUpdate();
        }
    }

    private void stopProgressTracking() {
        // A null token removes every pending runnable and message on this handler, which ends the
        // chain.
        progressHandler.removeCallbacksAndMessages(null);
        progressTracking = false;
    }

    private void playNext() {
        // Called before the bounds check, so it runs even when there is no next song.
        AppClientManager.getInstance().restoreClientFromCache();

        if (songs != null && songs.size() > 0) {
            // With 3 songs at index 2, index 3 fails playSongAt and only the toast shows.
            int nextSongIdx = songPosition + 1;
            if (!playSongAt(nextSongIdx)) {
                showToast("There's no next song.");
            }
        }
    }

    private void playPrevious() {
        if (songs != null && songs.size() > 0) {
            // At index 0 this gives -1, which playSongAt rejects.
            int previousSongIdx = songPosition - 1;
            if (!playSongAt(previousSongIdx)) {
                showToast("There's no previous song.");
            }
        }
    }

    /**
     * Draws again until the index differs from the current one, so a song never follows itself.
     * With 4 songs at index 2 only 0, 1 or 3 come back; with one song it returns 0 without
     * drawing.
     */
    private int pickRandomIndex(int maxSize) {
        int resultIndex = 0;

        if (maxSize > 1) {
            do {
                resultIndex = new Random().nextInt(maxSize);
            } while (resultIndex == songPosition);
        }

        return resultIndex;
    }

    /**
     * Carries work from other threads to the handler's thread: what 0 shows a toast with the text
     * in obj, and what 1 is artwork from ArtworkTask that refreshes the notification and lock
     * screen.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }

                case 1:
                    // Any state other than PAUSED counts as playing here, PREPARING included.
                    updateNotification(!(playState == PlaybackState.PAUSED), (Bitmap) msg.obj);
                    updateLockScreenControls();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Going through the handler lets callers on any thread show a toast.
     */
    private void showToast(String message) {
        Message msg = new Message();
        msg.obj = message;
        msg.what = 0;
        this.messageHandler.sendMessage(msg);
    }

    void releaseAudioFocus() {
        // The state changes only if the helper reports that focus was really given up.
        if (audioFocus == AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocusState.NoFocusNoDuck;
        }
    }

    void requestAudioFocus() {
        // Asks only when focus is not held; below Froyo the helper is null and nothing happens.
        if (audioFocus != AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            audioFocus = AudioFocusState.Focused;
        }
    }

    @Override
    public void onFocusGained() {
        Toast.makeText(getApplicationContext(), "gained audio focus.", Toast.LENGTH_SHORT).show();

        audioFocus = AudioFocusState.Focused;

        // Restores full volume after a duck from onFocusLost.
        if (playState != PlaybackState.ERROR && mediaPlayer != null) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }

        // Playback that the loss paused goes on.
        if (pausedByFocusLoss && startPlayback()) {
            paused = false;
            updateNotification(true, (artworkTask != null) ? artworkTask.getArtwork() : null);
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        Toast.makeText(getApplicationContext(), "lost audio focus." + (canDuck ? "can duck" : "no duck"), Toast.LENGTH_SHORT).show();

        // A duckable loss keeps playing at a tenth of the volume. Any other loss pauses and
        // remembers that the loss did it, so onFocusGained can resume.
        audioFocus = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;

        if (canDuck) {
            if (playState != PlaybackState.ERROR && mediaPlayer != null) {
                mediaPlayer.setVolume(0.1f, 0.1f);
            }
        } else if (pausePlayback()) {
            pausedByFocusLoss = true;
            paused = true;
            updateNotification(false, (artworkTask != null) ? artworkTask.getArtwork() : null);
        }
    }

    enum AudioFocusState {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        Focused           // we have full audio focus
    }

    /**
     * Loads the song's artwork on its own thread with a blocking image loader call. The bitmap is
     * posted to messageHandler only if the task was not cancelled and the notification is showing;
     * otherwise it stays here for getArtwork.
     */
    private class ArtworkTask implements Runnable {
        private volatile boolean canceled = false;
        private Bitmap artwork = null;
        private Song song;

        public ArtworkTask(Song song) {
            this.song = song;
        }

        @Override
        public void run() {
            Logger.info("Run called");

            try {
                String url = song.getArtwork_url();
                ImageLoader loader = ImageLoader.getInstance();

                artwork = loader.loadImageSync(url);

                // The flag is checked only after the load returns; a cancel does not stop the
                // download itself, it only throws the result away.
                if (canceled) {
                    Logger.info("Thread canceled");
                    artwork = null;
                    song = null;
                    return;
                }

                if (MediaNotification.isShowing) {
                    Logger.info("Bitmap is null? " + (artwork == null));
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = artwork;
                    messageHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Drops the song and any bitmap already loaded, so getArtwork returns null from here on.
         */
        public void cancel(boolean canceled) {
            this.canceled = canceled;
            this.artwork = null;
            this.song = null;
        }


        public Bitmap getArtwork() {
            return artwork;
        }
    }
}
