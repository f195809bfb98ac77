package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Games real-time rooms (no games service here), kept in the PlayGamesStore
 * for two players: a quick game puts two players who ask for one into one room; an invitation
 * reaches the invited player's registered InvitationCallback and is accepted through join. As
 * players join, connect and leave, the room's callbacks are told on the main looper, and a
 * reliable message reaches the other joined participant's listener. The select-opponents and
 * waiting-room screens are intents whose answers come from whoever runs the app.
 */
public class RealTimeMultiplayerClient {

    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_WAITING_ROOM = "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM";
    /**
     * Every room here holds exactly two players, and the minimum and maximum in the auto-match
     * criteria are never read, unlike Play Games, whose real-time rooms take as many players as
     * the criteria ask.
     */
    private static final int PLAYERS_PER_ROOM = 2;
    private static final int STATUS_MESSAGE_SEND_FAILED = 7001;
    private static final int STATUS_NO_SUCH_ROOM = 7002;
    private static int roomCount;
    private static int tokenCount;

    private final Player player;

    RealTimeMultiplayerClient(Player player) {
        this.player = player;
    }

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    /**
     * Both counts are ignored in this stub, which returns a bare intent with its own action rather
     * than one that opens the Play Games opponent-selection screen.
     */
    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers) {
        return Tasks.forResult(new Intent(ACTION_SELECT_OPPONENTS));
    }

    /**
     * minParticipantsToStart is ignored and the intent carries only the room id, whereas Play
     * Games opens its waiting-room screen, which uses that count to decide when play may start.
     */
    public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
        return Tasks.forResult(new Intent(ACTION_WAITING_ROOM).putExtra("room", room.getRoomId()));
    }

    public Task<Void> create(final RoomConfig config) {
        synchronized (PlayGamesStore.class) {
            RoomState room = null;
            // The exclusive bit mask in the criteria is never read, so any two auto-match players
            // pair up here, unlike Play Games, which only matches players whose masks AND to zero.
            boolean autoMatch = config.getAutoMatchCriteria() != null;
            if (autoMatch && config.getInvitedPlayerIds().isEmpty()) {
                for (RoomState open : PlayGamesStore.ROOMS) {
                    int joined = open.joined().size();
                    if (open.autoMatch && joined > 0 && joined < PLAYERS_PER_ROOM && open.member(player) == null) {
                        room = open;
                        break;
                    }
                }
            }
            if (room == null) {
                room = new RoomState("room_" + (++roomCount), autoMatch);
                PlayGamesStore.ROOMS.add(room);
            }
            Member me = room.add(player, config);
            final Room snapshot = room.snapshot();
            PlayGamesStore.post(new Runnable() {
                @Override
                public void run() {
                    config.getRoomUpdateCallback().onRoomCreated(GamesCallbackStatusCodes.OK, snapshot);
                }
            });
            for (String invitedId : config.getInvitedPlayerIds()) {
                for (Player invited : PlayGamesStore.PLAYERS.values()) {
                    if (invited.getPlayerId().equals(invitedId)) {
                        room.members.add(new Member(room.nextParticipantId(), invited, Participant.STATUS_INVITED, null));
                        final InvitationCallback callback = PlayGamesStore.INVITATION_CALLBACKS.get(invitedId);
                        final Invitation invitation = new Invitation(room.roomId, me.participant());
                        if (callback != null) {
                            PlayGamesStore.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onInvitationReceived(invitation);
                                }
                            });
                        }
                    }
                }
            }
            room.peerJoined(me);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> join(final RoomConfig config) {
        synchronized (PlayGamesStore.class) {
            for (RoomState room : PlayGamesStore.ROOMS) {
                if (room.roomId.equals(config.getInvitationId())) {
                    Member me = room.add(player, config);
                    final Room snapshot = room.snapshot();
                    PlayGamesStore.post(new Runnable() {
                        @Override
                        public void run() {
                            config.getRoomUpdateCallback().onJoinedRoom(GamesCallbackStatusCodes.OK, snapshot);
                        }
                    });
                    room.peerJoined(me);
                    return Tasks.forResult(null);
                }
            }
        }
        return Tasks.forException(new ApiException(new Status(STATUS_NO_SUCH_ROOM)));
    }

    public Task<Void> leave(final RoomConfig config, final String roomId) {
        synchronized (PlayGamesStore.class) {
            RoomState room = find(roomId);
            Member me = room == null ? null : room.member(player);
            if (me != null && me.status == Participant.STATUS_JOINED) {
                me.status = Participant.STATUS_LEFT;
                final Room snapshot = room.snapshot();
                final List<String> left = Collections.singletonList(me.participantId);
                for (Member other : room.joined()) {
                    final RoomStatusUpdateCallback callback = other.config.getRoomStatusUpdateCallback();
                    PlayGamesStore.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPeerLeft(snapshot, left);
                        }
                    });
                }
            }
        }
        PlayGamesStore.post(new Runnable() {
            @Override
            public void run() {
                config.getRoomUpdateCallback().onLeftRoom(GamesCallbackStatusCodes.OK, roomId);
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, final String recipientParticipantId,
                                             final ReliableMessageSentCallback callback) {
        synchronized (PlayGamesStore.class) {
            RoomState room = find(roomId);
            Member from = room == null ? null : room.member(player);
            Member to = null;
            if (room != null) {
                for (Member m : room.joined()) {
                    if (m.participantId.equals(recipientParticipantId)) {
                        to = m;
                    }
                }
            }
            if (from == null || to == null) {
                return Tasks.forException(new ApiException(new Status(STATUS_MESSAGE_SEND_FAILED)));
            }
            final int token = ++tokenCount;
            final OnRealTimeMessageReceivedListener listener = to.config.getOnMessageReceivedListener();
            final RealTimeMessage message = new RealTimeMessage(from.participantId, messageData.clone());
            PlayGamesStore.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRealTimeMessageReceived(message);
                    callback.onRealTimeMessageSent(GamesCallbackStatusCodes.OK, token, recipientParticipantId);
                }
            });
            return Tasks.forResult(token);
        }
    }

    private static RoomState find(String roomId) {
        for (RoomState room : PlayGamesStore.ROOMS) {
            if (room.roomId.equals(roomId)) {
                return room;
            }
        }
        return null;
    }

    static final class Member {
        final String participantId;
        final Player player;
        int status;
        RoomConfig config;

        Member(String participantId, Player player, int status, RoomConfig config) {
            this.participantId = participantId;
            this.player = player;
            this.status = status;
            this.config = config;
        }

        Participant participant() {
            return new Participant(participantId, player, status);
        }
    }

    static final class RoomState {
        final String roomId;
        final boolean autoMatch;
        final List<Member> members = new ArrayList<>();

        RoomState(String roomId, boolean autoMatch) {
            this.roomId = roomId;
            this.autoMatch = autoMatch;
        }

        String nextParticipantId() {
            return "p_" + (members.size() + 1);
        }

        Member member(Player player) {
            for (Member m : members) {
                if (m.player == player) {
                    return m;
                }
            }
            return null;
        }

        List<Member> joined() {
            List<Member> joined = new ArrayList<>();
            for (Member m : members) {
                if (m.status == Participant.STATUS_JOINED) {
                    joined.add(m);
                }
            }
            return joined;
        }

        /** Joins the player, or turns its invitation into a joined place. */
        Member add(Player player, RoomConfig config) {
            Member m = member(player);
            if (m == null) {
                m = new Member(nextParticipantId(), player, Participant.STATUS_JOINED, config);
                members.add(m);
            }
            m.status = Participant.STATUS_JOINED;
            m.config = config;
            return m;
        }

        Room snapshot() {
            ArrayList<Participant> participants = new ArrayList<>();
            for (Member m : members) {
                participants.add(m.participant());
            }
            return new Room(roomId, participants);
        }

        /** Tells the others that the newcomer joined, and connects the room once it is full. */
        void peerJoined(Member newcomer) {
            final Room snapshot = snapshot();
            final List<String> joinedIds = Collections.singletonList(newcomer.participantId);
            List<Member> joined = joined();
            // Only onPeerJoined, onConnectedToRoom and onRoomConnected go out as a room fills;
            // this stub never sends onRoomConnecting, onPeersConnected or onP2PConnected, which
            // Play Games also reports while a room connects.
            for (Member m : joined) {
                final RoomConfig config = m.config;
                final boolean full = joined.size() == PLAYERS_PER_ROOM;
                final boolean other = m != newcomer;
                PlayGamesStore.post(new Runnable() {
                    @Override
                    public void run() {
                        RoomStatusUpdateCallback callback = config.getRoomStatusUpdateCallback();
                        if (other) {
                            callback.onPeerJoined(snapshot, joinedIds);
                        }
                        if (full) {
                            callback.onConnectedToRoom(snapshot);
                            config.getRoomUpdateCallback().onRoomConnected(GamesCallbackStatusCodes.OK, snapshot);
                        }
                    }
                });
            }
        }
    }
}
