// Stand-in for the ad SDK's AdListener (not served): onAdLoaded when an ad loaded, onAdClosed when
// one closed, onAdFailedToLoad when none came. The stand-ins only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
