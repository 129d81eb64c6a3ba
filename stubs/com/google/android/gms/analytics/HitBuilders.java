// Stand-in for the analytics SDK's HitBuilders (not served): b_3 builds an empty screen view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class b_3 {
        public Map<String, String> a() {
            return new HashMap<>();
        }
    }
}
