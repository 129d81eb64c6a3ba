// Stand-in for the ad SDK's AdListener (not served): a() when an ad loaded, b() when one closed,
// onAdFailedToLoad when none came. The stand-ins only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
