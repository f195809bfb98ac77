package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * Stand-in for Play Games (no games service here): a room as it stood when it was reported.
 */
public class Room {

    private final String roomId;
    private final ArrayList<Participant> participants;

    /**
     * Only an id and participants here; a Play Games room also reports its status, creator and
     * auto-match criteria.
     */
    public Room(String roomId, ArrayList<Participant> participants) {
        this.roomId = roomId;
        this.participants = participants;
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    /** The participant id of a player in this room, or null. */
    public String getParticipantId(String playerId) {
        for (Participant p : participants) {
            if (p.getPlayer().getPlayerId().equals(playerId)) {
                return p.getParticipantId();
            }
        }
        return null;
    }
}
