package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games (no games service here): the signed-in player.
 */
public class PlayersClient {

    private final Player player;

    PlayersClient(Player player) {
        this.player = player;
    }

    public Task<Player> getCurrentPlayer() {
        // Returns an already completed task holding the player passed in at construction, with no
        // call to the games service as Play Games makes.
        return Tasks.forResult(player);
    }
}
