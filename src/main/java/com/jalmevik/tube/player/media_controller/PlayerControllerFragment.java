/*
 * Shows playback controls and a seek bar for a player driven by broadcasts. While the fragment is
 * resumed, it registers a receiver for song information, progress, buffering, ready, loading,
 * reload, close and new-list actions. After registering, it asks for the current state and song
 * information so the UI can catch up. Button taps send commands through PlayerCommands and change
 * the local play state or mode at once, without waiting for a reply. A PlayerPosition picks which
 * parts of the layout are visible. The isSeeking flag stops progress broadcasts from moving the
 * bar while the user drags it.
 */
package com.jalmevik.tube.player.media_controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.SongActions;

public class PlayerControllerFragment extends BaseFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaybackControl {

    private View controlView, timeView;
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar progressBar;
    private ImageView playPauseImage, shuffleImage, repeatImage;
    private View closeButton;
    private Song currentSong;
    /**
     * Local copy of the play mode. Song-information and reload broadcasts overwrite it, and the
     * shuffle and repeat buttons toggle it.
     */
    private RepeatMode playMode = RepeatMode.NORMAL;
    /**
     * Starts as PAUSED, so the first layout shows the play icon until a reload broadcast reports
     * the real state.
     */
    private PlaybackState playState = PlaybackState.PAUSED;
    /**
     * Stays BOTTOM when the fragment is made without newInstance.
     */
    private PlayerPosition position = PlayerPosition.BOTTOM;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Gives the extras a class loader that can find Song, so getParcelableExtra can
            // unmarshal it.
            intent.setExtrasClassLoader(this.getClass().getClassLoader());
            if ("com.jalmevik.tube.mp3.playeraction.media.song.information".equals(action)) {
                // load song information
                currentSong = intent.getParcelableExtra("song");
                // mediaMode is read as a RepeatMode ordinal, with 0 when the extra is absent, so
                // the sender must use the same enum order.
                playMode = RepeatMode.values()[intent.getIntExtra(
                        "mediaMode", 0)];
                updateSongInfo();
            } else if ("com.jalmevik.tube.mp3.playeraction.media.buffering.updated".equals(action)) {
                if (currentSong != null) {
                    int percentBuffering = intent
                            .getIntExtra("percentUpdated", 0);
                    // Converts a buffering percentage to the bar's scale, whose maximum is the
                    // song duration. For example, 40 percent of a duration of 200000 gives 40 *
                    // 200000 / 100 = 80000. Multiplying first means the integer division truncates
                    // only once.
                    int bufferingMS = percentBuffering
                            * currentSong.getDuration() / 100;
                    progressBar.setSecondaryProgress(bufferingMS);
                }
            } else if ("com.jalmevik.tube.mp3.playeraction.media.progress.updated".equals(action)) {
                // Progress is ignored until song information has arrived, because only that sets
                // the bar's maximum.
                if (currentSong != null) {
                    int progressMS = intent
                            .getIntExtra("progressUpdated", 0);
                    // Incoming progress would fight the thumb during a drag, so the bar and the
                    // time text stay put until onStopTrackingTouch clears the flag.
                    if (!isSeeking) {
                        progressBar.setProgress(progressMS);
                        currentTimeView.setText(SongActions
                                .formatDuration(progressMS));
                    }
                }
            } else if ("com.jalmevik.tube.mp3.playeraction.media.ready".equals(action)) {
                // Seeking is enabled only between a ready broadcast and a waiting-for-loading
                // broadcast; initViews starts the bar disabled.
                progressBar.setEnabled(true);
            } else if ("com.jalmevik.tube.mp3.playeraction.media.waiting.for.loading".equals(action)) {
                progressBar.setEnabled(false);
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.ui.reloaded".equals(action)) {
                // update information
                playState = PlaybackState.values()[intent.getIntExtra(
                        "mediaState", 0)];
                Logger.info("Reload controller: " + playState.name());
                // State and mode both arrive as ordinals that default to 0; redrawing both icons
                // brings the controls back in line with the player.
                playMode = RepeatMode.values()[intent.getIntExtra(
                        "mediaMode", 0)];
                updatePlayIcon();
                updateModeIcons();

            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.close.player".equals(action)) {
                // Returns to a paused state with no song. Because currentSong is null, later
                // progress and buffering broadcasts do nothing until new song information arrives.
                playState = PlaybackState.PAUSED;
                updatePlayIcon();
                currentSong = null;
                progressBar.setProgress(0);
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs".equals(action)) {
                // A new song list clears the buffered part still showing from the previous song.
                progressBar.setSecondaryProgress(0);
            }
        }
    };



    @Override
    protected void bindData(View view) {

    }

    @Override
    protected void initViews(final View rootView) {

        // find view
        controlView = rootView.findViewById(R.id.viewPlayController);
        timeView = rootView.findViewById(R.id.viewTimeController);

        titleView = rootView.findViewById(R.id.tvName);
        currentTimeView = rootView.findViewById(R.id.tvCurrentTime);
        totalTimeView = rootView.findViewById(R.id.tvTotalTime);
        progressBar = rootView.findViewById(R.id.sbProgress);
        playPauseImage = rootView.findViewById(R.id.btnPlayPauseImg);
        shuffleImage = rootView.findViewById(R.id.btnShuffleImg);
        repeatImage = rootView.findViewById(R.id.btnRepeatImg);
        closeButton = rootView.findViewById(R.id.btnClosePlayer);

        // set listener
        progressBar.setEnabled(false);
        closeButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        rootView.findViewById(R.id.btnShuffle).setOnClickListener(this);
        rootView.findViewById(R.id.btnRepeat).setOnClickListener(this);
        rootView.findViewById(R.id.btnNext).setOnClickListener(this);
        rootView.findViewById(R.id.btnPrevious).setOnClickListener(this);
        rootView.findViewById(R.id.btnPlayPause).setOnClickListener(this);

        // The PAUSED icon and the position chosen in newInstance can only be applied now, once the
        // views exist.
        updatePlayIcon();
        applyVisibility();

    }

    /**
     * @param position position of controller
     * @return {@code PlayerControllerFragment} instance
     */
    public static PlayerControllerFragment newInstance(PlayerPosition position) {
        // The position is set before the views exist, so applyVisibility does nothing here and
        // initViews applies it later.
        PlayerControllerFragment playerController = new PlayerControllerFragment();
        playerController.setController(position);
        return playerController;
    }

    /**
     * Can also be called after the view is created; the visibility then changes at once.
     */
    public void setController(PlayerPosition position) {
        this.position = position;
        applyVisibility();
    }

    private void applyVisibility() {

        // titleView is null until initViews runs, so calls made before the view exists do nothing.
        if (titleView != null) {
            // show all
            titleView.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            // Everything is shown first, so each case only hides what it must. TOP hides close and
            // the controls with INVISIBLE, which keeps their space. BOTTOM removes title, time and
            // close with GONE, which frees their space. NORMAL shows everything.
            switch (position) {
                case TOP:
                    closeButton.setVisibility(View.INVISIBLE);
                    controlView.setVisibility(View.INVISIBLE);
                    break;
                case BOTTOM:
                    timeView.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the close button and the control row fade; title and time keep full opacity. The views
     * are used without a null check, so this needs initViews to have run.
     */
    public void setControlsAlpha(float alpha) {
        closeButton.setAlpha(alpha);
        controlView.setAlpha(alpha);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests go out after registering, so any reply broadcast reaches a registered
        // receiver; broadcasts sent while paused are missed.
        registerReceiver();

        activity.sendBroadcast(new Intent("com.jalmevik.tube.mp3.playeraction.media.get.state")
                .setPackage(activity.getPackageName()));
        activity.sendBroadcast(new Intent("com.jalmevik.tube.mp3.playeraction.media.get.song.information")
                .setPackage(activity.getPackageName()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so each resume registers once and each pause
        // unregisters once.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Every action that onReceive handles must be added here; an action missing from the filter is
     * never delivered.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.song.information");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.buffering.updated");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.progress.updated");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.ready");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.ui.reloaded");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.waiting.for.loading");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.close.player");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Does nothing until a song has arrived. For a new song it sets the bar maximum to the
     * duration, so progress and buffering share one scale, and it resets the progress to 0 and the
     * time label to 00:00.
     */
    private void updateSongInfo() {
        if (currentSong != null) {

            titleView.setText(currentSong.getTitle());
            totalTimeView.setText(""
                    + SongActions.formatDuration(currentSong
                    .getDuration()));

            progressBar.setMax( currentSong.getDuration());
            progressBar.setProgress(0);

            currentTimeView.setText("00:00");
            updateModeIcons();
        }
    }

    /**
     * At most one of the two buttons shows its active drawable, because there is only one playMode
     * value.
     */
    private void updateModeIcons() {

        switch (playMode) {
            case NORMAL:
                repeatImage.setImageResource(R.drawable.ic_media_repeat_song);
                shuffleImage.setImageResource(R.drawable.ic_media_shuffle_song);
                break;
            case REPEAT:
                repeatImage.setImageResource(R.drawable.ic_media_repeated_song);
                shuffleImage.setImageResource(R.drawable.ic_media_shuffle_song);
                break;
            case SHUFFLE:
                repeatImage.setImageResource(R.drawable.ic_media_repeat_song);
                shuffleImage.setImageResource(R.drawable.ic_media_shuffled_song);
                break;
            default:

                break;
        }

    }

    /**
     * Any state other than PAUSED shows the pause icon, so the icon shows what a tap will do.
     */
    private void updatePlayIcon() {

        switch (playState) {
            case PAUSED:
                playPauseImage.setImageResource(R.drawable.ic_play_arrow_black_36dp);
                break;
            default:
                playPauseImage.setImageResource(R.drawable.ic_pause_black_36dp);
                break;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_media_player_controller;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClosePlayer:

                // close player
                PlayerCommands.closePlayer(activity);
                break;

            case R.id.btnShuffle:

                // handle mode shuffle
                playMode = (playMode == RepeatMode.SHUFFLE) ? RepeatMode.NORMAL : RepeatMode.SHUFFLE;
                // Shuffle toggles between SHUFFLE and NORMAL, so pressing it in REPEAT goes
                // straight to SHUFFLE. The new mode is sent and the icons redrawn without waiting
                // for confirmation.
                PlayerCommands.setMode(activity, playMode);
                updateModeIcons();
                break;

            case R.id.btnPrevious:

                // handle button previous
                PlayerCommands.previous(activity);
                break;

            case R.id.btnPlayPause:

                // The local state flips at once; a later reload broadcast overwrites it if the
                // player ends up in another state.
                if (playState == PlaybackState.PAUSED) {

                    PlayerCommands.play(activity);
                    playState = PlaybackState.STARTED;
                } else {

                    PlayerCommands.pause(activity);
                    playState = PlaybackState.PAUSED;
                }
                updatePlayIcon();

                break;

            case R.id.btnNext:

                // handle button next
                PlayerCommands.next(activity);
                break;

            case R.id.btnRepeat:

                // handle repeat mode
                playMode = (playMode == RepeatMode.REPEAT) ? RepeatMode.NORMAL
                        : RepeatMode.REPEAT;
                // Works like shuffle: REPEAT toggles with NORMAL, and pressing it in SHUFFLE goes
                // straight to REPEAT.
                PlayerCommands.setMode(activity, playMode);
                updateModeIcons();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label here; the progress branch of the receiver sets the text
        // itself when it moves the bar.
        if (fromUser)
            currentTimeView.setText(SongActions.formatDuration(progress));
    }

    /**
     * True for the length of a touch drag on the bar; the progress branch of the receiver reads
     * it.
     */
    private boolean isSeeking = false;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
        // The seek is sent once, on release, with the final thumb position rather than on each
        // change in between.
        PlayerCommands.seekTo(activity, seekBar.getProgress());
    }

    public enum PlayerPosition {
        NORMAL, TOP, BOTTOM;
    }
}
