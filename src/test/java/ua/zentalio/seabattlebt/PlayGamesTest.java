package ua.zentalio.seabattlebt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGamesStore;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, achievements, the leaderboard and the internet game, over the Play Games stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    @Test
    public void signInFromSettingsKeepsTheAccountUntilSignOut() {
        Harness game = new Harness();
        game.openSettings();
        game.click(R.id.sign_in_button);
        // A null name answers RESULT_CANCELED, which the activity reports in a dialog.
        answerSignIn(game, null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("cancelled"));

        game.click(R.id.sign_in_button);
        // The second attempt succeeds for the name given.
        answerSignIn(game, "ann");
        // Back leaves settings; reopening them shows the buttons for the signed-in state.
        game.activity.onBackPressed();
        game.openSettings();
        assertTrue(game.visible(R.id.sign_out_button));
        assertFalse(game.visible(R.id.sign_in_button));

        // A pause and resume keeps the button hidden while signed in. After sign-out, the same
        // steps keep it shown.
        game.controller.pause().resume();
        game.idle();
        assertFalse(MainActivity.signInButtonVisible);
        game.click(R.id.sign_out_button);
        assertTrue(MainActivity.signInButtonVisible);
        game.controller.pause().resume();
        game.idle();
        assertTrue(MainActivity.signInButtonVisible);
    }

    @Test
    public void achievementsOpenAndAFirstWinUnlocksAndScoresAndSinkingIncrementsOncePerGame() {
        Harness game = signedIn("bea");
        // The achievements corner, now signed in, opens the achievements screen instead of
        // sign-in.
        game.tap(new float[]{770, 450});
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(game.activity).getNextStartedActivity().getAction());
        game.startSinglePlayer();
        game.startBattle();
        SinglePlayerTest.sinkAll(game);
        // The store is queried by the activity's player id.
        String player = Harness.get(game.activity, "mPlayerId");
        assertTrue(PlayGamesStore.isUnlocked(player, "achievement_good_beginning"));
        // Ten ships sunk in one game still count as a single step.
        assertEquals(1, PlayGamesStore.steps(player, "achievement_right_on_target"));
        // A player with no leaderboard score yet gets the 2 of a win.
        LeaderboardsClient board = Harness.get(game.activity, "mLeaderboardsClient");
        assertEquals(2, board.loadCurrentPlayerLeaderboardScore("leaderboard_sea_battle_leaders", 2, 0)
                .getResult().get().getRawScore());
    }

    @Test
    public void leaderboardTakesUpAHigherScoreAndSubmitsTheRating() {
        // A score of 50 is submitted before the game signs in under the same name, so the activity
        // has to read it back.
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "cid")).getResult();
        LeaderboardsClient board = Games.getLeaderboardsClient(null, account);
        board.submitScore("leaderboard_sea_battle_leaders", 50);
        Harness game = signedIn("cid");
        assertEquals(50, game.activity.savedLeaderboardRating);
        game.tap(new float[]{770, 384});
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", shadowOf(game.activity).getNextStartedActivity().getAction());
        game.startSinglePlayer();
        game.startBattle();
        SinglePlayerTest.sinkAll(game);
        // 50 plus the 2 of a win gives 52.
        assertEquals(52, board.loadCurrentPlayerLeaderboardScore("leaderboard_sea_battle_leaders", 2, 0)
                .getResult().get().getRawScore());
    }

    @Test
    public void quickGameOnBothPlaysToTheEndAndLeavingEndsIt() {
        Harness a = signedIn("dan");
        Harness b = signedIn("eve");
        // Both sides go through the same menu path; startFromWaitingRoom then finds a waiting room
        // on each.
        for (Harness game : new Harness[]{a, b}) {
            internetMenu(game);
            game.click(R.id.button_quick_game);
        }
        startFromWaitingRoom(a, b);
        // The side whose currentPlayer is 1 moves first, and the assert requires it to be the one
        // with the smaller mMyId.
        Harness first = a.renderer.currentPlayer == 1 ? a : b;
        Harness second = first == a ? b : a;
        String firstId = Harness.get(first.activity, "mMyId");
        assertTrue(firstId.compareTo(Harness.get(second.activity, "mMyId")) < 0);

        // Each side sets only its own fleet; enemyShips is not touched here.
        first.setFleet("ownShips", Harness.FLEET);
        second.setFleet("ownShips", Harness.FLEET);
        first.startBattle();
        // The second side starts with a bare tap, without waiting for its camera.
        second.tap(new float[]{Harness.WIDTH / 2f, 2});
        BluetoothTest.waitUntil(() -> first.renderer.opponentStarted && second.renderer.opponentStarted, a, b);
        // (5, 5) is not a FLEET cell, so the first shot misses and the turn passes.
        first.tap(first.enemyCell(5, 5));
        first.later(800);
        BluetoothTest.waitUntil(() -> second.renderer.whoseTurn == 2 && second.renderer.changeCamPos, a, b);
        // 1100 ms lets the second side's camera turn before it shoots every ship.
        second.later(1100);
        SinglePlayerTest.sinkAll(second);
        BluetoothTest.waitUntil(() -> first.renderer.gameEnded, a, b);
        // The winner counts a player win, and the loss is counted in androidWin on the first side.
        assertEquals(1, second.activity.playerWin);
        assertEquals(1, first.activity.androidWin);
        assertTrue(PlayGamesStore.isUnlocked(Harness.get(second.activity, "mPlayerId"), "achievement_duelist"));

        first.click(R.id.b_new_game);
        second.click(R.id.b_new_game);
        for (Harness game : new Harness[]{a, b}) {
            game.click(R.id.internetGameButton);
            game.click(R.id.button_quick_game);
        }
        startFromWaitingRoom(a, b);
        // Reset, so the toast checked next can only come from the opponent leaving.
        ShadowToast.reset();
        // a learns that b has stopped on its next frame and falls back to the menu, with no game
        // to resume.
        b.controller.pause().stop();
        a.frame();
        assertEquals("Your opponent left the game", ShadowToast.getTextOfLatestToast());
        assertTrue(a.visible(R.id.b_new_game));
        assertFalse(a.visible(R.id.b_resume));
    }

    @Test
    public void anInvitationReachesThePlayerAndJoinsTheRoom() {
        Harness a = signedIn("fay");
        Harness b = signedIn("gus");
        internetMenu(a);
        a.click(R.id.button_invite_players);
        ShadowActivity.IntentForResult select = shadowOf(a.activity).getNextStartedActivityForResult();
        shadowOf(a.activity).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Games.EXTRA_PLAYER_IDS, new ArrayList<>(Collections.singletonList(Harness.get(b.activity, "mPlayerId")))));
        // Runs b's main looper, where the invitation's toast is shown.
        b.idle();
        assertEquals("fay is inviting you", ShadowToast.getTextOfLatestToast());

        internetMenu(b);
        b.click(R.id.button_see_invitations);
        ShadowActivity.IntentForResult inbox = shadowOf(b.activity).getNextStartedActivityForResult();
        // The inbox's answer is built by hand: b's incoming invitation id, with a as the joined
        // inviter.
        Invitation invitation = new Invitation(b.activity.mIncomingInvitationId,
                new Participant("p_1", new Player(Harness.get(a.activity, "mPlayerId"), "fay"), Participant.STATUS_JOINED));
        shadowOf(b.activity).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
        startFromWaitingRoom(a, b);
        // The inviter plays first.
        assertEquals(1, a.renderer.currentPlayer);
        assertEquals(2, b.renderer.currentPlayer);
    }

    /**
     * A new game signed in under the given name. The sign-in intent has to be started before
     * answerSignIn takes it.
     */
    private static Harness signedIn(String name) {
        Harness game = new Harness();
        game.activity.startSignInIntent();
        answerSignIn(game, name);
        return game;
    }

    private static void answerSignIn(Harness game, String name) {
        Intent answer = new Intent();
        // Without a name no account extra is added, and the result sent is RESULT_CANCELED.
        if (name != null) answer.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        ShadowActivity.IntentForResult asked = shadowOf(game.activity).getNextStartedActivityForResult();
        shadowOf(game.activity).receiveResult(asked.intent, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        // Runs whatever the result posted, such as the cancellation dialog.
        game.frame();
    }

    private static void internetMenu(Harness game) {
        game.click(R.id.b_new_game);
        game.click(R.id.internetGameButton);
    }

    /** Both get the waiting room once the room is connected; its OK answer starts the game. */
    private static void startFromWaitingRoom(Harness a, Harness b) {
        // One frame on each side, so both reach the point of starting their waiting room.
        a.frame();
        b.frame();
        for (Harness game : new Harness[]{a, b}) {
            ShadowActivity.IntentForResult room = shadowOf(game.activity).getNextStartedActivityForResult();
            assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", room.intent.getAction());
            // RESULT_OK with no data is the answer that moves each side into the internet game.
            shadowOf(game.activity).receiveResult(room.intent, Activity.RESULT_OK, null);
            game.frame();
            assertEquals(MainActivity.INTERNET_GAME, game.activity.gameMode);
        }
        // Final frames run what each side posted after starting.
        a.frame();
        b.frame();
    }
}
