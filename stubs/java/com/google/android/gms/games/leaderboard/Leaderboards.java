/*
 * Stand-in for Google Play services (games sign-in and the advertising id, which can't be had
 * here). Only the members the project calls.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;


public class Leaderboards {
    public interface SubmitScoreResult extends Result {
    }

    /** Signed in and naming a leaderboard: submitted (the status message is its id). */
    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score) {
        // Answers at once without contacting Play Games, unlike the real service.
        final Status status = !client.isConnected() ? new Status(4, "sign in required")
                : id == null || id.isEmpty() ? new Status(2002, "leaderboard not found") : new Status(0, id);
        return new PendingResult<SubmitScoreResult>(() -> status);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", id);
    }
}
