package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

/**
 * Stand-in for Play Games (no games service here): a player's place in a room, as it stood when
 * the room was reported.
 */
public class Participant {

    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String participantId;
    private final Player player;
    private final int status;

    public Participant(String participantId, Player player, int status) {
        this.participantId = participantId;
        this.player = player;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    public Player getPlayer() {
        return player;
    }

    public int getStatus() {
        return status;
    }

    public String getDisplayName() {
        // A null player throws here; a Play Games participant still has a display name when
        // getPlayer returns null.
        return player.getDisplayName();
    }
}
