package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

/**
 * Stand-in for Play Games (no games service here): an invitation to a room; its id is the
 * room's id.
 */
public class Invitation implements Parcelable {

    private final String invitationId;
    private final Participant inviter;

    public Invitation(String invitationId, Participant inviter) {
        this.invitationId = invitationId;
        this.inviter = inviter;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public Participant getInviter() {
        return inviter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invitationId);
        dest.writeString(inviter.getParticipantId());
        dest.writeString(inviter.getPlayer().getPlayerId());
        dest.writeString(inviter.getDisplayName());
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            String id = in.readString();
            String participantId = in.readString();
            Player player = new Player(in.readString(), in.readString());
            // The inviter's status is not parcelled and always reads back as joined, whereas a
            // Play Games invitation keeps its inviter's full participant data across a parcel.
            return new Invitation(id, new Participant(participantId, player, Participant.STATUS_JOINED));
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
