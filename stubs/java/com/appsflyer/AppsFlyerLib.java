/*
 * Stand-in for the attribution SDK's entry class (an attribution service that can't be had
 * here): keeps the values the project's AppsFlyerLib$4 saves and hands attribution results to
 * the listener. It has no anonymous classes, so javac's names do not clash with AppsFlyerLib$4.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    static final String PREFERENCES = "appsflyer-data";

    /** What the game hears of attribution. */
    public interface AttributionListener {
        void onAppOpenAttribution(Map<String, String> attribution);

        void onAttributionFailure(String error);
    }

    /** The game's attribution listener, null until the game sets one. */
    public static AttributionListener ˋॱ;

    /** Forwards merged attribution values to the listener. */
    static void access$4300(Map map) {
        if (ˋॱ != null) {
            ˋॱ.onAppOpenAttribution(map);
        }
    }

    /** Saves a value under a key in the SDK's preferences. */
    static void ˏ(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
