/*
 * Drives the app under Robolectric through its search screen: keyboard searches with and without a
 * network, paging of results, suggestions and the clear button, the last result list coming back
 * on the next start, searches opened from the top-hits and genre screens, and a tapped result
 * handed to the player. Each test starts the activity with startApp and acts on its real views.
 * The static helpers type, search and titles are shared by the tests, and queued reads the
 * broadcasts the app sent. A local HTTP server on port 18080 runs for each test, and the stream
 * URL in the playback test points at that same port.
 */
package com.jalmevik.tube.player;

import static com.jalmevik.tube.player.AppTestSupport.idle;
import static com.jalmevik.tube.player.AppTestSupport.openScreen;
import static com.jalmevik.tube.player.AppTestSupport.startApp;
import static com.jalmevik.tube.player.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.fragment.SearchFragment;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.jalmevik.tube.player.stub.MusicServiceStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTest {

    /**
     * Created in startServer and stopped in stopServer around each test, so no two tests share one
     * server on port 18080.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 18080 has to match the port in the stream URL of tappedResultPlaysFromItsStreamUrl.
        server = MusicServiceStub.start(18080);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops it at once, so the port is free for the next test's server.
        server.stop(0);
    }

    @Test
    public void keyboardSearchListsAndPagesResults() throws Exception {
        // Country "vn" makes the app open on the search screen, as StartTest checks, so list_song
        // is there at once.
        MainActivity activity = startApp("vn");
        ListView list = activity.findViewById(R.id.list_song);
        // The current network is kept here so it can be put back after the offline check.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Without a network the key is not handled: a toast, and no search starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Count taken before the offline search; whatever the list already shows must stay as it
        // is.
        int before = list.getAdapter().getCount();
        search(activity, "love");
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The condition never holds, so this only lets up to 300 pass, giving any search that did
        // start a chance to change the list before the count is compared.
        waitFor(() -> false, 300);
        assertEquals(before, list.getAdapter().getCount());

        // 24 titles hold "love": a page of 20 with the loading row, which loads the other 4 when shown.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        search(activity, "love");
        // 22 rows are one header row, 20 songs and the loading row, which is the null item at
        // index 21.
        waitFor(() -> list.getAdapter().getCount() == 22 && list.getAdapter().getItem(21) == null);
        // Scrolling to row 20 brings the loading row into view, and that asks for the next page.
        list.setSelection(20);
        // 25 rows are the header plus all 24 songs; the loading row is gone because nothing is
        // left to load.
        waitFor(() -> list.getAdapter().getCount() == 25);
        List<String> titles = titles(list);
        assertEquals(24, titles.size());
        // distinct() proves the second page repeats no song of the first, and every title must
        // hold "love" in any case.
        assertEquals(24, titles.stream().distinct().filter(t -> t.toLowerCase().contains("love")).count());

        // A search that finds nothing shows the status text.
        TextView status = activity.findViewById(R.id.statusTextView);
        // The status text stays hidden while results are shown.
        assertEquals(View.GONE, status.getVisibility());
        search(activity, "zzz");
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("No results", status.getText().toString());
        // The 24 earlier results are removed, not left under the status text.
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void typingShowsSuggestionsAndClearEmptiesTheField() throws Exception {
        MainActivity activity = startApp("vn");
        // Only the text changes here and no search key is pressed, yet the clear button and the
        // suggestions follow from the text alone.
        AutoCompleteTextView field = type(activity, "neon");
        View clear = activity.findViewById(R.id.clearBtn);
        assertEquals(View.VISIBLE, clear.getVisibility());
        waitFor(() -> field.getAdapter().getCount() > 0);
        assertEquals("Love in Neon Light", field.getAdapter().getItem(0));
        // Exactly one suggestion matches "neon".
        assertEquals(1, field.getAdapter().getCount());

        clear.performClick();
        assertEquals("", field.getText().toString());
        // Emptying the field hides the clear button again.
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void lastResultsUpToSixtyComeBackOnNextStart() throws Exception {
        // 70 is above the 60 that are kept, so the cut can be seen.
        storeLastResults(70);
        MainActivity activity = startApp("vn");
        // On start the stored list is shown whole, all 70 songs.
        assertEquals(70, titles(activity.findViewById(R.id.list_song)).size());
        // Leaving the screen ends it, which keeps the first 60 for the next start.
        openScreen(activity, "Genres");
        // The new start reads what the closed screen stored, which is only the first 60.
        activity = startApp("vn");
        List<String> titles = titles(activity.findViewById(R.id.list_song));
        assertEquals(60, titles.size());
        // "Song 60" last shows that the first 60 are kept in their order, not the last 60.
        assertEquals("Song 60", titles.get(59));

        // A search started before the last one answered shows only its own results.
        search(activity, "love");
        // Sent right after "love", before its answer; the list has to end as "Highway Ghosts"
        // alone, so a late "love" reply must not replace it.
        search(activity, "highway");
        ListView list = activity.findViewById(R.id.list_song);
        waitFor(() -> titles(list).equals(List.of("Highway Ghosts")));
        openScreen(activity, "Genres");
        activity = startApp("vn");
        // The list stored on leaving is the later search's as well.
        assertEquals(List.of("Highway Ghosts"), titles(activity.findViewById(R.id.list_song)));
    }

    @Test
    public void topHitOpensSearchForIt() throws Exception {
        MainActivity activity = startApp("vn");
        openScreen(activity, "Top hits");
        ListView hits = activity.findViewById(R.id.lvList);
        waitFor(() -> hits.getChildCount() > 0);
        // The top-hits list holds 10 entries.
        assertEquals(10, hits.getAdapter().getCount());
        View first = hits.getChildAt(0);
        assertEquals("Love in Neon Light", ((TextView) first.findViewById(R.id.song_title)).getText().toString());
        assertEquals("Nora Vale", ((TextView) first.findViewById(R.id.artist)).getText().toString());

        // Tapping the first hit switches to the search screen with its title as the query.
        hits.performItemClick(first, 0, 0);
        // Runs pending main-looper work so the screen switch is done before it is checked.
        idle();
        assertTrue(StartTest.currentScreen(activity) instanceof SearchFragment);
        assertEquals("Search", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Love in Neon Light", ((TextView) activity.findViewById(R.id.search_editText)).getText().toString());
        ListView list = activity.findViewById(R.id.list_song);
        // Searching that title finds only that song.
        waitFor(() -> titles(list).equals(List.of("Love in Neon Light")));
    }

    @Test
    public void genreListsItsSongs() throws Exception {
        MainActivity activity = startApp("vn");
        openScreen(activity, "Genres");
        ListView genres = activity.findViewById(R.id.listView);
        // Row 1 of the genre list is "Rock".
        assertEquals("Rock", genres.getAdapter().getItem(1));
        genres.performItemClick(genres.getChildAt(1), 1, 1);
        idle();
        assertTrue(StartTest.currentScreen(activity) instanceof SearchFragment);
        ListView list = activity.findViewById(R.id.list_song);
        waitFor(() -> titles(list).size() > 0);
        // The exact order of the Rock songs is checked, not only which songs came.
        assertEquals(List.of("Iron Love", "Love Under Thunder", "Highway Ghosts", "Love Is a Wildfire"), titles(list));

        // A suggestion tapped there searches its text, not the genre.
        AutoCompleteTextView field = type(activity, "neon");
        waitFor(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        // The dropdown's list is reached through the private mPopup field by reflection, so its
        // first row can be clicked.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // No view is needed here; the click is identified by position 0.
        suggestions.performItemClick(null, 0, 0);
        // The results are for the suggestion's text, not the four Rock songs.
        waitFor(() -> titles(list).equals(List.of("Love in Neon Light")));
    }

    @Test
    public void tappedResultPlaysFromItsStreamUrl() throws Exception {
        // The stream of the third "love" result, served on the port opened in startServer.
        String url = "http://127.0.0.1:18080/tracks/4/stream";
        // Registers the URL with Robolectric's media player so it can be prepared: 1000 ms long
        // with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player the app creates, so the last one can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 70 stored songs give a list longer than a page.
        storeLastResults(70);

        // A tap in a list longer than a page hands the player a page that starts at that song.
        MainActivity activity = startApp("vn");
        ListView list = activity.findViewById(R.id.list_song);
        // Row 6 is "Song 6" because row 0 is the header.
        list.performItemClick(list.getChildAt(6), 6, 6);
        List<Song> songs = queued().getParcelableArrayListExtra("songsList");
        assertEquals(SearchFragment.pageSize, songs.size());
        assertEquals("Song 6", songs.get(0).getTitle());
        // The handed page starts at the tapped song, so its position in that page is 0.
        assertEquals(0, queued().getIntExtra("songPosition", -1));

        // A shorter list goes whole, at the tapped song: the third "love" result, whose stream plays.
        search(activity, "love");
        // Only the first page of 20 is loaded when the song is tapped.
        waitFor(() -> titles(list).size() == 20);
        // Row 3 is the third song, after the header at row 0.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(20, queued().getParcelableArrayListExtra("songsList").size());
        // The third song is index 2 in the 20 handed over.
        assertEquals(2, queued().getIntExtra("songPosition", -1));
        // The last player created is the one that plays the tapped song.
        waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
    }

    /** The last list handed to the player. */
    private static Intent queued() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks from the newest broadcast back, so the most recent list sent to the player is
        // returned.
        for (int i = sent.size() - 1; ; i--) {
            // Matched by the end of the action, so the package prefix in front of it does not
            // matter.
            if (sent.get(i).getAction().endsWith("controller.set.songs")) {
                return sent.get(i);
            }
        }
    }

    /** Stores a result list as the one a closed search screen leaves behind. */
    private static void storeLastResults(int count) {
        ArrayList<Song> songs = new ArrayList<>();
        // Ids and titles count from 1, so "Song n" sits at index n - 1; the other fields are left
        // null or 0.
        for (long id = 1; id <= count; id++) {
            songs.add(new Song(id, "Song " + id, "Artist", 1000, null, 0, null, null, null));
        }
        // Saved the way the search screen saves its list when it closes, so the next startApp
        // shows it.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLastSongList(songs);
    }

    /** Types into the search field as the keyboard does. */
    static AutoCompleteTextView type(MainActivity activity, String text) {
        AutoCompleteTextView field = activity.findViewById(R.id.search_editText);
        // setText fires the same text listeners that keyboard input does.
        field.setText(text);
        return field;
    }

    /** Types the text and presses the keyboard's search key. */
    static void search(MainActivity activity, String text) {
        // onEditorAction runs the field's editor-action listener just as the keyboard's search key
        // would.
        type(activity, text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Titles of the songs in a search list, without its header and loading rows. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Header and loading rows are not Song items, so they are skipped.
            if (adapter.getItem(i) instanceof Song) {
                titles.add(((Song) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }
}
