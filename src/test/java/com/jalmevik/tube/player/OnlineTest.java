package com.jalmevik.tube.player;

import static com.jalmevik.tube.player.AppTestSupport.idle;
import static com.jalmevik.tube.player.AppTestSupport.startApp;
import static com.jalmevik.tube.player.AppTestSupport.waitFor;
import static com.jalmevik.tube.player.AppTestSupport.openScreen;
import static com.jalmevik.tube.player.SearchTest.search;
import static com.jalmevik.tube.player.SearchTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.jalmevik.tube.player.media_controller.SongDownloader;
import com.jalmevik.tube.player.stub.MusicServiceStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OnlineTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = MusicServiceStub.start(18080);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The chosen folder would outlive this test's storage in the app's shared preferences.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setDownloadFolder(null);
    }

    @Test
    public void downloadGoesToChosenFolderShowsProgressAndPlaysLocally() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "Tunes");
        assertTrue(folder.mkdirs());
        MainActivity activity = startApp("vn");
        search(activity, "orbit");
        ListView results = activity.findViewById(R.id.list_song);
        waitFor(() -> titles(results).equals(List.of("Orbit 88")));

        // The Download screen's button picks the folder.
        openScreen(activity, "Download");
        activity.findViewById(R.id.browseBtn).performClick();
        idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        clickItem(picker.getListView(), "Tunes");
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Download folder " + folder.getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.downloaded_location)).getText().toString());

        // Back on search (the result comes back), the row menu asks to download the song.
        openScreen(activity, "Search");
        ListView list = activity.findViewById(R.id.list_song);
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(1).findViewById(R.id.popup_button).performClick();
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        clickItem(findList(windows.get(windows.size() - 1)), "Download");
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The Download screen is opened before the answer, so it hears every status of the song.
        openScreen(activity, "Download");
        ListView downloads = activity.findViewById(R.id.lvList);
        // The server holds the song's audio, then sends it in two halves, so each state shows.
        byte[] audio = new URL("http://127.0.0.1:18080/tracks/23/stream").openStream().readAllBytes();
        CountDownLatch firstHalf = new CountDownLatch(1);
        CountDownLatch secondHalf = new CountDownLatch(1);
        server.createContext("/tracks/23/stream", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                firstHalf.await(10, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, audio.length);
                out.write(audio, 0, audio.length / 2);
                out.flush();
                secondHalf.await(10, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length - audio.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Download folder: " + folder.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Waiting to download".equals(status(downloads)));
        firstHalf.countDown();
        waitFor(() -> "Downloading 50%".equals(status(downloads)));
        secondHalf.countDown();
        waitFor(() -> "Downloaded".equals(status(downloads)));
        File file = new File(folder, "Orbit 88.mp3");
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // Downloads confirmed at once start the downloader once.
        SongDownloader.startDownloading(activity);
        SongDownloader.startDownloading(activity);

        // Now a tap plays the song from the file, not from its stream.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource local = DataSource.toDataSource(activity, Uri.fromFile(file));
        ShadowMediaPlayer.addMediaInfo(local, new ShadowMediaPlayer.MediaInfo(1000, 0));
        View row = row(downloads);
        downloads.performItemClick(row, downloads.getPositionForView(row), 0);
        waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(local, players.get(0).getDataSource());
    }

    /** The Download screen's row of the song, which other tests may have stored songs beside. */
    private static View row(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString().equals("Orbit 88")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String status(ListView list) {
        return row(list) == null ? null : ((TextView) row(list).findViewById(R.id.song_status)).getText().toString();
    }

    /** Taps the row of the list whose item reads the text. */
    private static void clickItem(ListView list, String text) throws InterruptedException {
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Its own instrumented packages give this test a sandbox of its own, so the app's ad settings
     * start unset; AdManager then reads the test's clock, which can move on a day.
     */
    @Test
    @Config(instrumentedPackages = {"com.norledor.base.ads", "com.google.android.gms.ads"},
            shadows = ServedInterstitial.class)
    public void configFetchedAtMostDailyChoosesProviderAndEveryThirdSearchShowsInterstitial() throws Exception {
        // The config server's answer for this app: 0 a StartApp provider, 1 AdMob.
        AtomicInteger provider = new AtomicInteger(0);
        AtomicInteger fetches = new AtomicInteger();
        server.createContext("/app_config/ads_config.txt", exchange -> {
            fetches.incrementAndGet();
            byte[] body = ("{\"com.jalmevik.tube.mp3.player\":" + provider.get() + "}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        // The test's clock starts at the epoch; a device's is long past the first day.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        MainActivity activity = startApp("vn");
        waitFor(() -> fetches.get() == 1);
        waitFor(() -> false, 500);
        assertFalse(hasBanner(activity));

        // A day later the config is fetched again and now gives AdMob, which shows a banner.
        provider.set(1);
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        MainActivity nextDay = startApp("vn");
        waitFor(() -> hasBanner(nextDay));
        assertEquals(2, fetches.get());

        // Started again the same day, the stored provider holds and nothing is fetched.
        provider.set(0);
        ServedInterstitial.shown = 0;
        activity = startApp("vn");
        assertTrue(hasBanner(activity));
        waitFor(() -> false, 500);
        assertEquals(2, fetches.get());

        // The start shows an interstitial, then every third search does.
        assertEquals(1, ServedInterstitial.shown);
        ListView list = activity.findViewById(R.id.list_song);
        for (String text : new String[]{"paper", "ghosts", "silk"}) {
            search(activity, text);
            waitFor(() -> titles(list).toString().toLowerCase().contains(text));
            idle();
            assertEquals(text.equals("silk") ? 2 : 1, ServedInterstitial.shown);
        }
    }

    private static boolean hasBanner(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.adContainer);
        return container.getChildCount() > 0 && container.getChildAt(0) instanceof AdView;
    }

    /** The ad SDK stand-in's interstitial, but one that always gets an ad and counts its showings. */
    @Implements(InterstitialAd.class)
    public static class ServedInterstitial {
        static int shown;
        private AdListener listener;

        @Implementation
        public void setAdListener(AdListener adListener) {
            listener = adListener;
        }

        @Implementation
        public void loadAd(AdRequest adRequest) {
            listener.onAdLoaded();
        }

        @Implementation
        public boolean isLoaded() {
            return true;
        }

        @Implementation
        public void show() {
            shown++;
        }
    }
}
