package com.google.android.gms.games.multiplayer.realtime;

/**
 * Stand-in for Play Games (no games service here): a message from another participant.
 */
public class RealTimeMessage {

    private final String senderParticipantId;
    private final byte[] messageData;

    /**
     * Lacks the isReliable flag a Play Games message carries.
     */
    public RealTimeMessage(String senderParticipantId, byte[] messageData) {
        this.senderParticipantId = senderParticipantId;
        this.messageData = messageData;
    }

    public String getSenderParticipantId() {
        return senderParticipantId;
    }

    public byte[] getMessageData() {
        return messageData;
    }
}
