package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for Play Games (no games service here): told of invitations to the signed-in player.
 */
public abstract class InvitationCallback {

    public abstract void onInvitationReceived(Invitation invitation);

    public abstract void onInvitationRemoved(String invitationId);
}
