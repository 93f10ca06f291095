// Stand-in for Google Analytics (the analytics service is not rebuilt here), written for this
// project's callers only; not the real library.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        /**
         * Gives only the hit type, while the library's builder also takes other fields.
         */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
