/*
 * Stand-in for Google Play services (games sign-in and the advertising id, which can't be had
 * here). Only the members the project calls.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/** Keeps each achievement's steps in memory; an unlocked one has a step count of -1. */
public class Achievements {
    public interface UpdateAchievementResult extends Result {
        String getAchievementId();
    }

    private final Map<String, Integer> steps = new HashMap<>();

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        return update(client, id, -1);
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        return update(client, id, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private synchronized PendingResult<UpdateAchievementResult> update(GoogleApiClient client, final String id, int numSteps) {
        final Status status;
        if (!client.isConnected()) {
            status = new Status(4, "sign in required");
        } else if (id == null || id.isEmpty()) {
            status = new Status(3001, "achievement not found");
        } else {
            int current = steps.containsKey(id) ? steps.get(id) : 0;
            int next = numSteps < 0 || current < 0 ? -1 : current + numSteps;
            steps.put(id, next);
            status = new Status(0, id);
        }
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            @Override
            public String getAchievementId() {
                return id;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
