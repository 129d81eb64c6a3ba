// Stand-in for the ad SDK's banner AdView (not served): an empty view that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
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
}
