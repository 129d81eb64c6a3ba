/*
 * Drives the music player service under Robolectric. Each test starts MainActivity, hands it songs
 * through PlayerCommands, a view intent, the panel, the notification, media-key or phone-state
 * broadcasts, audio-focus callbacks or the sleep timer, and checks the simulated MediaPlayer and
 * the sliding panel. A ShadowMediaPlayer create listener, set before each test, collects every
 * player made into players, and player() takes the latest, so assertions follow the player the
 * service made last. The songs are empty files and stream URLs that ShadowMediaPlayer is told last
 * 3 s. passTime moves the main looper's clock so a song can end, and click idles after each tap so
 * the service's broadcasts update the panel before the asserts.
 */
package com.jalmevik.tube.player;

import static com.jalmevik.tube.player.AppTestSupport.idle;
import static com.jalmevik.tube.player.AppTestSupport.settle;
import static com.jalmevik.tube.player.AppTestSupport.startApp;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.SongActions;
import com.jalmevik.tube.player.media_controller.PlayerCommands;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlayerTest {

    /**
     * 3000 ms long with no preparation delay, so players prepare at once and a 3500 ms passTime
     * runs past the end of a song.
     */
    private static final ShadowMediaPlayer.MediaInfo SONG = new ShadowMediaPlayer.MediaInfo(3000, 0);
    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's players, the latest last. */
    private final ArrayList<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by play(), or directly by the view-intent test; panel is the player header,
     * containerPlayer, whose text views title() and text() read.
     */
    private MainActivity activity;
    private View panel;

    @Before
    public void recordPlayers() {
        // Runs for every MediaPlayer created in the test, including those the service makes after
        // a skip or a restart, so players grows as playback moves on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Granted so a song's local file is readable; the focus test denies it later to force the
        // stream.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void panelControlsDriveTheServiceAndFollowItsBroadcasts() throws Exception {
        play(songs("One", "Two", "Three"), 0);
        assertEquals("One", title());
        // The 3000 ms duration shows as 00:03; after 1000 ms of passTime the elapsed time reads
        // 00:01.
        assertEquals("00:03", text(panel, R.id.tvTotalTime));
        passTime(1000);
        assertEquals("00:01", text(panel, R.id.tvCurrentTime));
        click(panel, R.id.btnPlayPause);
        assertFalse(player().isPlaying());
        click(panel, R.id.btnPlayPause);
        assertTrue(player().isPlaying());
        SeekBar bar = panel.findViewById(R.id.sbProgress);
        // setProgress alone does not seek; calling the listener's stop-tracking callback, as the
        // end of a drag would, sends the seek to 2500 ms.
        bar.setProgress(2500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(2500, player().getCurrentPosition());
        click(panel, R.id.btnNext);
        assertEquals("Two", title());
        click(panel, R.id.btnPrevious);
        assertEquals("One", title());

        // The queue list lives inside the songInfoPager; its item 2 is the third song, Three.
        ListView list = activity.findViewById(R.id.songInfoPager).findViewById(R.id.lvList);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        idle();
        assertEquals("Three", title());
        click(panel, R.id.btnClosePlayer);
        assertStopped();
        // After the close, new songs bring the hidden panel back in its collapsed state.
        PlayerCommands.setSongs(activity, songs("Four"), 0);
        settle(activity, 1000);
        assertEquals(COLLAPSED, panelState());
        assertEquals("Four", title());

        // The system ends the service: its player goes with it.
        AppTestSupport.service.onDestroy();
        AppTestSupport.waitFor(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void playsTheReadableLocalFileElseTheStreamWithAudioFocus() throws Exception {
        // One has its own local path, Saved has none but a file at the app's song path, and Online
        // has neither, so the three cover local path, saved file and stream in turn.
        ArrayList<Song> songs = songs("One", "Saved", "Online");
        songs.get(1).setLocalPath(null);
        File saved = new File(SongActions.getSongFilePath(songs.get(1), app));
        playable(saved);
        songs.get(2).setLocalPath(null);
        play(songs, 0);
        assertEquals(Uri.fromFile(new File(songs.get(0).getLocalPath())), shadowOf(player()).getSourceUri());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Starting playback requested audio focus with the GAIN hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        click(panel, R.id.btnNext);
        assertEquals(Uri.fromFile(saved), shadowOf(player()).getSourceUri());
        click(panel, R.id.btnNext);
        assertEquals(DataSource.toDataSource(songs.get(2).getStreamingUrl()), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // With the read permission denied, even One, which has a local path, plays from its
        // stream.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PlayerCommands.playAtPosition(activity, 0);
        idle();
        assertEquals(DataSource.toDataSource(songs.get(0).getStreamingUrl()), shadowOf(player()).getDataSource());
        // Another app takes the focus: a short sound lowers the volume, a longer one pauses.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking keeps the song playing at a lowered left volume.
        assertTrue(player().isPlaying() && shadowOf(player()).getLeftVolume() < 1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        // Regaining focus resumes playback at full volume, 1.0.
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
        click(panel, R.id.btnClosePlayer);
        // Closing the player abandons the same focus listener it requested.
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void modesDecideWhatFollowsTheEndOfASong() throws Exception {
        // Starts at the last song, position 2, so the end-of-song choice has no later song to fall
        // through to.
        play(songs("One", "Two", "Three"), 2);
        click(panel, R.id.btnRepeat);
        // 3500 ms is past the 3000 ms song, so the song ends and repeat replays Three.
        passTime(3500);
        assertEquals("Three", title());
        assertTrue(player().isPlaying());
        click(panel, R.id.btnShuffle);
        passTime(3500);
        // With shuffle on, the song after Three's end is another one of the three.
        assertNotEquals("Three", title());
        assertTrue(player().isPlaying());
        click(panel, R.id.btnShuffle);
        // With shuffle off again, songs follow in order: Two ends into Three, and Three's end
        // gives a toast instead of wrapping to One.
        PlayerCommands.playAtPosition(activity, 1);
        passTime(3500);
        assertEquals("Three", title());
        passTime(3500);
        assertEquals("There's no next song.", ShadowToast.getTextOfLatestToast());
        // The last song has ended, so one press plays it again.
        click(panel, R.id.btnPlayPause);
        assertTrue(player().isPlaying());
        PlayerCommands.playAtPosition(activity, 0);
        // At the first song, Previous gives a toast rather than moving.
        click(panel, R.id.btnPrevious);
        assertEquals("There's no previous song.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerTapExpandsAndCollapsesThePanel() throws Exception {
        play(songs("One"), 0);
        View controls = panel.findViewById(R.id.viewPlayController);
        panel.performClick();
        // 100 ms into the expand animation the collapsed controls are part-way faded, with alpha
        // strictly between 0 and 1.
        settle(activity, 100);
        assertTrue(controls.getAlpha() > 0 && controls.getAlpha() < 1);
        settle(activity, 1000);
        assertEquals(EXPANDED, panelState());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        panel.performClick();
        settle(activity, 1000);
        assertEquals(COLLAPSED, panelState());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(1f, controls.getAlpha(), 0f);
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        play(songs("One", "Two"), 0);
        // Id 1 is the player notification; notificationView builds fresh views each call, so each
        // read sees the latest update.
        assertEquals("One", text(notificationView(), R.id.tvName));
        click(notificationView(), R.id.btnPlayPause);
        assertFalse(player().isPlaying());
        click(notificationView(), R.id.btnPlayPause);
        assertTrue(player().isPlaying());
        click(notificationView(), R.id.btnNext);
        assertEquals("Two", title());
        click(notificationView(), R.id.btnPrevious);
        assertEquals("One", text(notificationView(), R.id.tvName));
        click(notificationView(), R.id.btnClosePlayer);
        assertStopped();
        // Closing the player removes every notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void mediaButtonsReachThePlayer() throws Exception {
        play(songs("One", "Two"), 0);
        // Each key is a down then an up broadcast of ACTION_MEDIA_BUTTON, as pressMediaKey sends
        // them.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", title());
        // A song chosen while paused waits, and the key starts it.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("One", title());
        // Previous while paused selects One without starting it; the next play/pause key starts
        // it.
        assertFalse(player().isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().isPlaying());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertStopped();
    }

    @Test
    public void phoneCallsPauseAndResume() throws Exception {
        play(songs("One"), 0);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Reports music as playing before each call, matching the player's state.
        audio.setIsMusicActive(true);
        String ringing = TelephonyManager.EXTRA_STATE_RINGING, offHook = TelephonyManager.EXTRA_STATE_OFFHOOK;
        // A missed call, an answered one, an outgoing one.
        for (String[] call : new String[][]{{ringing}, {ringing, offHook}, {offHook}}) {
            for (String state : call) {
                phoneState(state);
                assertFalse(player().isPlaying());
            }
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            assertTrue(player().isPlaying());
        }
        // Music that the user had paused stays paused after the call.
        click(panel, R.id.btnPlayPause);
        // Reported inactive to match the user's pause, and after the call's end the player stays
        // paused.
        audio.setIsMusicActive(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(player().isPlaying());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItFires() throws Exception {
        play(songs("One"), 0);
        AppTestSupport.openScreen(activity, "Sleep mode");
        EditText minutes = activity.findViewById(R.id.minute_editText);
        View start = activity.findViewById(R.id.start_sleep_btn);
        View cancel = activity.findViewById(R.id.cancel_sleep_btn);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // An empty entry and a non-number are both refused with a toast, and no alarm is set while
        // Start stays enabled.
        for (String text : new String[]{"", "ten"}) {
            minutes.setText(text);
            start.performClick();
            assertEquals("Please enter minute number", ShadowToast.getTextOfLatestToast());
            assertTrue(alarms.getScheduledAlarms().isEmpty() && start.isEnabled());
        }
        minutes.setText("5");
        start.performClick();
        // Five minutes is 300000 ms from now; the 100 ms tolerance absorbs the time between the
        // click and this read.
        assertEquals(System.currentTimeMillis() + 300000, alarms.peekNextScheduledAlarm().triggerAtTime, 100);
        // While the timer runs, Start and the minutes field are disabled and Cancel is enabled.
        assertFalse(start.isEnabled() || minutes.isEnabled() || !cancel.isEnabled());
        cancel.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(start.isEnabled() && minutes.isEnabled() && !cancel.isEnabled());

        minutes.setText("1");
        start.performClick();
        // Sending the alarm's PendingIntent acts as the alarm firing, without waiting the minute.
        alarms.getNextScheduledAlarm().operation.send();
        assertStopped();
        assertTrue(start.isEnabled() && minutes.isEnabled() && !cancel.isEnabled());
        // Firing the alarm also clears the minutes field.
        assertEquals("", minutes.getText().toString());

        // A timer that fires while the screen is off leaves the controls idle on return.
        minutes.setText("1");
        start.performClick();
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // The activity is paused while the alarm fires and resumed after, so the controls are
        // reset on return rather than by a live update.
        instrumentation.callActivityOnPause(activity);
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        instrumentation.callActivityOnResume(activity);
        idle();
        assertTrue(start.isEnabled() && minutes.isEnabled() && !cancel.isEnabled());
    }

    @Test
    public void audioFileOpenedFromAnotherAppPlaysAlone() throws Exception {
        File track = playable(new File(app.getFilesDir(), "Track.mp3"));
        // The retriever reports 215000 ms, which the panel shows as 03:35.
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "215000");
        ActivityController<MainActivity> controller = startApp("us", new Intent(Intent.ACTION_VIEW, Uri.fromFile(track)));
        panel = controller.get().findViewById(R.id.containerPlayer);
        // Right after start no player exists yet; the second of passTime below lets playback of
        // the opened file begin.
        assertTrue(players.isEmpty());
        passTime(1000);
        assertEquals("Track", title());
        assertEquals("03:35", text(panel, R.id.tvTotalTime));
        assertEquals(Uri.fromFile(track), shadowOf(player()).getSourceUri());

        // A file whose metadata can't be read still plays.
        File other = playable(new File(app.getFilesDir(), "Other.mp3"));
        // The retriever throws for this file, so no duration is known and the total shows 00:00,
        // yet the file still plays.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(other.getPath()), new IllegalArgumentException());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        idle();
        assertEquals("Other", title());
        assertEquals("00:00", text(panel, R.id.tvTotalTime));
        assertTrue(player().isPlaying());
        ListView list = controller.get().findViewById(R.id.songInfoPager).findViewById(R.id.lvList);
        // An opened file replaces the queue: only that one song is listed.
        assertEquals(1, list.getAdapter().getCount());

        // A content URI names no file that the retriever or the player could open: it is ignored.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/audio/7"), new IllegalArgumentException());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/audio/7")));
        idle();
        assertEquals("Other", title());
        // Still two players, so the content URI made no new player.
        assertEquals(2, players.size());
    }

    /** Starts the app and plays the songs from the given one. */
    private void play(ArrayList<Song> songs, int position) {
        // Every test that calls this begins from a playing first song, and the assertion below
        // checks that.
        activity = startApp("us");
        panel = activity.findViewById(R.id.containerPlayer);
        PlayerCommands.setSongs(activity, songs, position);
        idle();
        assertTrue(player().isPlaying());
    }

    /** The player is released (on a thread of the service's own) and the panel hides. */
    private void assertStopped() throws InterruptedException {
        settle(activity, 1000);
        // Waits because the release happens on the service's own thread; afterwards the panel must
        // be HIDDEN.
        AppTestSupport.waitFor(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.END);
        assertEquals(HIDDEN, panelState());
    }

    private void phoneState(String state) {
        // Sends the system phone-state broadcast with the call state in its extra, then runs
        // posted work so the pause or resume takes effect.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    /** A press of a headset or lock-screen key: down then up. */
    private void pressMediaKey(int code) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
            idle();
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The player notification's views, as the status bar shows them. */
    private View notificationView() {
        // Applying the notification's RemoteViews into a FrameLayout builds views whose clicks
        // send the notification's pending intents.
        return notifications().getNotification(1).contentView.apply(app, new FrameLayout(app));
    }

    private SlidingUpPanelLayout.PanelState panelState() {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private String title() {
        return text(panel, R.id.tvName);
    }

    private MediaPlayer player() {
        // Throws IndexOutOfBoundsException if no player has been made yet.
        return players.get(players.size() - 1);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void passTime(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due; work on other threads
        // is not moved forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An empty file that the simulated player plays for 3 s. */
    private File playable(File file) throws IOException {
        // Creates or truncates the file to empty; the shadow player needs only the registered
        // MediaInfo, not real audio.
        new FileOutputStream(file).close();
        // Registers SONG under the same DataSource the service builds from the file's URI, so this
        // file plays for 3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), SONG);
        return file;
    }

    /** Songs of 3 s, each with a playable local file and stream. */
    private ArrayList<Song> songs(String... titles) throws IOException {
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles) {
            Song song = new Song();
            song.setId(title.hashCode());
            song.setTitle(title);
            song.setDuration(3000);
            song.setLocalPath(playable(new File(app.getFilesDir(), title + ".mp3")).getPath());
            // The stream's DataSource gets SONG too, so streaming plays for 3 s under the shadow
            // player.
            song.setStreamingUrl("http://127.0.0.1:18080/stream/" + title);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getStreamingUrl()), SONG);
            songs.add(song);
        }
        return songs;
    }
}
