package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games (no games service here): which scores a leaderboard query covers. The
 * stand-in keeps one all-time, public score per player.
 */
public final class LeaderboardVariant {

    /**
     * Only the all-time span and public collection exist here; Play Games also defines daily and
     * weekly spans and a social collection.
     */
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;

    private LeaderboardVariant() {
    }
}
