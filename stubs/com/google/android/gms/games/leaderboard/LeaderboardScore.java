package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games (no games service here): a player's score on a leaderboard.
 */
public class LeaderboardScore {

    private final long rawScore;

    /**
     * Built from a raw score alone here; in Play Games LeaderboardScore is an interface that also
     * gives rank, display score and score holder.
     */
    public LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
