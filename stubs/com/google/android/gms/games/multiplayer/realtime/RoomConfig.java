package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Play Games (no games service here): what a room is made or joined with.
 */
public class RoomConfig {

    private final Builder builder;

    /**
     * The config keeps the builder itself, so setter calls made on that builder after build change
     * configs already built, unlike Play Games, whose configs keep the values given at build; this
     * stub also has no variant setting.
     */
    private RoomConfig(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder(RoomUpdateCallback callback) {
        return new Builder(callback);
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public RoomUpdateCallback getRoomUpdateCallback() {
        return builder.roomUpdateCallback;
    }

    public RoomStatusUpdateCallback getRoomStatusUpdateCallback() {
        return builder.roomStatusUpdateCallback;
    }

    public OnRealTimeMessageReceivedListener getOnMessageReceivedListener() {
        return builder.messageReceivedListener;
    }

    public Bundle getAutoMatchCriteria() {
        return builder.autoMatchCriteria;
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return builder.invitedPlayerIds;
    }

    public String getInvitationId() {
        return builder.invitationId;
    }

    public static final class Builder {
        private final RoomUpdateCallback roomUpdateCallback;
        private RoomStatusUpdateCallback roomStatusUpdateCallback;
        private OnRealTimeMessageReceivedListener messageReceivedListener;
        private Bundle autoMatchCriteria;
        private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
        private String invitationId;

        private Builder(RoomUpdateCallback roomUpdateCallback) {
            this.roomUpdateCallback = roomUpdateCallback;
        }

        public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback) {
            roomStatusUpdateCallback = callback;
            return this;
        }

        public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener) {
            messageReceivedListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            autoMatchCriteria = criteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            invitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String id) {
            invitationId = id;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
