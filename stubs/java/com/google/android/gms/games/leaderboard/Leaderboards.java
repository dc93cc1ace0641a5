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

import java.util.HashMap;
import java.util.Map;

/** Keeps each leaderboard's best score in memory. */
public class Leaderboards {
    public interface SubmitScoreResult extends Result {
        long getBestScore();
    }

    private final Map<String, Long> best = new HashMap<>();

    public synchronized PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score) {
        final Status status;
        final long bestScore;
        if (!client.isConnected()) {
            status = new Status(4, "sign in required");
            bestScore = 0;
        } else if (id == null || id.isEmpty()) {
            status = new Status(2002, "leaderboard not found");
            bestScore = 0;
        } else {
            bestScore = Math.max(score, best.containsKey(id) ? best.get(id) : Long.MIN_VALUE);
            best.put(id, bestScore);
            status = new Status(0, id);
        }
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
            @Override
            public long getBestScore() {
                return bestScore;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", id);
    }
}
