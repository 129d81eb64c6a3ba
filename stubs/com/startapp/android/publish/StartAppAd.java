// Stand-in for the StartApp ad SDK's StartAppAd (not served): never ready, a load reports that no
// ad came, and nothing is shown.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
    }

    /**
     * No ad is ever served: the listener hears at once that none came.
     */
    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(null);
    }

    public void showAd() {
    }
}
