package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.multiplayer.InvitationCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Games service (no games service here): one in-process store shared by
 * every activity, holding the players, their achievements and leaderboard scores, the invitation
 * callbacks and the real-time rooms. Callbacks run on the main looper, as the service's do.
 */
public final class PlayGamesStore {

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final Map<String, Player> PLAYERS = new HashMap<>();
    static final Map<String, Set<String>> UNLOCKED = new HashMap<>();
    static final Map<String, Map<String, Integer>> STEPS = new HashMap<>();
    static final Map<String, Long> SCORES = new HashMap<>();
    static final Map<String, InvitationCallback> INVITATION_CALLBACKS = new HashMap<>();
    static final List<RealTimeMultiplayerClient.RoomState> ROOMS = new ArrayList<>();

    private PlayGamesStore() {
    }

    /** The player of an account name, made on its first sign-in. */
    static Player player(String accountName) {
        Player player = PLAYERS.get(accountName);
        if (player == null) {
            // Player ids count up in sign-in order and the display name is the account name
            // itself, whereas Play Games gives each player its own ids and chosen name.
            player = new Player("player_" + (PLAYERS.size() + 1), accountName);
            PLAYERS.put(accountName, player);
        }
        return player;
    }

    public static synchronized boolean isUnlocked(String playerId, String achievementId) {
        Set<String> unlocked = UNLOCKED.get(playerId);
        return unlocked != null && unlocked.contains(achievementId);
    }

    public static synchronized int steps(String playerId, String achievementId) {
        Map<String, Integer> steps = STEPS.get(playerId);
        Integer n = steps == null ? null : steps.get(achievementId);
        return n == null ? 0 : n;
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
