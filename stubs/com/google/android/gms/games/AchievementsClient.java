package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games (no games service here): unlocks and increments achievements of the
 * signed-in player in the PlayGamesStore. The achievements screen is an intent whose answer
 * comes from whoever runs the app.
 */
public class AchievementsClient {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Player player;

    AchievementsClient(Player player) {
        this.player = player;
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String achievementId) {
        synchronized (PlayGamesStore.class) {
            Map<String, Set<String>> unlocked = PlayGamesStore.UNLOCKED;
            if (!unlocked.containsKey(player.getPlayerId())) {
                unlocked.put(player.getPlayerId(), new HashSet<String>());
            }
            unlocked.get(player.getPlayerId()).add(achievementId);
        }
    }

    /**
     * Steps only add up in memory here, with no limit; Play Games caps them at the achievement's
     * total and unlocks it then, which this stub never does.
     */
    public void increment(String achievementId, int numSteps) {
        synchronized (PlayGamesStore.class) {
            Map<String, Map<String, Integer>> steps = PlayGamesStore.STEPS;
            if (!steps.containsKey(player.getPlayerId())) {
                steps.put(player.getPlayerId(), new HashMap<String, Integer>());
            }
            Map<String, Integer> own = steps.get(player.getPlayerId());
            Integer n = own.get(achievementId);
            own.put(achievementId, (n == null ? 0 : n) + numSteps);
        }
    }
}
