/*
 * Chooses between two ad networks and shows interstitials and banners through the chosen one.
 * initAds starts the StartApp SDK and stores the interstitial unit id. At most once a day it also
 * fetches a JSON config on a background thread, and that config's entry for this app's package
 * name sets the provider stored in AdPreferences. Each AdManager reads the provider once when it
 * is constructed, so a config fetched later only affects managers created after it;
 * showInterstitial and showBanner then branch on that provider.
 */
package com.norledor.base.ads;

import android.app.Activity;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norledor.base.navigation.HttpHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class AdManager {

    /**
     * Replaced by the ads_config_url string resource in initAds before any fetch runs.
     */
    private static String configUrl = "http://203.0.113.10/app_config/ads_config.txt";
    /**
     * Static so that every AdManager uses the unit id passed to initAds.
     */
    private static String interstitialUnitId;

    private Activity activity;
    private AdProvider provider;

    private StartAppAd startAppAd;
    private InterstitialAd interstitial;

    private AdView bannerView;

    public enum AdProvider {
        START_APP, ADMOB
    }

    /**
     * The stored timestamp defaults to 0, so the first run always fetches. After that, a fetch
     * happens only when more than DateUtils.DAY_IN_MILLIS (86,400,000 ms) has passed. On the skip
     * path the listener is called synchronously, so it must be non-null.
     */
    public static void initAds(final Activity activity, String startAppId, String interstitialUnitId, final AdLoadListener listener) {
        initStartApp(activity, startAppId);
        AdManager.interstitialUnitId = interstitialUnitId;
        configUrl = activity.getString(com.norledor.base.R.string.ads_config_url);

        long lastTimeStamp = AdPreferences.getInstance(activity).getTimeStamp();
        if (System.currentTimeMillis() - lastTimeStamp > DateUtils.DAY_IN_MILLIS) {  // more than 24 hours ago
            loadConfig(activity, listener);
        } else {
            listener.onFinished();
        }
    }

    /**
     * Only the StartApp provider needs a StartAppAd object; for ADMOB the field stays null and
     * interstitials are built per request.
     */
    public AdManager(Activity activity) {
        this.activity = activity;

        provider = AdPreferences.getInstance(activity).getAdProvider();
        if (provider == AdProvider.START_APP) {
            startAppAd = new StartAppAd(activity);
        }
    }

    /**
     * With START_APP, show=false does nothing. With ADMOB, a new interstitial is always requested,
     * and show decides whether it is displayed once loaded.
     */
    public void showInterstitial(boolean show) {

        if (provider == AdProvider.START_APP) {
            if (show) {
                loadAndShowStartAppAd();
            }
        } else if (provider == AdProvider.ADMOB) {
            loadInterstitial(show, interstitialUnitId);
        }

    }

    /**
     * Has effect only for ADMOB. The container stays hidden until the first ad loads, so an empty
     * banner area takes no space.
     */
    public void showBanner(final ViewGroup container, String unitId) {
        if (provider == AdProvider.ADMOB) {
            bannerView = new AdView(activity);
            container.addView(bannerView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            container.setVisibility(View.GONE);
            bannerView.setAdSize(AdSize.SMART_BANNER);
            bannerView.setAdUnitId(unitId);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerView.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    bannerView.setVisibility(View.GONE);
                    bannerView.setVisibility(View.GONE);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        }
    }

    /**
     * The timestamp is saved only after the JSON parses, so a failed download or unparsable text
     * keeps the old timestamp and the next initAds tries again. A config without this package's
     * key still restarts the one-day wait. The listener is posted to the UI thread whether or not
     * the fetch succeeded.
     */
    private static void loadConfig(final Activity activity, final AdLoadListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String readStringFromUrl = HttpHelper.readStringFromUrl(configUrl);
                    Log.d("Config json", readStringFromUrl);
                    org.json.JSONObject jsonObj = new org.json.JSONObject(readStringFromUrl);

                    String packageName = activity.getPackageName();
                    if (jsonObj.has(packageName)) {
                        // AdPreferences maps the integer to a provider: 1 means ADMOB and any
                        // other value means START_APP.
                        int value = jsonObj.getInt(packageName);

                        AdPreferences.getInstance(activity).setAdProvider(value);
                    }

                    AdPreferences.getInstance(activity).setTimeStamp(System.currentTimeMillis());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Each call builds a fresh InterstitialAd and replaces the field, so showAdmobInterstitial
     * acts on the latest request.
     */
    private void loadInterstitial(final boolean show, String unitId) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(unitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (show) {
                    showAdmobInterstitial();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        interstitial.loadAd(adRequest);
    }

    /**
     * Shows the ad only if one exists and it is loaded.
     */
    private void showAdmobInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    private static void initStartApp(Activity activity, String appId) {
        StartAppSDK.init(activity, "YOUR_STARTAPP_DEVELOPER_ID", appId, false);
    }

    /**
     * Loading right after showing prepares the next ad, so a later call finds isReady() true and
     * shows without waiting.
     */
    private void showStartAppAd() {
        try {
            startAppAd.showAd();
            startAppAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at once when an ad is already loaded; otherwise it loads one and shows it 500 ms after
     * it arrives. A failed load is ignored, so nothing appears.
     */
    private void loadAndShowStartAppAd() {
        if (startAppAd != null) {
            if (!startAppAd.isReady()) {
                startAppAd.loadAd(new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showStartAppAd();
                            }
                        }, 500);
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {

                    }
                });
            } else {
                showStartAppAd();
            }
        }
    }

    /**
     * Called once initAds has settled the provider, either right away or after the config fetch.
     */
    public interface AdLoadListener {
        void onFinished();
    }
}
