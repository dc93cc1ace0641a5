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

public class Achievements {
    public interface UpdateAchievementResult extends Result {
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        return update(client, id);
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        // numSteps is ignored; the library adds the steps and unlocks the achievement once it
        // reaches its total.
        return update(client, id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /** Signed in and naming an achievement: done (the status message is its id). */
    private static PendingResult<UpdateAchievementResult> update(GoogleApiClient client, String id) {
        final Status status = !client.isConnected() ? new Status(4, "sign in required")
                : id == null || id.isEmpty() ? new Status(3001, "achievement not found") : new Status(0, id);
        return new PendingResult<UpdateAchievementResult>(() -> status);
    }
}
