/*
 * Checks the attribution callback by building it with a parameter map and a weak reference to the
 * application context, calling its two methods with a received map and an error text, and then
 * reading the "appsflyer-data" preferences and the test listener's record of calls.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 26: the attribution callback merges what it receives and hands it on. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
	@Test
	public void attributionIsMergedSavedAndForwarded() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<>();
		// The listener writes each call as text so both the calls and their order can be asserted.
		AppsFlyerLib.ˋॱ = new AppsFlyerLib.AttributionListener() {
			@Override
			public void onAppOpenAttribution(Map<String, String> attribution) {
				heard.add("open " + new JSONObject(attribution));
			}

			@Override
			public void onAttributionFailure(String error) {
				heard.add("failure " + error);
			}
		};
		Map<String, String> params = new HashMap<>();
		params.put("campaign", "winter");
		// Expected to be replaced by the received map's "push" value.
		params.put("media_source", "old");
		AppsFlyerLib$4 callback = new AppsFlyerLib$4(new AppsFlyerLib(), params, new WeakReference<>(context));
		Map<String, String> received = new HashMap<>();
		received.put("media_source", "push");
		callback.ˎ(received);
		callback.ॱ("timeout");
		// Cleared so the static listener does not leak into later tests.
		AppsFlyerLib.ˋॱ = null;

		// Defaults to "{}", so a missing key fails the getString calls below instead of the parse.
		JSONObject saved = new JSONObject(context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
				.getString("deeplinkAttribution", "{}"));
		// The received value wins over the constructor's "old".
		assertEquals("push", saved.getString("media_source"));
		// A key present only in the constructor's map survives the merge.
		assertEquals("winter", saved.getString("campaign"));
		// Compared with params as it stands after the calls, and the open call must come before
		// the failure.
		assertEquals("open " + new JSONObject(params), heard.get(0));
		assertEquals("failure timeout", heard.get(1));
	}
}
