// Stand-in for the ad SDK's InterstitialAd (not served): it never loads, so it never shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad is ever served: the listener hears at once that none came (3, no fill).
     */
    public void loadAd(AdRequest adRequest) {
        adListener.onAdFailedToLoad(3);
    }

    /**
     * Whether an ad is loaded and ready to show; never.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows a loaded ad; there is none.
     */
    public void show() {
    }
}
