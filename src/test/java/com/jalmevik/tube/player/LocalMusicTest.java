/*
 * Drives the app through its real UI under Robolectric: drawer items, row popup menus,
 * MaterialDialog buttons and check boxes. It then checks the results in the greenDAO database, the
 * shadow media player and the file system. setUp clears the two singletons and opens a new
 * database session. Each test seeds its data (stored songs, MediaStore audio rows, files under
 * external Music), starts the app with the "us" SIM, and polls with waitFor wherever loading
 * happens off the main thread. The private helpers at the end find views on the current screen,
 * answer dialogs and pickers, and read row titles.
 */
package com.jalmevik.tube.player;

import static com.jalmevik.tube.player.AppTestSupport.idle;
import static com.jalmevik.tube.player.AppTestSupport.startApp;
import static com.jalmevik.tube.player.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.entity.DaoSession;
import com.jalmevik.tube.player.entity.Playlist;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.entity.SongPlaylist;
import com.jalmevik.tube.player.helper.DatabaseManager;
import com.jalmevik.tube.player.media_controller.SongDownloader;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.norledor.base.utils.PermissionUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Playlists, the library (device audio), My directory and deleting a song's file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LocalMusicTest {
    /** Kept reachable, as DatabaseManager's finalizer would close the new one's database. */
    private static final List<Object> retired = new ArrayList<>();
    /**
     * Tests seed rows and read results directly through this session.
     */
    private DaoSession db;

    @Before
    public void setUp() {
        // As in a new process: no singletons holding the last test's app and closed database.
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, SongDownloader.class}) {
            // Both classes must hold their singleton in a static field named "instance"; on the
            // first run the saved value may be null.
            retired.add(ReflectionHelpers.getStaticField(type, "instance"));
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Called after the reset, so the session comes from a manager built for this test's
        // application.
        db = DatabaseManager.getInstance(app()).getDaoSession();
    }

    @Test
    public void playlistCreateAndRenameTakeOnlyANonBlankName() throws Exception {
        // "Playlists" is the drawer label; lvList is the playlist list on that screen.
        ListView list = openScreen(startApp("us"), "Playlists", R.id.lvList);
        ((View) list.getParent()).findViewById(R.id.btnCreate).performClick();
        // Fetched before any typing, so the same button shows its enabled state change as the text
        // changes.
        View create = button(DialogAction.POSITIVE);
        EditText name = dialogView(R.id.ed_createPlayList);
        assertFalse(create.isEnabled());
        // Three spaces count as blank, so the button stays disabled.
        name.setText("   ");
        assertFalse(create.isEnabled());
        // Outer spaces are allowed, but the stored name is trimmed, as the assertion below shows.
        name.setText(" Road trip ");
        assertTrue(create.isEnabled());
        create.performClick();
        // Creation and the list reload finish asynchronously, so the count is polled.
        waitFor(() -> list.getCount() == 1);
        assertEquals("Road trip", db.getPlaylistDao().loadAll().get(0).getName());

        pickRowMenuItem(list, 0, R.id.item_rename);
        // The create dialog's button was enabled, so a disabled positive button shows that the
        // rename dialog has become the latest dialog.
        waitFor(() -> !button(DialogAction.POSITIVE).isEnabled());
        ((EditText) dialogView(R.id.ed_createPlayList)).setText("Drive");
        // button is looked up again because the rename dialog is a new dialog.
        button(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Drive", db.getPlaylistDao().loadAll().get(0).getName());
    }

    @Test
    public void playlistGetsStoredSongsPlaysFromTheFirstCheckedRemovesCheckedAndIsDeletedWithItsLinks() throws Exception {
        // Each song is stored as a search result would be, and its stream URL is registered with
        // the shadow player.
        Song one = storeSong("One"), two = storeSong("Two"), three = storeSong("Three");
        Playlist mix = new Playlist(null, "Mix"), other = new Playlist(null, "Other");
        // The insert gives both playlists their ids, which the link below needs for other.getId().
        db.getPlaylistDao().insertInTx(mix, other);
        // A link of song One to the other playlist, which must survive when Mix is deleted.
        SongPlaylist otherLink = new SongPlaylist(null, one.getId(), other.getId());
        db.getSongPlaylistDao().insert(otherLink);
        MainActivity activity = startApp("us");
        ListView list = openScreen(activity, "Playlists", R.id.lvList);
        // Two rows, Mix first; the row menus below act on row 0.
        waitFor(() -> list.getCount() == 2);

        pickRowMenuItem(list, 0, R.id.item_add_playlist);
        // The add dialog lists all 3 stored songs; ticking Two and Three links them to Mix in that
        // order.
        check(dialogList(3), "Two", "Three");
        button(DialogAction.POSITIVE).performClick();
        waitFor(() -> db.getSongDao().getSongs(mix).equals(List.of(two, three)));

        // Tapping the playlist row opens a dialog of its 2 songs.
        list.performItemClick(list.getChildAt(0), 0, 0);
        check(dialogList(2), "Three");
        button(DialogAction.POSITIVE).performClick();
        idle();
        // Both of the playlist's songs become the queue, but playback starts at the first ticked
        // song, Three, not at the first row.
        assertEquals(List.of("Two", "Three"), titles(activity.findViewById(R.id.songInfoPager).findViewById(R.id.lvList)));
        assertPlaying(DataSource.toDataSource(three.getStreamingUrl()));

        // The second dialog on the same row ticks Two, and NEUTRAL removes the ticked songs from
        // the playlist.
        list.performItemClick(list.getChildAt(0), 0, 0);
        check(dialogList(2), "Two");
        button(DialogAction.NEUTRAL).performClick();
        waitFor(() -> db.getSongDao().getSongs(mix).equals(List.of(three)));

        // Deletes Mix from its row menu and confirms.
        pickRowMenuItem(list, 0, R.id.item_delete);
        button(DialogAction.POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1);
        assertEquals(List.of("Other"), titles(list));
        // Mix's remaining link is gone while Other's link stays, and all 3 songs are kept.
        assertEquals(List.of(otherLink), db.getSongPlaylistDao().loadAll());
        assertEquals(3, db.getSongDao().count());
    }

    @Test
    public void songRowAddsItsSongToTheCheckedPlaylists() throws Exception {
        grantStorage();
        // A 200 s device track in the MediaStore; the library is the first screen, so no drawer
        // tap is needed.
        addAudio("Device song", 200000);
        Playlist first = new Playlist(null, "First"), second = new Playlist(null, "Second");
        db.getPlaylistDao().insertInTx(first, second);
        ListView library = screenView(startApp("us"), R.id.lvList);
        waitFor(() -> library.getCount() == 1);

        pickRowMenuItem(library, 0, R.id.item_add_playlist);
        // Only Second is ticked; First must stay empty.
        check(dialogList(2), "Second");
        button(DialogAction.POSITIVE).performClick();
        // Adding stores a Song row for the device track and links it to Second.
        waitFor(() -> db.getSongDao().getSongs(second).size() == 1);
        assertEquals("Device song", db.getSongDao().getSongs(second).get(0).getTitle());
        assertEquals(0, db.getSongDao().getSongs(first).size());
    }

    @Test
    public void libraryListsAudioLongerThan5sAndATapPlaysIt() throws Exception {
        grantStorage();
        File song = addAudio("Long song", 200000);
        // 5000 ms is not listed while 6000 ms later is, so a track must be longer than 5 s; the
        // null duration below is not listed either.
        addAudio("Ringtone", 5000);
        addAudio("Unreadable", null);
        MainActivity activity = startApp("us");
        ListView list = screenView(activity, R.id.lvList);
        waitFor(() -> list.getCount() == 1);
        assertEquals(List.of("Long song"), titles(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // A library tap plays the file by its file URI.
        assertPlaying(DataSource.toDataSource(app(), Uri.fromFile(song)));
        assertEquals(List.of("Long song"), titles(activity.findViewById(R.id.songInfoPager).findViewById(R.id.lvList)));

        // A finished media scan reloads the library, also when a second comes during the load.
        addAudio("New song", 6000);
        for (int scan = 0; scan < 2; scan++) {
            // Two scan-complete broadcasts in a row, limited to this app's package, so the second
            // arrives while the first reload may still be running.
            app().sendBroadcast(new Intent("com.jalmevik.tube.mp3.playeraction.media.scan.completed").setPackage(app().getPackageName()));
        }
        waitFor(() -> list.getCount() == 2);
        // The condition never holds; this only lets 500 ms pass, so a late extra reload that added
        // duplicate rows would show before the check.
        waitFor(() -> false, 500);
        assertEquals(List.of("Long song", "New song"), titles(list));
    }

    @Test
    public void libraryAsksForStorageAndLoadsOnlyWhenGranted() throws Exception {
        addAudio("Long song", 200000);
        MainActivity activity = startApp("us");
        // Storage is denied, and the library then stays empty for the 500 ms checked below.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        ListView list = screenView(activity, R.id.lvList);
        assertFalse(AppTestSupport.waitFor(() -> list.getCount() > 0, 500));

        // Coming back to the library asks again.
        openScreen(activity, "My directory", R.id.browseBtn);
        // "All songs" is the library's drawer label; opening it again makes a new storage request,
        // answered below.
        ListView library = openScreen(activity, "All songs", R.id.lvList);
        // Granted in the shadow first, so the app's own permission check passes when the answer
        // arrives.
        grantStorage();
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> library.getCount() == 1);
    }

    @Test
    public void directoryListsThePickedFilesFolderMp3sAndPlaysThePickedOne() throws Exception {
        grantStorage();
        // Picking Album/Picked.mp3 must list the mp3s of its folder and of its subfolder CD2, but
        // not cover.jpg or Elsewhere.mp3 outside the folder: 3 rows.
        File picked = touch("Album/Picked.mp3");
        touch("Album/First.mp3");
        touch("Album/CD2/Inner.mp3");
        touch("Album/cover.jpg");
        touch("Elsewhere.mp3");
        ListView list = pickInDirectory(startApp("us"), picked);
        waitFor(() -> list.getCount() == 3);
        // Compared as a set, since the listing order is not checked.
        assertEquals(Set.of("First", "Inner", "Picked"), Set.copyOf(titles(list)));
        assertPlaying(DataSource.toDataSource(app(), Uri.fromFile(picked)));
    }

    @Test
    public void deletingASongRemovesItsFileAndTheListRefreshes() throws Exception {
        grantStorage();
        File keep = touch("Keep.mp3");
        File gone = touch("Gone.mp3");
        // Picking Keep.mp3 lists the 2 mp3s in Music.
        ListView list = pickInDirectory(startApp("us"), keep);
        waitFor(() -> list.getCount() == 2);

        // The row is found by title, because the row order is not fixed.
        pickRowMenuItem(list, titles(list).indexOf("Gone"), R.id.item_delete);
        button(DialogAction.POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1);
        assertEquals(List.of("Keep"), titles(list));
        assertFalse(gone.exists());
        // The deleted path is handed to the media scanner, so the MediaStore can learn the file is
        // gone.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gone.getPath()));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void grantStorage() {
        // Granted in the shadow application, so the app's permission checks pass and no request is
        // shown.
        shadowOf(app()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
    }

    /** Answers the pending storage request as the system's permission screen would. */
    private static void answerPermissionRequest(MainActivity activity, int result) {
        // The pending request must have asked for exactly the storage permissions.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PermissionUtils.STORAGE_PERMISSIONS, asked);
        // Robolectric delivers the answer as the result of the request's activity; the extras
        // carry the requested names and the same result in each of two entries.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
        idle();
    }

    /** Adds an audio file to the device's media store. */
    private static File addAudio(String title, Integer durationMs) throws IOException {
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, title + ".mp3");
        // The store builds the file's DATA path from the relative path and display name, and
        // addAudio reads that path back below.
        values.put(Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
        values.put(Media.TITLE, title);
        // A null durationMs stores a NULL duration, as for the unreadable track.
        values.put(Media.DURATION, durationMs);
        Uri row = app().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app().getContentResolver().query(row, null, null, null, null)) {
            cursor.moveToFirst();
            // The MediaStore row alone makes no file, so the file is created at the row's DATA
            // path.
            return touch(new File(cursor.getString(cursor.getColumnIndex(Media.DATA))));
        }
    }

    private static File touch(String path) throws IOException {
        // Relative paths are placed under Music on external storage.
        return touch(new File(Environment.getExternalStorageDirectory(), "Music/" + path));
    }

    /** Creates the file and lets the simulated player play it. */
    private static File touch(File file) throws IOException {
        FileUtils.touch(file);
        // MediaInfo gives a 200000 ms duration and no preparation delay, so this file can be
        // prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(200000, 0));
        return file;
    }

    /** Stores a song as a saved search result would. */
    private Song storeSong(String title) {
        // The streaming URL is registered with the shadow player below, so playing it reaches
        // STARTED.
        Song song = new Song(null, title, "Artist", 200000, null, 0, "http://127.0.0.1:18080/stream/" + title, null, 0);
        db.getSongDao().insert(song);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getStreamingUrl()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        return song;
    }

    /** Opens My directory, taps browse and comes back from the file picker with the file. */
    private static ListView pickInDirectory(MainActivity activity, File file) {
        openScreen(activity, "My directory", R.id.browseBtn).performClick();
        // The browse tap must start the file picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The activity stops while the picker is in front; the result comes before it resumes.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        // The picked path is returned in the "result_file_path" extra, between onStart and
        // onResume.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result_file_path", file.getPath()));
        instrumentation.callActivityOnResume(activity);
        idle();
        // listView is the list on the My directory screen.
        return screenView(activity, R.id.listView);
    }

    private static <T extends View> T screenView(MainActivity activity, int id) {
        return StartTest.currentScreen(activity).getView().findViewById(id);
    }

    /** Taps the drawer item; returns the view with that id on the new screen. */
    private static <T extends View> T openScreen(MainActivity activity, String name, int id) {
        AppTestSupport.openScreen(activity, name);
        return screenView(activity, id);
    }

    /** Taps the row's overflow button, then the menu item. */
    private static void pickRowMenuItem(ListView list, int position, int itemId) {
        list.getChildAt(position).findViewById(R.id.popup_button).performClick();
        idle();
        // The row's popup menu is the content view of the latest popup window, a ListView of
        // MenuItems.
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks every item that has the id; the loop does not stop at the first match.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        idle();
    }

    private static View button(DialogAction action) {
        // Reads the newest dialog, which must be a MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action);
    }

    private static <T extends View> T dialogView(int id) {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(id);
    }

    /** The dialog's list, once its background load has given it that many rows. */
    private static ListView dialogList(int rows) throws InterruptedException {
        ListView list = dialogView(R.id.lvList);
        // Waits for both adapter rows and laid-out child views, because check reaches each row's
        // box through getChildAt.
        waitFor(() -> list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /** Taps check boxes so that exactly the rows with these titles are ticked. */
    private static void check(ListView list, String... titles) {
        for (int i = 0; i < list.getCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.cbItem);
            // Taps only boxes whose state differs. For example, if Two is ticked and the titles
            // are {"Three"}, Two is tapped off and Three on.
            if (box.isChecked() != List.of(titles).contains(box.getText().toString())) {
                box.performClick();
            }
        }
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are either Songs or Playlists; any other item type fails the cast.
            titles.add(item instanceof Song ? ((Song) item).getTitle() : ((Playlist) item).getName());
        }
        return titles;
    }

    /** The player service's simulated media player plays that source. */
    private static void assertPlaying(DataSource source) {
        // Reads the service's private mediaPlayer field and checks that it holds the given source
        // and has been started.
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(AppTestSupport.service, "mediaPlayer"));
        assertEquals(source, player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
