/*
 * Main screen: a navigation drawer switches content fragments in one frame, with the player panel
 * from the base class underneath. setupViews starts the player service and creates one instance of
 * each content fragment. It then builds the toolbar and drawer, and only then runs the base setup.
 * Each drawer item's identifier picks both its fragment and its title in menuTitleIds.
 * shouldShowAds decides which items appear and which screen opens first. A VIEW intent for a local
 * file is played as a one-song list, one second after launch or at once when it arrives through
 * onNewIntent.
 */
package com.jalmevik.tube.player.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.norledor.base.application.BaseApplication;
import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.navigation.FragmentNavigator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.fragment.AllMusicFragment;
import com.jalmevik.tube.player.fragment.AllMusicFragment2;
import com.jalmevik.tube.player.fragment.CategoryFragment;
import com.jalmevik.tube.player.fragment.DownloadFragment;
import com.jalmevik.tube.player.fragment.MyDirectoryFragment;
import com.jalmevik.tube.player.fragment.PlaylistFragment;
import com.jalmevik.tube.player.fragment.SearchFragment;
import com.jalmevik.tube.player.fragment.SleepModeFragment;
import com.jalmevik.tube.player.media_controller.PlayerCommands;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Main activity: navigation drawer with the content screens and the music player panel.
 */
public class MainActivity extends BaseAbstractMusicActivity {
    /**
     * Indexes here equal drawer identifiers 0 to 7, so the order must stay in step with the switch
     * in setupDrawer; for example, identifier 6 gives top_hit.
     */
    public static final int[] menuTitleIds = new int[]{R.string.search, R.string.download, R.string.playlist,
            R.string.all_song, R.string.directory, R.string.sleep_mode, R.string.top_hit, R.string.genres};
    private Toolbar toolbar;
    private SearchFragment searchFragment;
    private DownloadFragment downloadFragment;
    private AllMusicFragment2 topHitFragment;
    private CategoryFragment genresFragment;
    private PlaylistFragment playlistFragment;
    private AllMusicFragment libraryFragment;
    private MyDirectoryFragment directoryFragment;
    private SleepModeFragment sleepModeFragment;
    /**
     * Holds the first screen's title. setupDrawer sets it and applies it to the action bar.
     */
    private String title;
    private Drawer drawer;
    private FragmentNavigator fragmentSwitcher;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getPagerId() {
        return R.id.songInfoPager;
    }

    @Override
    protected int getPlayerContainerId() {
        return R.id.containerPlayer;
    }

    @Override
    protected int getPlayerBottomContainerId() {
        return R.id.containerPlayerBottom;
    }

    @Override
    protected int getSlidingLayoutId() {
        return R.id.sliding_layout;
    }

    @Override
    protected void initLibraries() {
        // Sets the rating prompt: no minimum install days, at least 3 launches, and a one-day
        // remind interval. monitor records this launch before the check on the next line. The
        // button listener only logs the pressed button's index.
        AppRate.with(this).setInstallDays(0).setLaunchTimes(3).setRemindInterval(1).setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int i) {
                Log.d(MainActivity.class.getName(), Integer.toString(i));
            }
        }).monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
        trackScreen();
    }

    @Override
    protected void setupViews() {
        // The player service is started before any fragment or player controller is created.
        PlayerCommands.startService(this);
        // Every screen switch goes through this navigator into content_frame.
        fragmentSwitcher = new FragmentNavigator(this, R.id.content_frame);
        searchFragment = SearchFragment.newInstance();
        downloadFragment = DownloadFragment.newInstance();
        topHitFragment = AllMusicFragment2.newInstance();
        genresFragment = CategoryFragment.newInstance();
        playlistFragment = PlaylistFragment.newInstance();
        libraryFragment = AllMusicFragment.newInstance();
        directoryFragment = MyDirectoryFragment.newInstance();
        sleepModeFragment = SleepModeFragment.newInstance();

        // The toolbar must be set as the action bar before the drawer is built with it.
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        setupDrawer();
        // The base setup runs last; by then this activity's fields are in place.
        super.setupViews();
    }

    @Override
    protected void scheduleIntentHandling() {
        // The launch intent is handled one second later on the main thread, not during setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleViewIntent(getIntent());
            }
        }, 1000);
    }

    private void setupDrawer() {
        AccountHeader header = new AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.drawable.header_bg)
                .build();

        DrawerBuilder builder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withAccountHeader(header);

        // With ads, the drawer starts on search and lists all eight items, in the order search,
        // download, top hit, genres, playlist, all songs, directory, sleep mode. Otherwise it
        // starts on the library and lists only four.
        if (shouldShowAds()) {
            fragmentSwitcher.replaceFragment(searchFragment, false);
            title = getString(menuTitleIds[0]);
            getSupportActionBar().setTitle(title);
            builder.addDrawerItems(new PrimaryDrawerItem().withName(menuTitleIds[0]).withIcon(R.drawable.ic_search).withIconTintingEnabled(true).withIdentifier(0L),
                    new PrimaryDrawerItem().withName(menuTitleIds[1]).withIcon(R.drawable.ic_download_cloud).withIconTintingEnabled(true).withIdentifier(1L),
                    new PrimaryDrawerItem().withName(menuTitleIds[6]).withIcon(R.drawable.ic_chart).withIconTintingEnabled(true).withIdentifier(6L),
                    new PrimaryDrawerItem().withName(menuTitleIds[7]).withIcon(R.drawable.ic_genres).withIconTintingEnabled(true).withIdentifier(7L),
                    new PrimaryDrawerItem().withName(menuTitleIds[2]).withIcon(R.drawable.ic_playlist_play).withIconTintingEnabled(true).withIdentifier(2L),
                    new PrimaryDrawerItem().withName(menuTitleIds[3]).withIcon(R.drawable.ic_library_music).withIconTintingEnabled(true).withIdentifier(3L),
                    new PrimaryDrawerItem().withName(menuTitleIds[4]).withIcon(R.drawable.ic_folder).withIconTintingEnabled(true).withIdentifier(4L),
                    new PrimaryDrawerItem().withName(menuTitleIds[5]).withIcon(R.drawable.ic_schedule).withIconTintingEnabled(true).withIdentifier(5L)
            );
        } else {
            fragmentSwitcher.replaceFragment(libraryFragment, false);
            title = getString(menuTitleIds[3]);
            getSupportActionBar().setTitle(title);
            builder.addDrawerItems(new PrimaryDrawerItem().withName(menuTitleIds[3]).withIcon(R.drawable.ic_library_music).withIconTintingEnabled(true).withIdentifier(3L),
                    new PrimaryDrawerItem().withName(menuTitleIds[4]).withIcon(R.drawable.ic_folder).withIconTintingEnabled(true).withIdentifier(4L),
                    new PrimaryDrawerItem().withName(menuTitleIds[2]).withIcon(R.drawable.ic_playlist_play).withIconTintingEnabled(true).withIdentifier(2L),
                    new PrimaryDrawerItem().withName(menuTitleIds[5]).withIcon(R.drawable.ic_schedule).withIconTintingEnabled(true).withIdentifier(5L)
            );
        }

        drawer = builder
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Each identifier from 0 to 7 maps to one of the fragments kept in fields,
                        // so switching reuses the same instances.
                        BaseFragment fragment = null;
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                fragment = searchFragment;
                                break;
                            case 1:
                                fragment = downloadFragment;
                                break;
                            case 2:
                                fragment = playlistFragment;
                                break;
                            case 3:
                                fragment = libraryFragment;
                                break;
                            case 4:
                                fragment = directoryFragment;
                                break;
                            case 5:
                                fragment = sleepModeFragment;
                                break;
                            case 6:
                                fragment = topHitFragment;
                                break;
                            case 7:
                                fragment = genresFragment;
                                break;
                        }
                        // The identifier also indexes the titles; for example, item 7 sets the
                        // genres title.
                        toolbar.setTitle(menuTitleIds[(int) drawerItem.getIdentifier()]);
                        fragmentSwitcher.replaceFragment(fragment, false);
                        // Returning false leaves the drawer to close itself after the click.
                        return false;
                    }
                })
                .withShowDrawerOnFirstLaunch(true)
                .build();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PlayerCommands.stopService(this);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the Back key first. Otherwise the base class collapses the panel or
        // shows the exit dialog.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void handleViewIntent(Intent intent) {
        // Only ACTION_VIEW intents for a file are handled; any other action, or a content URI that
        // names no file, is ignored. The opened file becomes a one-song list.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "file".equals(intent.getScheme())) {
            // The path comes straight from the file URI's data.
            File file = new File(intent.getData().getPath());
            Log.e("filePath", file.getAbsolutePath());
            ArrayList<Song> songList = new ArrayList<>();
            Song song = new Song();
            // The id is the hash of the absolute path, so opening the same file twice gives the
            // same id.
            song.setId(file.getAbsolutePath().hashCode());
            song.setLocalPath(file.getAbsolutePath());
            // The retriever is released in finally, whether or not reading the metadata failed.
            // Its release is declared to throw IOException, hence the inner catch.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String durationText = null;
            try {
                retriever.setDataSource(file.getAbsolutePath());
                durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The duration arrives as text in milliseconds, and missing or unreadable metadata
            // becomes 0. For example, "215000" becomes 215000.
            song.setDuration(TextUtils.isEmpty(durationText) ? 0 : Integer.parseInt(durationText));
            // The title is the file name without its extension; for example, "track.mp3" gives
            // "track".
            song.setTitle(FilenameUtils.removeExtension(file.getName()));
            songList.add(song);
            // Index 0 starts the list's only song.
            PlayerCommands.setSongs(this, songList, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity are handled at once, without the launch delay.
        handleViewIntent(intent);
    }

    /**
     * Sends a screen view for this activity to the app tracker.
     */
    public void trackScreen() {
        // The cast needs the application object to be a MainApplication.
        Tracker tracker = ((MainApplication) getApplication()).getTracker(BaseApplication.TrackerType.APP_TRACKER);
        tracker.setScreenName("Music Activity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Selects drawer item 0 and shows a new SearchFragment with "key_word" as its argument. The
     * new instance replaces the field, so later clicks on the search item show it too.
     */
    public void showSearch(String key) {
        drawer.setSelection(0L);
        Bundle arg = new Bundle();
        arg.putString("key_word", key);
        searchFragment = SearchFragment.newInstance(arg);
        fragmentSwitcher.replaceFragment(searchFragment, false);
    }

    /**
     * Same flow as showSearch, but the argument is passed under "genres".
     */
    public void showGenres(String genres) {
        drawer.setSelection(0L);
        Bundle arg = new Bundle();
        arg.putString("genres", genres);
        searchFragment = SearchFragment.newInstance(arg);
        fragmentSwitcher.replaceFragment(searchFragment, false);
    }
}
