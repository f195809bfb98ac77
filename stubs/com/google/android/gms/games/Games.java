package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games (no games service here): the clients of a signed-in account, all
 * working on the in-process PlayGamesStore.
 */
public final class Games {

    /** The invited player ids in the select-opponents screen's answer. */
    public static final String EXTRA_PLAYER_IDS = "players";

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(player(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(player(account));
    }

    public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        return new RealTimeMultiplayerClient(player(account));
    }

    public static InvitationsClient getInvitationsClient(Activity activity, GoogleSignInAccount account) {
        return new InvitationsClient(player(account));
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(player(account));
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    /**
     * Looks the player up by the account's display name here, which Play Games does not do.
     */
    private static Player player(GoogleSignInAccount account) {
        synchronized (PlayGamesStore.class) {
            return PlayGamesStore.player(account.getDisplayName());
        }
    }
}
