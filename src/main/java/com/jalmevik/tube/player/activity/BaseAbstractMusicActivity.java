/*
 * Sets up the shared music player screen: a sliding-up panel with two player controller fragments,
 * a song-info pager, ads, and a broadcast receiver that reacts to player actions. Subclasses
 * supply the four view ids, and setupViews looks them up, so their layout must already be in
 * place. The panel listener keeps panelExpanded in step with the panel, and the container click
 * handler and the back key read it. The receiver is registered at the end of setupViews and
 * unregistered in onDestroy. The Back key and the exit dialog lead either to stopping playback and
 * finishing, or to sending the app to the home screen.
 */
package com.jalmevik.tube.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norledor.base.activity.BaseAppCompatActivity;
import com.norledor.base.ads.AdManager;
import com.norledor.base.utils.CountryUtils;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.SongInfoPagerAdapter;
import com.jalmevik.tube.player.media_controller.PlaybackControl;
import com.jalmevik.tube.player.media_controller.PlayerCommands;
import com.jalmevik.tube.player.media_controller.PlayerControllerFragment;
import com.pixplicity.multiviewpager.MultiViewPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Arrays;
import java.util.Locale;

public abstract class BaseAbstractMusicActivity extends BaseAppCompatActivity implements PlaybackControl {

    private SlidingUpPanelLayout slidingLayout;
    private PlayerControllerFragment playerControllerFragment;
    private AdManager adManager;
    private boolean panelExpanded = false;

    @Override
    protected void setupViews() {
        // The ad container is looked up now and captured by the callback, so the banner goes into
        // it only after ad initialisation has finished.
        ViewGroup adContainer = findViewById(R.id.adContainer);
        AdManager.initAds(this, "YOUR_AD_APP_ID", "YOUR_AD_UNIT_ID",
                new AdManager.AdLoadListener() {
                    @Override
                    public void onFinished() {
                        // adManager stays null until this callback runs; nothing else in this
                        // class reads it.
                        adManager = new AdManager(BaseAbstractMusicActivity.this);
                        adManager.showBanner(adContainer, "YOUR_BANNER_AD_UNIT_ID");
                        // The banner is shown in every country, but the interstitial only where
                        // shouldShowAds allows it.
                        if (shouldShowAds()) {
                            adManager.showInterstitial(true);
                        }
                    }
                });
        slidingLayout = findViewById(getSlidingLayoutId());
        MultiViewPager pager = findViewById(getPagerId());
        pager.setAdapter(new SongInfoPagerAdapter(getSupportFragmentManager()));

        // Only the NORMAL controller is kept in a field, because the panel listener changes its
        // mode and alpha; the BOTTOM one needs no later access.
        playerControllerFragment = PlayerControllerFragment.newInstance(PlayerControllerFragment.PlayerPosition.NORMAL);
        PlayerControllerFragment playerBottomFragment = PlayerControllerFragment.newInstance(PlayerControllerFragment.PlayerPosition.BOTTOM);
        // A tap on the player container toggles the panel. The last expanded or collapsed event
        // decides the direction.
        findViewById(getPlayerContainerId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelExpanded) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });
        // Each fragment goes in through its own transaction; commit runs them later, not at once.
        getSupportFragmentManager().beginTransaction().add(getPlayerContainerId(), playerControllerFragment).commit();
        getSupportFragmentManager().beginTransaction().add(getPlayerBottomContainerId(),
                playerBottomFragment).commit();
        setupPanelListener();

        registerActionReceiver();
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.song.information");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.close.player");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop");
        registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (panelExpanded) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            showExitDialog();
        }
    }

    private void setupPanelListener() {
        // panelExpanded changes only on the collapsed and expanded events; anchored and hidden
        // leave it as it was.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // While the panel slides, the NORMAL controller fades out: alpha is 1 -
                // slideOffset, so an offset of 0.25 gives 0.75 and a fully open panel gives 0.
                playerControllerFragment.setController(PlayerControllerFragment.PlayerPosition.NORMAL);
                playerControllerFragment.setControlsAlpha(1 - slideOffset);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                playerControllerFragment.setController(PlayerControllerFragment.PlayerPosition.NORMAL);
                panelExpanded = false;
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Once fully expanded, the controller switches to its TOP layout; collapsing
                // switches it back to NORMAL.
                playerControllerFragment.setController(PlayerControllerFragment.PlayerPosition.TOP);
                panelExpanded = true;
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });
    }

    protected abstract int getSlidingLayoutId();

    protected abstract int getPagerId();

    protected abstract int getPlayerContainerId();

    protected abstract int getPlayerBottomContainerId();

    /**
     * Ads are shown only when a country code is known and is not in the country_list resource. A
     * null or empty code gives false. The code is upper-cased with Locale.US before the lookup, so
     * "ab" matches an "AB" entry.
     */
    protected boolean shouldShowAds() {
        String countryCode = CountryUtils.getCountryCode(this);
        String[] countryList = getResources().getStringArray(R.array.country_list);
        return !TextUtils.isEmpty(countryCode) && !Arrays.asList(countryList).contains(countryCode.toUpperCase(Locale.US));
    }

    public void stopPlayerAndFinish() {
        // The playback service is stopped before the activity finishes, so no playback outlives an
        // exit.
        PlayerCommands.stopService(this);
        finish();
    }

    public void goToHome() {
        // Sends the user to the home screen while this activity and the player service keep
        // running.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    protected void showExitDialog() {
        // Exit stops the player and finishes; Minimize only goes home.
        new MaterialDialog.Builder(this)
                .title(R.string.exit)
                .content(R.string.exit_app_message)
                .positiveText(R.string.exit)
                .negativeText(R.string.minimize)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        stopPlayerAndFinish();
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        goToHome();
                    }
                })
                .show();
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sets the class loader used to unmarshal this intent's extras.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            if ("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs".equals(action)) {
                Logger.info("ACTION_CONTROLLER_SET_SONGS in activity");
                // A new song list collapses the panel so the player shows in its normal position.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else if ("com.jalmevik.tube.mp3.playeraction.media.song.information".equals(action)) {
                Logger.info("ACTION_SONG_INFORMATION in activity");
            } else if ("com.jalmevik.tube.mp3.playeraction.media.controller.close.player".equals(action)
                    || "com.jalmevik.tube.mp3.playeraction.schedule.controller.stop".equals(action)) {
                Logger.info("ACTION_CONTROLLER_CLOSE_PLAYER in activity");
                // Closing the player or a scheduled stop hides the panel entirely, not just
                // collapses it.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    };
}
