package com.google.android.gms.games.multiplayer.realtime;

/**
 * Stand-in for Play Games (no games service here): told when the own player's room is made,
 * joined, left or connected.
 */
public abstract class RoomUpdateCallback {

    public abstract void onRoomCreated(int statusCode, Room room);

    public abstract void onJoinedRoom(int statusCode, Room room);

    public abstract void onLeftRoom(int statusCode, String roomId);

    public abstract void onRoomConnected(int statusCode, Room room);
}
