/*
 * Plays single-player games through MainActivity: fleet placement, shooting, Android's replies,
 * winning and losing, the menu and resume, and Android's choice of cell by difficulty. Shot arrays
 * are int[10][10] indexed [x][y], holding 0 for a cell not yet shot, MISS or HIT. Ships are {x, y,
 * orientation}, with orientation 0 along x and 1 along y, as sinkAll reads them. Most tests run on
 * the FLEET layout that Harness sets, and they wait with later() so that turns, camera moves and
 * Android's pauses happen on the clock. The static helpers are also used by PlayGamesTest and
 * SettingsTest.
 */
package ua.zentalio.seabattlebt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The single player game, run from MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

    /**
     * Shot marks in the renderer's shot arrays; 0 means a cell not yet shot.
     */
    private static final int MISS = 1;
    private static final int HIT = 2;

    @Test
    public void newGameGivesAValidRandomFleetOnEachSide() {
        Harness game = new Harness();
        game.click(R.id.b_new_game);
        game.click(R.id.b_single_player);
        assertTrue(game.renderer.singlePlayer);
        assertFalse(game.renderer.gameStarted);
        assertValid(game.<int[][]>get(game.renderer, "ownShips"));
        assertValid(game.<int[][]>get(game.renderer, "enemyShips"));

        // Six ships longer than one cell take three digits each and four single cells take two
        // each, which makes 26.
        String fleet = game.renderer.shipPositionsToString();
        assertEquals(26, fleet.length());
        // Read back as the opponent's fleet, the string is kept as given and laid into enemyShips,
        // so the two fleets match.
        game.renderer.readOpponentsShipsPos(fleet);
        assertEquals(fleet, game.renderer.opponentSavedShipsPos);
        assertTrue(java.util.Arrays.deepEquals(Harness.get(game.renderer, "ownShips"),
                Harness.<int[][]>get(game.renderer, "enemyShips")));
    }

    @Test
    public void placementDragsDropsTurnsAndStarts() {
        Harness game = new Harness();
        game.startSinglePlayer();
        int[][] own = game.get(game.renderer, "ownShips");

        // own[9] is the 1-ship at (9, 6); dropped on (9, 9), it moves there.
        drag(game, game.ownCell(9, 6), game.ownCell(9, 9));
        assertEquals(9, own[9][1]);
        // Next to the 4-ship in row 0: back where it was.
        drag(game, game.ownCell(9, 4), game.ownCell(1, 1));
        // own[8] is the 1-ship at (9, 4).
        assertEquals(9, own[8][0]);
        assertEquals(4, own[8][1]);
        // A tap on the 2-ship of row 8 turns it along y.
        game.tap(game.ownCell(0, 8));
        assertEquals(1, own[4][2]);
        // The 4-ship turned would touch the 3-ship of row 2: it stays.
        game.tap(game.ownCell(0, 0));
        assertEquals(0, own[0][2]);

        game.startBattle();
        assertTrue(game.renderer.gameStarted);
        // startBattle's camera turn leaves camParameter at -1.
        assertEquals(-1, game.renderer.camParameter);
    }

    @Test
    public void aTapIsReadWhereItWasMadeThoughTheFrameworkReusesItsEvent() {
        Harness game = new Harness();
        game.startSinglePlayer();
        // The GL thread is busy while the touch is handled, and the event object is reused after.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the GL thread until the latch opens, so the touch handling queued behind it runs
        // only after the events have been changed.
        game.activity.mGLSurfaceView.queueEvent(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        float[] at = game.ownCell(0, 8);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent ev = MotionEvent.obtain(0, 0, action, at[0], at[1], 0);
            game.activity.onTouchEvent(ev);
            // Moves the event to (0, 0) after dispatch. A handler that kept the event object, not
            // its coordinates, would read the top-left corner.
            ev.setLocation(0, 0);
        }
        // Releases the GL thread; the frame then runs the queued touch handling.
        busy.countDown();
        game.frame();
        // The tap turned the 2-ship of row 8; one read at (0, 0) would have started the battle.
        assertEquals(1, game.<int[][]>get(game.renderer, "ownShips")[4][2]);
        assertFalse(game.renderer.gameStarted);
    }

    @Test
    public void shootingHitsSinksMissesAndAndroidAnswers() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Vibration is on, so the hit's vibration can be checked.
        settings.edit().putBoolean("Vibration", true).commit();
        Harness game = new Harness();
        game.startSinglePlayer();
        game.startBattle();
        int[][] shots = game.shots("enemyShots");

        // (0, 0) is part of the 4-ship of row 0, so this is a hit and the turn stays.
        game.tap(game.enemyCell(0, 0));
        assertEquals(HIT, shots[0][0]);
        assertEquals(1, game.renderer.whoseTurn);
        SoundPool pool = Harness.get(Harness.get(game.activity, "gameSounds"), "sp");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.vzryv) || shadowOf(pool).wasResourcePlayed(R.raw.vzryv1));
        Vibrator vibrator = (Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(75, shadowOf(vibrator).getMilliseconds());

        // Three more hits sink the 4-ship. The cells around it are then marked as misses, such as
        // (4, 0) past its end and (2, 1) beside it.
        for (int x = 1; x < 4; x++) {
            game.tap(game.enemyCell(x, 0));
        }
        assertTrue(game.activity.incremented);
        assertEquals(MISS, shots[4][0]);
        assertEquals(MISS, shots[2][1]);
        // A marked cell is not shot again: still the player's turn.
        game.tap(game.enemyCell(4, 1));
        assertEquals(1, game.renderer.whoseTurn);

        // (5, 5) is water, and the miss hands the turn to Android.
        game.tap(game.enemyCell(5, 5));
        assertEquals(MISS, shots[5][5]);
        assertEquals(2, game.renderer.whoseTurn);
        assertEquals("You missed", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.waterexplosion));

        // The camera turns by itself, then Android shoots one cell a pause until it misses.
        game.later(800);
        game.later(1100);
        // camParameter 1 is the camera's resting value on Android's turn, which
        // battleOnAndroidsTurn also waits for.
        assertEquals(1, game.renderer.camParameter);
        int[][] ownShots = game.shots("ownShots");
        int hits = 0;
        // Each 900 ms pause lets Android make at most one new hit. The loop ends when a miss gives
        // the turn back.
        while (game.renderer.whoseTurn == 2) {
            game.later(900);
            int now = count(ownShots, HIT);
            assertTrue(now - hits <= 1);
            hits = now;
        }
        assertEquals("Android missed", ShadowToast.getTextOfLatestToast());
        game.later(800);
        game.later(1100);
        assertEquals(-1, game.renderer.camParameter);

        // Without auto turn the camera waits for a tap.
        game.activity.onFragmentInteraction(R.id.checkBoxAutoTurn, false);
        // (6, 6) is water, so this miss passes the turn, but with auto turn off the camera stays
        // at -1 however long the wait.
        game.tap(game.enemyCell(6, 6));
        game.later(3000);
        assertEquals(-1, game.renderer.camParameter);
        // The second tap starts the camera move by hand.
        game.tap(game.enemyCell(6, 6));
        assertTrue(game.renderer.changeCamPos);
    }

    @Test
    public void winningShowsTheDialogCountsAndSaves() {
        Harness game = new Harness();
        game.startSinglePlayer();
        game.startBattle();
        // Every tap hits, so the player keeps the turn through the whole fleet.
        sinkAll(game);
        assertTrue(game.renderer.gameEnded);
        assertEquals("You win!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1/10", ((TextView) game.activity.findViewById(R.id.textScore)).getText().toString());

        // After the end a tap turns the camera to the other field.
        game.tap(game.enemyCell(5, 5));
        game.later(1100);
        assertEquals(1, game.renderer.camParameter);

        // Back saves on a thread of its own, so the values are polled. A win is worth 2 of rating,
        // and with the game over there is nothing to resume.
        game.activity.onBackPressed();
        SharedPreferences settings = game.activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        waitFor(settings, "pWin", 1);
        waitFor(settings, "Rating", 2);
        assertFalse(game.visible(R.id.b_resume));
    }

    @Test
    public void androidWinningShowsItsDialog() {
        Harness game = new Harness();
        game.startSinglePlayer();
        // radio2 sets the hard difficulty.
        game.activity.onFragmentInteraction(R.id.radio2, true);
        game.startBattle();
        int[][] enemyShots = game.shots("enemyShots");
        while (!game.renderer.gameEnded) {
            // Taps only on the player's turn, once the camera has settled. Each tap is on water,
            // so it misses and hands the turn to Android.
            if (game.renderer.whoseTurn == 1 && game.renderer.camParameter == -1 && !game.renderer.changeCamPos) {
                int[] water = emptyWater(enemyShots);
                game.tap(game.enemyCell(water[0], water[1]));
            }
            // 900 ms per pass, Android's pause between shots.
            game.later(900);
        }
        assertTrue(game.renderer.androidWon);
        assertEquals("Android won", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        game.activity.onBackPressed();
        waitFor(game.activity.getSharedPreferences("Settings", Context.MODE_PRIVATE), "aWin", 1);
    }

    @Test
    public void backShowsTheMenuAndResumeContinuesTheSameGame() {
        Harness game = new Harness();
        game.startSinglePlayer();
        game.startBattle();
        // One hit before leaving, so it can be found again after resume.
        game.tap(game.enemyCell(0, 0));
        game.activity.onBackPressed();
        game.frame();
        assertTrue(game.renderer.inMenu);
        assertTrue(game.visible(R.id.b_resume));
        assertTrue(game.visible(R.id.b_new_game));

        game.click(R.id.b_resume);
        assertFalse(game.renderer.inMenu);
        assertFalse(game.visible(R.id.b_resume));
        // The camera is back at eyeX 20, so enemyCell points at the same cells as before Back.
        assertEquals(20f, game.renderer.eyeX, 0);
        assertEquals(HIT, game.shots("enemyShots")[0][0]);
        game.tap(game.enemyCell(1, 0));
        assertEquals(HIT, game.shots("enemyShots")[1][0]);
    }

    @Test
    public void moreThanTwoWinsOfferTheRateDialog() {
        // pWin 3 is more than two wins, so the rate dialog comes with the next single-player game.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .edit().putInt("pWin", 3).commit();
        Harness game = new Harness();
        game.click(R.id.b_new_game);
        game.click(R.id.b_single_player);
        assertEquals("Rate the game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Android's shot at a prepared own field, by difficulty. */
    @Test
    public void androidFinishesAHitShipAlongItsLine() {
        Harness game = battleOnAndroidsTurn(1);
        int[][] shots = game.shots("ownShots");
        // (0, 2) is the first cell of the 3-ship along row 2. Its open neighbours are (1, 2), (0,
        // 1) and (0, 3), since (-1, 2) is off the field.
        shots[0][2] = HIT;
        int[] shot = androidShot(game);
        assertTrue(java.util.Arrays.asList("12", "01", "03").contains("" + shot[0] + shot[1]));

        game = battleOnAndroidsTurn(1);
        shots = game.shots("ownShots");
        shots[0][2] = HIT;
        // With (0, 2) and (1, 2) hit, the line runs along x. (2, 2) is the only open end and sinks
        // the ship, after which its surroundings, such as (3, 3), are marked.
        shots[1][2] = HIT;
        shot = androidShot(game);
        assertEquals(2, shot[0]);
        assertEquals(2, shot[1]);
        assertEquals(MISS, shots[3][3]);
    }

    @Test
    public void androidShootsOnlyCellsNotShotAndOnHardWhereAShipStillFits() {
        // Six runs for each difficulty, since the choice is random: easy may take (9, 9), hard
        // must not.
        for (int difficulty : new int[]{0, 2}) {
            for (int run = 0; run < 6; run++) {
                Harness game = battleOnAndroidsTurn(difficulty);
                int[][] shots = game.shots("ownShots");
                int[][] ships = game.get(game.renderer, "ownShips");
                // Everything shot, all ships sunk but the 2-ship at (0, 6); (9, 9) is left open
                // but too small for it.
                for (int[] column : shots) java.util.Arrays.fill(column, MISS);
                for (int i = 0; i < ships.length; i++) {
                    for (int k = 0; k < SceneRenderer.FLEET[i]; k++) {
                        // Ship 3 is the 2-ship at (0, 6), so its cells (0, 6) and (1, 6) stay
                        // unshot.
                        shots[ships[i][0] + (ships[i][2] == 0 ? k : 0)][ships[i][1] + (ships[i][2] == 1 ? k : 0)] = i == 3 ? 0 : HIT;
                    }
                }
                // (9, 9) is open, but its neighbours (8, 9) and (9, 8) are marked, so no 2-ship
                // fits there.
                shots[9][9] = 0;
                int[] shot = androidShot(game);
                String cell = "" + shot[0] + shot[1];
                assertTrue(cell, cell.equals("06") || cell.equals("16") || (difficulty == 0 && cell.equals("99")));
            }
        }
    }

    private static Harness battleOnAndroidsTurn(int difficulty) {
        Harness game = new Harness();
        game.startSinglePlayer();
        // Difficulty 0, 1 and 2 map to radio0, radio1 and radio2.
        game.activity.onFragmentInteraction(new int[]{R.id.radio0, R.id.radio1, R.id.radio2}[difficulty], true);
        game.startBattle();
        // sync() first, so no GL event is running while the turn is forced from the test thread.
        game.sync();
        // whoseTurn 2 is Android's, as in the shooting test; nextTurn is set along with it.
        game.renderer.whoseTurn = 2;
        game.renderer.nextTurn = true;
        // Waits in 500 ms steps until the camera rests at 1 and has stopped moving, before
        // Android's first shot.
        while (game.renderer.camParameter != 1 || game.renderer.changeCamPos) {
            game.later(500);
        }
        return game;
    }

    /** Waits out Android's pause and gives the cell it shot. */
    private static int[] androidShot(Harness game) {
        int[][] shots = game.shots("ownShots");
        // A copy of each column, to find what the shot changed.
        int[][] before = new int[10][];
        for (int x = 0; x < 10; x++) before[x] = shots[x].clone();
        game.later(900);
        int[] shot = null;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Takes a newly marked cell, preferring a HIT. After a sinking the ship's
                // surroundings are marked too, and the HIT is the shot itself.
                if (before[x][y] == 0 && shots[x][y] != 0 && (shot == null || shots[x][y] == HIT)) {
                    shot = new int[]{x, y};
                }
            }
        }
        // Fails when Android shot nothing during the pause.
        assertNotEquals(null, shot);
        return shot;
    }

    static void drag(Harness game, float[] from, float[] to) {
        // A frame after each event, so the renderer handles down, move and up one at a time.
        game.touch(MotionEvent.ACTION_DOWN, from);
        game.frame();
        game.touch(MotionEvent.ACTION_MOVE, to);
        game.frame();
        game.touch(MotionEvent.ACTION_UP, to);
        game.frame();
    }

    /** Shoots every cell of the opponent's fleet. */
    static void sinkAll(Harness game) {
        // Reads the opponent's fleet as it actually is, so this works on any layout. Hits keep the
        // turn, so every tap is the player's.
        int[][] ships = game.get(game.renderer, "enemyShips");
        for (int i = 0; i < ships.length; i++) {
            for (int k = 0; k < SceneRenderer.FLEET[i]; k++) {
                // Cell k of ship i runs along x when its orientation is 0 and along y when it is
                // 1.
                game.tap(game.enemyCell(ships[i][0] + (ships[i][2] == 0 ? k : 0), ships[i][1] + (ships[i][2] == 1 ? k : 0)));
            }
        }
    }

    private static int[] emptyWater(int[][] shots) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Scans x then y for the first unshot cell outside FLEET_CELLS, so it assumes the
                // opponent is on FLEET. On a fresh field the first pick is (0, 1).
                if (shots[x][y] == 0 && !Harness.FLEET_CELLS.contains("" + x + y)) return new int[]{x, y};
            }
        }
        // Every cell outside the fleet has been shot.
        throw new AssertionError("no water left");
    }

    private static int count(int[][] shots, int mark) {
        int n = 0;
        for (int[] column : shots) for (int c : column) if (c == mark) n++;
        return n;
    }

    static void assertValid(int[][] ships) {
        for (int i = 0; i < ships.length; i++) {
            assertTrue(SceneRenderer.fits(ships, i, ships.length));
        }
    }

    /** saveSettings writes from a thread of its own. */
    static void waitFor(SharedPreferences settings, String key, int expected) {
        // Polls for up to 100 × 20 ms = 2 s. A missing key reads as -1, which never matches the
        // counts checked here.
        for (int i = 0; i < 100 && settings.getInt(key, -1) != expected; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(expected, settings.getInt(key, -1));
    }
}
