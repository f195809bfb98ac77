package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games (no games service here): the signed-in player's invitation callback,
 * kept in the PlayGamesStore, and the inbox screen, an intent whose answer comes from whoever
 * runs the app.
 */
public class InvitationsClient {

    public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

    private final Player player;

    InvitationsClient(Player player) {
        this.player = player;
    }

    public Task<Void> registerInvitationCallback(InvitationCallback callback) {
        synchronized (PlayGamesStore.class) {
            PlayGamesStore.INVITATION_CALLBACKS.put(player.getPlayerId(), callback);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterInvitationCallback(InvitationCallback callback) {
        synchronized (PlayGamesStore.class) {
            boolean registered = PlayGamesStore.INVITATION_CALLBACKS.get(player.getPlayerId()) == callback;
            if (registered) {
                PlayGamesStore.INVITATION_CALLBACKS.remove(player.getPlayerId());
            }
            return Tasks.forResult(registered);
        }
    }

    public Task<Intent> getInvitationInboxIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_INVITATIONS));
    }
}
