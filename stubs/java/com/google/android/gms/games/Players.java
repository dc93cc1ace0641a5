/*
 * Stand-in for Google Play services (games sign-in and the advertising id, which can't be had
 * here). Only the members the project calls.
 */
package com.google.android.gms.games;

import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

public class Players {
    /** The signed-in player's id: made once for the app and kept; null when not connected. */
    public String getCurrentPlayerId(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        SharedPreferences preferences = client.getContext().getSharedPreferences("games-player", 0);
        String id = preferences.getString("playerId", null);
        if (id == null) {
            id = "player-" + UUID.randomUUID();
            preferences.edit().putString("playerId", id).apply();
        }
        return id;
    }
}
