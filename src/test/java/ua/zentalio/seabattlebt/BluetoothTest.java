/*
 * Plays the Bluetooth flows of two Harness-driven activities against Robolectric's Bluetooth
 * shadows. connect() sets up the usual case: both sides choose Bluetooth so each listens, B picks
 * A's address from the device list, and A's shadow server socket accepts B. Link then copies each
 * socket's output into the other's input on background threads. Because the service works on its
 * own threads, tests call waitUntil, which advances frames on every harness and polls a condition.
 * Tests either drive both games through taps or write raw messages into one side's input to see
 * how it routes them.
 */
package ua.zentalio.seabattlebt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Two players over Bluetooth; Robolectric's Bluetooth shadows are the devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String ADDRESS_A = "00:11:22:33:44:AA";
    private static final String ADDRESS_B = "00:11:22:33:44:BB";
    private BluetoothAdapter adapter;

    @Before
    public void adapterOn() {
        // Every test starts with an enabled adapter and two named remote devices; these names are
        // what the "Connected to" toasts show.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(ADDRESS_A)).setName("Phone A");
        shadowOf(adapter.getRemoteDevice(ADDRESS_B)).setName("Phone B");
    }

    @Test
    public void bluetoothAsksToEnableThenListens() {
        // Starting disabled makes choosing Bluetooth ask the system to enable it.
        shadowOf(adapter).setEnabled(false);
        Harness game = new Harness();
        game.click(R.id.b_new_game);
        game.click(R.id.b_bluetooth);
        ShadowActivity.IntentForResult asked = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(game.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A frame lets the activity handle the cancelled result, which returns to the main menu
        // with a toast.
        game.frame();
        assertEquals("Bluetooth was not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(game.visible(R.id.b_new_game));

        shadowOf(adapter).setEnabled(true);
        game.click(R.id.b_new_game);
        game.click(R.id.b_bluetooth);
        // Once enabled, choosing Bluetooth starts the service at once; the waiting side is player
        // 1 and is offered a Connect button.
        assertEquals(1, service(game).getState());
        assertEquals("Waiting for opponent…", ShadowToast.getTextOfLatestToast());
        assertEquals(1, game.renderer.currentPlayer);
        assertTrue(game.visible(R.id.b_connect));
        game.click(R.id.b_show_me);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(game.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectPicksADeviceFromTheListAndConnects() {
        // One paired device means the list opens with one row; discovery adds the second.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS_A)));
        Harness game = new Harness();
        game.click(R.id.b_new_game);
        game.click(R.id.b_bluetooth);
        game.click(R.id.b_connect);
        ShadowActivity.IntentForResult list = shadowOf(game.activity).getNextStartedActivityForResult();
        // Cancelling the picker leaves the Connect button so the player can try again.
        shadowOf(game.activity).receiveResult(list.intent, Activity.RESULT_CANCELED, null);
        assertTrue(game.visible(R.id.b_connect));

        game.click(R.id.b_connect);
        list = shadowOf(game.activity).getNextStartedActivityForResult();
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup().get();
        ListView view = devices.findViewById(R.id.devices);
        assertEquals(1, view.getCount());
        devices.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS_B)));
        // After the found broadcast is handled, row 1 is Phone B, the row picked next.
        game.idle();
        assertEquals(2, view.getCount());
        view.performItemClick(view, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        Intent picked = shadowOf(devices).getResultIntent();
        assertEquals(ADDRESS_B, picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // Feeding the picked intent back starts the connection on the service's threads, so the
        // test polls instead of asserting at once.
        shadowOf(game.activity).receiveResult(list.intent, Activity.RESULT_OK, picked);
        waitUntil(() -> game.activity.gameMode == MainActivity.BT_GAME, game);
        assertTrue(ShadowToast.showedToast("Connected to Phone B"));
        game.frame();
        // The connecting side becomes player 2 and waits for the opponent's first shot.
        assertEquals(2, game.renderer.currentPlayer);
        assertEquals(10f, game.renderer.eyeX, 0);
        assertTrue(ShadowToast.showedToast("You are player 2: your opponent shoots first"));
    }

    @Test
    public void aWholeGameBetweenTwoDevices() {
        Harness a = new Harness();
        Harness b = new Harness();
        // A listened and B connected, so A is player 1 and B player 2.
        Link link = connect(a, b);
        assertEquals(1, a.renderer.currentPlayer);
        assertEquals(2, b.renderer.currentPlayer);
        assertTrue(ShadowToast.showedToast("You are player 1: you shoot first"));
        assertTrue(ShadowToast.showedToast("Connected to Phone A") && ShadowToast.showedToast("Connected to Phone B"));

        // Both sides use the same fleet string, which A then receives as opponentSavedShipsPos.
        a.setFleet("ownShips", Harness.FLEET);
        b.setFleet("ownShips", Harness.FLEET);
        a.startBattle();
        b.tap(new float[]{Harness.WIDTH / 2f, 2});
        waitUntil(() -> a.renderer.opponentStarted && b.renderer.opponentStarted, a, b);
        assertEquals(Harness.FLEET, a.renderer.opponentSavedShipsPos);
        assertEquals(1, b.renderer.camParameter);

        // Shots are made by tapping an enemy cell on one side and checked in the other side's
        // ownShots grid: 2 after (0,0) and 1 after (5,5), the latter with both miss toasts.
        a.tap(a.enemyCell(0, 0));
        waitUntil(() -> b.shots("ownShots")[0][0] == 2, a, b);
        a.tap(a.enemyCell(5, 5));
        waitUntil(() -> b.shots("ownShots")[5][5] == 1, a, b);
        assertTrue(ShadowToast.showedToast("You missed") && ShadowToast.showedToast("Your opponent missed"));
        a.later(800);
        waitUntil(() -> b.renderer.whoseTurn == 2 && b.renderer.changeCamPos, a, b);
        b.later(1100);
        a.frame();
        assertEquals(-1, b.renderer.camParameter);

        // Each enemy ship row is x, y and a direction, where 0 lays the ship along x and 1 along
        // y, with its length from SceneRenderer.FLEET at the same index; a row {2, 4, 1} of length
        // 3 covers (2,4), (2,5) and (2,6).
        int[][] ships = b.get(b.renderer, "enemyShips");
        for (int i = 0; i < ships.length; i++) {
            for (int k = 0; k < SceneRenderer.FLEET[i]; k++) {
                int x = ships[i][0] + (ships[i][2] == 0 ? k : 0);
                int y = ships[i][1] + (ships[i][2] == 1 ? k : 0);
                // B fires at every cell of A's fleet, waiting for A to record each shot before the
                // next tap.
                b.tap(b.enemyCell(x, y));
                waitUntil(() -> a.shots("ownShots")[x][y] == 2, a, b);
            }
        }
        // Sinking the whole fleet ends the game: B counts a player win, A an android win, and each
        // shows its own dialog.
        assertEquals(1, b.activity.playerWin);
        assertEquals(1, a.activity.androidWin);
        assertTrue(dialogTitled("You win!") && dialogTitled("Your opponent won"));
        link.close();
    }

    @Test
    public void messagesAreRoutedByLength() throws IOException {
        Harness a = new Harness();
        Harness b = new Harness();
        Link link = connect(a, b);
        b.setFleet("ownShips", Harness.FLEET);
        // Writing straight into B's input stands for a message from A: this eight-character one
        // marks cell (3,7) in B's grid and hands the turn to player 2 with a camera change.
        link.toB.write("37setCam".getBytes());
        waitUntil(() -> b.renderer.changeCamPos, a, b);
        assertEquals(1, b.shots("ownShots")[3][7]);
        assertEquals(2, b.renderer.whoseTurn);

        // The fleet string marks the opponent as started, a two-character message is a shot at
        // that cell, and a ten-character one is rejected with an error toast.
        link.toB.write(Harness.FLEET.getBytes());
        waitUntil(() -> b.renderer.opponentStarted, a, b);
        link.toB.write("00".getBytes());
        waitUntil(() -> b.shots("ownShots")[0][0] == 2, a, b);
        link.toB.write("0123456789".getBytes());
        waitUntil(() -> "Bluetooth game error".equals(ShadowToast.getTextOfLatestToast()), a, b);
        link.close();
    }

    @Test
    public void aLostLinkReturnsToTheMenuAndAFailedConnectListensAgain() {
        Harness a = new Harness();
        Harness b = new Harness();
        Link link = connect(a, b);
        b.startBattle();
        // Closing the pipes ends both sockets' input while B is in battle, which B handles as a
        // lost connection.
        link.close();
        waitUntil(() -> b.activity.gameMode == 0, a, b);
        assertTrue(ShadowToast.showedToast("Device connection was lost"));
        assertTrue(b.visible(R.id.b_new_game));
        // No resume is offered after a link lost in the middle of a game.
        assertFalse(b.visible(R.id.b_resume));

        b.click(R.id.b_new_game);
        b.click(R.id.b_bluetooth);
        // With the remote device throwing SecurityException, connecting fails and the service goes
        // back to the state it took when Bluetooth was chosen.
        shadowOf(adapter.getRemoteDevice(ADDRESS_A)).setShouldThrowSecurityExceptions(true);
        service(b).connect(adapter.getRemoteDevice(ADDRESS_A), true);
        waitUntil(() -> ShadowToast.showedToast("Unable to connect device") && service(b).getState() == 1, a, b);
    }

    @Test
    public void aLinkLostAfterTheGameEndedLeavesResumeToTheNextGame() throws IOException {
        Harness a = new Harness();
        Harness b = new Harness();
        Link link = connect(a, b);
        b.setFleet("ownShips", Harness.FLEET);
        link.toB.write(Harness.FLEET.getBytes());
        waitUntil(() -> b.renderer.opponentStarted, a, b);
        // Each two-character cell of the fleet is a shot at B's own fleet; flush wakes the pipe's
        // reader so the message is read during the wait.
        for (String cell : Harness.FLEET_CELLS) {
            link.toB.write(cell.getBytes());
            link.toB.flush();
            waitUntil(() -> b.shots("ownShots")[cell.charAt(0) - '0'][cell.charAt(1) - '0'] == 2, a, b);
        }
        // The whole fleet is sunk, so the game has ended before the link drops.
        assertTrue(b.renderer.gameEnded);
        link.close();
        waitUntil(() -> b.activity.gameMode == 0, a, b);

        // Unlike the mid-game loss above, the game ended first, so leaving a following
        // single-player battle with back offers Resume.
        b.startSinglePlayer();
        b.startBattle();
        b.activity.onBackPressed();
        assertTrue(b.visible(R.id.b_resume));
    }

    @Test
    public void backOnTheMainScreenClosesALiveLink() {
        Harness a = new Harness();
        Harness b = new Harness();
        Link link = connect(a, b);
        BluetoothService service = service(a);
        // The first back press is processed by a frame; the second, from the main screen, stops
        // the service and finishes the activity.
        a.activity.onBackPressed();
        a.frame();
        a.activity.onBackPressed();
        assertEquals(0, service.getState());
        assertTrue(a.activity.isFinishing());
        link.close();
    }

    static BluetoothService service(Harness game) {
        return Harness.get(game.activity, "mBtService");
    }

    /** Both choose Bluetooth; B connects to A, and A's listening socket takes B's call. */
    private Link connect(Harness a, Harness b) {
        // Both sides must choose Bluetooth first so that A has a listening server socket for B's
        // call.
        for (Harness game : new Harness[]{a, b}) {
            game.click(R.id.b_new_game);
            game.click(R.id.b_bluetooth);
        }
        b.click(R.id.b_connect);
        Intent list = shadowOf(b.activity).getNextStartedActivityForResult().intent;
        shadowOf(b.activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS_A));
        // The shadow server socket accepts B as if it had called, returning A's end of the link.
        BluetoothServerSocket server = Harness.get(Harness.get(service(a), "mAcceptThread"), "mmServerSocket");
        BluetoothSocket socketA = shadowOf(server).deviceConnected(adapter.getRemoteDevice(ADDRESS_B));
        // Both activities switch to BT_GAME only once their service threads report the connection,
        // so the wait runs frames on both.
        waitUntil(() -> a.activity.gameMode == MainActivity.BT_GAME && b.activity.gameMode == MainActivity.BT_GAME, a, b);
        // B's socket exists only once its connected thread has started, so it is read after the
        // wait.
        BluetoothSocket socketB = Harness.get(Harness.get(service(b), "mConnectedThread"), "mmSocket");
        return new Link(socketA, socketB);
    }

    /** Runs both sides until the condition holds. */
    static void waitUntil(BooleanSupplier condition, Harness... games) {
        // At most 250 rounds, each with one frame per harness and a 20 ms sleep, so a condition
        // that never holds fails after about five seconds of sleeping plus frame time.
        for (int i = 0; i < 250; i++) {
            for (Harness game : games) {
                game.frame();
            }
            // The condition is checked after the frames, so at least one frame always runs even
            // when it already holds.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met");
    }

    private static boolean dialogTitled(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs are compared, by title text, across every dialog shown during the
            // test.
            if (dialog instanceof android.app.AlertDialog
                    && title.equals(shadowOf((android.app.AlertDialog) dialog).getTitle().toString())) return true;
        }
        return false;
    }

    /** What each socket writes reaches the other socket's reader. */
    static final class Link {
        /**
         * Each feeder is what that socket's input stream reads, so writing to toB reaches B as if
         * A had sent it.
         */
        final PipedOutputStream toA;
        final PipedOutputStream toB;
        /**
         * volatile so the pump threads see close() from the test thread.
         */
        private volatile boolean open = true;

        Link(BluetoothSocket a, BluetoothSocket b) {
            toA = shadowOf(a).getInputStreamFeeder();
            toB = shadowOf(b).getInputStreamFeeder();
            // A's output sink is copied into B's feeder and B's into A's, one thread each way.
            pump(shadowOf(a).getOutputStreamSink(), toB);
            pump(shadowOf(b).getOutputStreamSink(), toA);
        }

        private void pump(PipedInputStream from, PipedOutputStream to) {
            new Thread(() -> {
                byte[] buffer = new byte[1024];
                while (open) {
                    try {
                        int n = from.read(buffer);
                        // End of the sink stream ends that pump thread.
                        if (n < 0) return;
                        to.write(buffer, 0, n);
                        to.flush();
                    } catch (IOException writerGone) {
                        // A pipe's reader fails while its last writer thread has ended; a new
                        // writer comes with the next message.
                    }
                }
            }).start();
        }

        void close() {
            // Closing the feeders ends each socket's input, which the app sees as a lost
            // connection.
            open = false;
            try {
                toA.close();
                toB.close();
            } catch (IOException ignored) {
            }
        }
    }
}
