package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games (no games service here): keeps each player's best submitted score per
 * leaderboard in the PlayGamesStore. The leaderboard screen is an intent whose answer comes from
 * whoever runs the app.
 */
public class LeaderboardsClient {

    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard", leaderboardId));
    }

    /**
     * timeSpan and collection are ignored here; Play Games scopes the score by them.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        synchronized (PlayGamesStore.class) {
            Long score = PlayGamesStore.SCORES.get(key(leaderboardId));
            return Tasks.forResult(new AnnotatedData<>(score == null ? null : new LeaderboardScore(score)));
        }
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (PlayGamesStore.class) {
            Long best = PlayGamesStore.SCORES.get(key(leaderboardId));
            // Higher always wins here, whatever order Play Games sets for the leaderboard.
            if (best == null || score > best) {
                PlayGamesStore.SCORES.put(key(leaderboardId), score);
            }
        }
    }

    private String key(String leaderboardId) {
        return player.getPlayerId() + "/" + leaderboardId;
    }
}
