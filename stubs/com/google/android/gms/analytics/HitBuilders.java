// Stand-in for the analytics SDK's HitBuilders (not served): ScreenViewBuilder builds an empty
// screen view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
