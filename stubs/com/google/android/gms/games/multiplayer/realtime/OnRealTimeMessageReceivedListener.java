package com.google.android.gms.games.multiplayer.realtime;

/**
 * Stand-in for Play Games (no games service here): receives the messages of a room.
 */
public interface OnRealTimeMessageReceivedListener {

    void onRealTimeMessageReceived(RealTimeMessage message);
}
