/*
 * Receives a result map, copies its entries into the shared params map, and then passes params to
 * AppsFlyerLib.access$4300. Before that it sends params as JSON under the key
 * "deeplinkAttribution" to AppsFlyerLib.ˏ, as long as the weakly held Context still exists. On
 * failure it sends the same JSON and forwards the message to AppsFlyerLib.ˋॱ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$4 implements t.b {
    private AppsFlyerLib lib;
    private Map params;
    private WeakReference contextRef;

    AppsFlyerLib$4(AppsFlyerLib appsFlyerLib, Map map, WeakReference reference) {
        lib = appsFlyerLib;
        params = map;
        contextRef = reference;
    }

    @Override
    public final void ˎ(Map<String, String> map) {
        // Entries are copied key by key, so a key in the incoming map replaces a value of the same
        // key in params.
        for (String s : map.keySet())
            params.put(s, map.get(s));

        notifyAttribution(params);
        AppsFlyerLib.access$4300(params);
    }

    @Override
    public final void ॱ(String s) {
        // When AppsFlyerLib.ˋॱ is null, failure does nothing at all, not even the JSON
        // notification.
        if(AppsFlyerLib.ˋॱ != null) {
            notifyAttribution(params);
            AppsFlyerLib.ˋॱ.onAttributionFailure(s);
        }
    }

    private void notifyAttribution(Map map) {
        // The Context is held weakly, so once it has been collected the JSON is silently not sent.
        if(contextRef.get() != null) {
            String s = (new JSONObject(map)).toString();
            AppsFlyerLib.ˏ((Context)contextRef.get(), "deeplinkAttribution", s);
        }
    }
}
