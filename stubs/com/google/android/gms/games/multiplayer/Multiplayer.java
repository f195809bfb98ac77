package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for Play Games (no games service here): the extras of the multiplayer screens'
 * answers.
 */
public final class Multiplayer {

    public static final String EXTRA_INVITATION = "invitation";
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

    private Multiplayer() {
    }
}
