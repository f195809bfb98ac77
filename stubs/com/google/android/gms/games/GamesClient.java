package com.google.android.gms.games;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games (no games service here). The activation hint is what a tapped
 * invitation notification would start the app with; there are no notifications here, so there is
 * no hint.
 */
public class GamesClient {

    GamesClient() {
    }

    /**
     * Always null here; Play Games gives the tapped invitation's hint.
     */
    public Task<Bundle> getActivationHint() {
        return Tasks.forResult(null);
    }
}
