package com.google.android.gms.games;

/**
 * Stand-in for Play Games (no games service here): the status a room callback reports.
 */
public final class GamesCallbackStatusCodes {

    public static final int OK = 0;

    private GamesCallbackStatusCodes() {
    }
}
