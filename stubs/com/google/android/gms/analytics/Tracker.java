// Stand-in for the analytics SDK's Tracker (not served): records and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /**
     * Sets the screen name of the following hits.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
