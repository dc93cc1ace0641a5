/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Only the members the
 * project calls. Login and game requests go through an activity result, as on a device: the
 * activity that asked gets the answer in onActivityResult and hands it to the CallbackManager.
 */
package com.facebook.appevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Records each event in the app's preferences ("facebook-app-events", key "events", a JSON array). */
public class AppEventsLogger {
    private final SharedPreferences preferences;

    private AppEventsLogger(Context context) {
        preferences = context.getSharedPreferences("facebook-app-events", Context.MODE_PRIVATE);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    private synchronized void record(String eventName, Double valueToSum, Bundle parameters) {
        try {
            JSONArray events = new JSONArray(preferences.getString("events", "[]"));
            JSONObject event = new JSONObject().put("name", eventName);
            if (valueToSum != null) {
                event.put("valueToSum", valueToSum.doubleValue());
            }
            if (parameters != null) {
                JSONObject params = new JSONObject();
                for (String key : parameters.keySet()) {
                    // Any value is kept as its string; the Facebook SDK takes only string and
                    // number values and rejects others.
                    params.put(key, String.valueOf(parameters.get(key)));
                }
                event.put("parameters", params);
            }
            preferences.edit().putString("events", events.put(event).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
