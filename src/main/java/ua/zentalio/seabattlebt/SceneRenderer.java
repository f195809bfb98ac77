/*
 * Each frame on the GL thread, onDrawFrame loads the theme if asked, applies the touch flags left
 * by the activity, lets Android shoot, moves the camera and then draws. The rules work on two
 * fleets of {x, y, orientation} triples and two 10 x 10 shot grids. shoot() judges every shot for
 * either side, and its result picks the handler messages, which are sent by number only. Turns and
 * the camera meet in camParameter: a side shoots only while the camera faces the right field, and
 * a turn started by startTurn lasts CAM_TURN_MS before camParameter flips. The water's reflection
 * is drawn into a half-size offscreen texture before the main pass.
 */
package ua.zentalio.seabattlebt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import guis.GuiRenderer;
import terrain.TerrainRenderer;

/**
 * The game: the scene, the touch handling, the rules, Android's play and the messages back to the
 * activity. Every field and method the activity uses is read and written on the GL thread.
 *
 * The world: the water is the plane y = 0; each field is 10 x 10 cells of one unit, the own field
 * centred at (eyeX, 0, 0) and the opponent's at (30 - eyeX, 0, 0). Cell (x, y) of a field spans
 * x..x+1 from the field's left edge and y..y+1 from its far edge (z = -5). The eye stands above
 * the own field and turns between the two fields.
 */
public class SceneRenderer implements GLSurfaceView.Renderer {

    /** Ship lengths in the order of the fleet string. */
    static final int[] FLEET = {4, 3, 3, 2, 2, 2, 1, 1, 1, 1};
    private static final int SIZE = 10;
    private static final int EMPTY = 0;
    private static final int MISS = 1;
    private static final int HIT = 2;
    /** Results of a shot. */
    private static final int ALREADY_SHOT = -1;
    private static final int MISSED = 0;
    private static final int HIT_SHIP = 1;
    private static final int SANK = 2;
    private static final int FLEET_SUNK = 3;

    /**
     * A camera turn takes 1 s. A camera left facing the wrong field turns by itself after 0.7 s.
     * Android waits at least 0.8 s between shots and after each turn.
     */
    private static final long CAM_TURN_MS = 1000;
    private static final long AUTO_TURN_PAUSE_MS = 700;
    private static final long ANDROID_PAUSE_MS = 800;
    /**
     * The eye stays at (eyeX, 9, 11); only its target moves.
     */
    private static final float EYE_Y = 9f;
    private static final float EYE_Z = 11f;

    int player1 = 1;
    int player2 = 2;
    /** This device's player, 0 when none. */
    int currentPlayer;
    int whoseTurn = player1;
    boolean singlePlayer;
    boolean btGame;
    boolean internetGame;
    /**
     * The opponent's fleet string as last received.
     */
    String opponentSavedShipsPos = "";
    boolean opponentStarted;
    boolean gameStarted;
    boolean gameEnded;
    /**
     * Set when the human misses in a single player game. onDrawFrame lets Android shoot while this
     * or androidAgain is set.
     */
    boolean nextTurn;
    boolean androidAgain;
    boolean androidWon;
    /**
     * When false, the camera turns only on the player's tap.
     */
    boolean autoTurn = true;
    int difficulty;

    boolean inMenu = true;
    /** 0: the menu, reflection redrawn every frame; 1: the game, redrawn when needed. */
    int reflectionStatus;
    boolean needNewReflection = true;
    /**
     * Start time for the menu's sliding ship and title.
     */
    long timeForSlidingTex = SystemClock.uptimeMillis();
    boolean classicTheme;

    /** 1: the camera faces the own field; -1: the opponent's. */
    int camParameter = 1;
    boolean changeCamPos;
    long startTime;
    /**
     * With 20, the own field spans x 15..25 and the opponent's 5..15, so the two fields touch at x
     * = 15.
     */
    float eyeX = 20f;

    /**
     * Set by the activity. handleTouch clears actionDown and actionUp once it has read them, so
     * each press and release counts once; actionMove stays as the activity set it.
     */
    boolean actionDown;
    boolean actionMove;
    boolean actionUp;
    float eventX;
    float eventY;

    private final Context context;
    private final Handler handler;
    private final boolean supportsGles30;
    private final Random random = new Random();

    /** Ships as {x, y, orientation}: 0 along x, 1 along y. */
    private final int[][] ownShips = new int[FLEET.length][3];
    private final int[][] enemyShips = new int[FLEET.length][3];
    /** Marks on the own field (the opponent's shots) and on the opponent's (this player's). */
    private final int[][] ownShots = new int[SIZE][SIZE];
    private final int[][] enemyShots = new int[SIZE][SIZE];
    private int hitX;
    private int hitY;
    /** A miss of this player whose turn passes (message 6) when the camera turns away. */
    private boolean turnPassPending;
    /**
     * The time the camera began facing the wrong field. It is 0 while the camera faces the right
     * one, or before the time has been taken.
     */
    private long mismatchSince;
    private long lastAndroidShot;

    /** The ship being dragged during placement, -1 when none. */
    private int draggedShip = -1;
    private int[] dragStartCell;
    private int[] dragOrigin;
    private boolean dragMoved;

    private int menuShip;
    private boolean mainMenuButtonsVisible = true;
    private boolean themeLoaded;

    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private float frustum = 11f;
    /**
     * Start at 1 so that a ratio taken before onSurfaceChanged divides by a nonzero height.
     */
    private int width = 1;
    private int height = 1;

    private int program;
    private int uMvp;
    private int uColor;
    private int uMode;
    private int aPosition;
    private int aTexCoordinate;
    private GuiRenderer guiRenderer;
    private TerrainRenderer terrainRenderer;
    /**
     * Settings, theme, achievements and leaderboard, in the order drawMenu places them.
     */
    private final int[] guiTextures = new int[4];
    private int menuTexture;
    private int backdropTexture;
    private final int[] terrainTextures = new int[3];
    /**
     * The reflection's framebuffer, colour texture and depth renderbuffer, in that order.
     */
    private final int[] reflection = new int[3];
    private static final FloatBuffer CUBE = cube();
    /**
     * Four vertices of position and texture coordinates: a unit square in the plane y = 0, in
     * triangle strip order.
     */
    private static final FloatBuffer QUAD = buffer(new float[]{
            -0.5f, 0, -0.5f, 0, 0, -0.5f, 0, 0.5f, 0, 1, 0.5f, 0, -0.5f, 1, 0, 0.5f, 0, 0.5f, 1, 1});
    private static final FloatBuffer GRID = grid();

    public SceneRenderer(Context context, Handler handler, boolean classicTheme, boolean supportsGles30) {
        this.context = context;
        this.handler = handler;
        this.classicTheme = classicTheme;
        this.supportsGles30 = supportsGles30;
        // singlePlayer is still false here, so only the own fleet is placed at this point.
        restartGame();
    }

    // ---------------------------------------------------------------- the game

    /**
     * Clears both fields, places this player's fleet at random and, in a single player game,
     * Android's too. Player 1 shoots first.
     */
    void restartGame() {
        clear(ownShots);
        clear(enemyShots);
        // In a game against another device, enemyShips come from readOpponentsShipsPos instead.
        randomFleet(ownShips);
        if (singlePlayer) {
            randomFleet(enemyShips);
        }
        gameStarted = false;
        gameEnded = false;
        whoseTurn = player1;
        camParameter = 1;
        changeCamPos = false;
        turnPassPending = false;
        draggedShip = -1;
        // Also rebuilds the view facing the own field, since camParameter is 1 again.
        changeLookAt(20f);
        needNewReflection = true;
    }

    void changeFrustum(float f) {
        frustum = f;
        float ratio = (float) width / height;
        // The near plane's half size on the shorter axis is 1, so a larger f narrows the view. f =
        // 11 puts the near plane at 2.75, a half angle of about 20 degrees.
        float near = f / 4f;
        if (ratio >= 1) {
            Matrix.frustumM(projection, 0, -ratio, ratio, -1, 1, near, 100);
        } else {
            Matrix.frustumM(projection, 0, -1, 1, -1 / ratio, 1 / ratio, near, 100);
        }
    }

    void changeLookAt(float x) {
        eyeX = x;
        lookAt(0);
    }

    void changeShipInMenu() {
        // Cycles 0..9 and wraps back to 0.
        menuShip = (menuShip + 1) % FLEET.length;
    }

    void setMainMenuButtonsVisibility(boolean visible) {
        mainMenuButtonsVisible = visible;
    }

    /** The next frame loads the textures of the theme now set in classicTheme. */
    void themeChanged() {
        themeLoaded = false;
    }

    String shipPositionsToString() {
        // Two digits per ship, plus an orientation digit for ships longer than one cell: 6 x 3 + 4
        // x 2 = 26 characters. Every value is below 10, so each takes one digit. Example: a 4-cell
        // ship at (2, 5) along y starts the string with "251".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < FLEET.length; i++) {
            s.append(ownShips[i][0]).append(ownShips[i][1]);
            if (FLEET[i] > 1) {
                s.append(ownShips[i][2]);
            }
        }
        return s.toString();
    }

    void readOpponentsShipsPos(String s) {
        opponentSavedShipsPos = s;
        int k = 0;
        for (int i = 0; i < FLEET.length; i++) {
            // Reads the format of shipPositionsToString, so s needs at least 26 characters.
            // One-cell ships get orientation 0.
            enemyShips[i][0] = s.charAt(k++) - '0';
            enemyShips[i][1] = s.charAt(k++) - '0';
            enemyShips[i][2] = FLEET[i] > 1 ? s.charAt(k++) - '0' : 0;
        }
        opponentStarted = true;
    }

    String hitPointToString() {
        return "" + hitX + hitY;
    }

    /** The opponent's shot at the own field. */
    void readOpponentsHitPoint(String s) {
        // Reads the two digits of hitPointToString. A non-digit gives a value outside 0..9, for
        // example 'a' - '0' = 49, and the shot is then ignored.
        int x = s.charAt(0) - '0';
        int y = s.charAt(1) - '0';
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) return;
        int result = shoot(ownShips, ownShots, x, y);
        // A shot at a cell already marked, such as a repeated message, changes nothing and sends
        // nothing.
        if (result == ALREADY_SHOT) return;
        needNewReflection = true;
        if (result == MISSED) {
            send(19);
            send(18);
        } else {
            send(20);
            if (result == FLEET_SUNK) {
                gameEnded = true;
                send(12);
            }
        }
    }

    private int me() {
        // In a single player game the human is always player 1.
        return singlePlayer ? player1 : currentPlayer;
    }

    private void send(int what) {
        handler.sendEmptyMessage(what);
    }

    private void startTurn(long now) {
        changeCamPos = true;
        startTime = now;
        mismatchSince = 0;
        if (turnPassPending) {
            turnPassPending = false;
            send(6);
        }
    }

    private void playerShoots(int x, int y) {
        int result = shoot(enemyShips, enemyShots, x, y);
        // A tap on a marked cell, including the misses placed around a sunk ship, is ignored
        // without losing the turn.
        if (result == ALREADY_SHOT) return;
        // Stored before message 7 so that hitPointToString already returns this shot when the
        // message is handled.
        hitX = x;
        hitY = y;
        needNewReflection = true;
        if (!singlePlayer) {
            send(7);
        }
        if (result == MISSED) {
            send(19);
            send(16);
            // Against Android the turn passes at once, and Android shoots once the camera faces
            // the own field. Against a device, message 6 waits for startTurn.
            if (singlePlayer) {
                whoseTurn = player2;
                nextTurn = true;
            } else {
                whoseTurn = currentPlayer == player1 ? player2 : player1;
                turnPassPending = true;
            }
            return;
        }
        send(20);
        // SANK and FLEET_SUNK both send 15.
        if (result >= SANK) {
            send(15);
        }
        if (result == FLEET_SUNK) {
            gameEnded = true;
            send(11);
            if (!singlePlayer) {
                send(13);
            }
        }
    }

    private void androidShoots(long now) {
        int[] cell = androidTarget();
        int result = shoot(ownShips, ownShots, cell[0], cell[1]);
        // Resetting the time spaces Android's next shot by ANDROID_PAUSE_MS.
        lastAndroidShot = now;
        nextTurn = false;
        needNewReflection = true;
        // A miss hands the turn back to player 1. A hit keeps androidAgain set, so Android shoots
        // again.
        if (result == MISSED) {
            androidAgain = false;
            whoseTurn = player1;
            send(19);
            send(17);
            return;
        }
        androidAgain = true;
        send(20);
        if (result == FLEET_SUNK) {
            androidWon = true;
            gameEnded = true;
            send(10);
        }
    }

    /** Android's next cell, by difficulty: 0 random; 1 finishes a hit ship; 2 also searches only where a ship still afloat fits. */
    private int[] androidTarget() {
        List<int[]> candidates = new ArrayList<>();
        if (difficulty >= 1) {
            List<int[]> wounded = new ArrayList<>();
            // Collects the hit cells of ships not yet sunk. The loops run x outer and y inner, so
            // the list is ordered by x, then by y.
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    if (ownShots[x][y] == HIT && !isSunk(ownShips, ownShots, shipAt(ownShips, x, y))) {
                        wounded.add(new int[]{x, y});
                    }
                }
            }
            // After a single hit, the candidates are its up to four neighbours that are still
            // unmarked.
            if (wounded.size() == 1) {
                int[] w = wounded.get(0);
                addIfEmpty(candidates, w[0] - 1, w[1]);
                addIfEmpty(candidates, w[0] + 1, w[1]);
                addIfEmpty(candidates, w[0], w[1] - 1);
                addIfEmpty(candidates, w[0], w[1] + 1);
            } else if (wounded.size() > 1) {
                int[] first = wounded.get(0);
                int[] last = wounded.get(wounded.size() - 1);
                // Several hits in one column lie along y, so the free ends are above the first hit
                // and below the last: hits (3, 4) and (3, 5) give (3, 3) and (3, 6). Otherwise the
                // hits lie along x: hits (2, 7) and (3, 7) give (1, 7) and (4, 7).
                if (first[0] == last[0]) {
                    addIfEmpty(candidates, first[0], first[1] - 1);
                    addIfEmpty(candidates, first[0], last[1] + 1);
                } else {
                    addIfEmpty(candidates, first[0] - 1, first[1]);
                    addIfEmpty(candidates, last[0] + 1, first[1]);
                }
            }
        }
        // When the hits give no target, difficulty 2 keeps only cells that some ship still afloat
        // could cover.
        if (candidates.isEmpty() && difficulty == 2) {
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    if (ownShots[x][y] == EMPTY && afloatShipFits(x, y)) {
                        candidates.add(new int[]{x, y});
                    }
                }
            }
        }
        // The last resort, and the only rule at difficulty 0: any unmarked cell.
        if (candidates.isEmpty()) {
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    addIfEmpty(candidates, x, y);
                }
            }
        }
        // Every candidate is an unmarked cell, so androidShoots never gets ALREADY_SHOT.
        return candidates.get(random.nextInt(candidates.size()));
    }

    private void addIfEmpty(List<int[]> cells, int x, int y) {
        if (x >= 0 && x < SIZE && y >= 0 && y < SIZE && ownShots[x][y] == EMPTY) {
            cells.add(new int[]{x, y});
        }
    }

    /** Whether a ship not yet sunk could lie over the cell, along a line of cells not shot. */
    private boolean afloatShipFits(int x, int y) {
        for (int i = 0; i < FLEET.length; i++) {
            if (isSunk(ownShips, ownShots, i)) continue;
            int length = FLEET[i];
            for (int o = 0; o < 2; o++) {
                // Each start places the ship so that it covers (x, y). For a 4-cell ship along x
                // at x = 0, starts -3..-1 leave the field and only start 0 remains.
                for (int start = -length + 1; start <= 0; start++) {
                    boolean free = true;
                    for (int k = 0; k < length && free; k++) {
                        int cx = o == 0 ? x + start + k : x;
                        int cy = o == 1 ? y + start + k : y;
                        free = cx >= 0 && cx < SIZE && cy >= 0 && cy < SIZE && ownShots[cx][cy] == EMPTY;
                    }
                    // A one-cell ship still afloat fits on every unmarked cell, so while one
                    // floats every unmarked cell qualifies.
                    if (free) return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- the rules

    private static void clear(int[][] shots) {
        for (int[] column : shots) {
            Arrays.fill(column, EMPTY);
        }
    }

    private void randomFleet(int[][] ships) {
        int placed = 0;
        // Counts failures since the last restart, not per ship.
        int tries = 0;
        while (placed < FLEET.length) {
            ships[placed][0] = random.nextInt(SIZE);
            ships[placed][1] = random.nextInt(SIZE);
            ships[placed][2] = FLEET[placed] > 1 ? random.nextInt(2) : 0;
            // Ship i is checked only against ships 0..i-1, the ones already placed.
            if (fits(ships, placed, placed + 1)) {
                placed++;
            } else if (++tries > 1000) {
                placed = 0;
                tries = 0;
            }
        }
    }

    /** Whether ship i lies inside the field and touches none of the ships 0..count-1, not even at a corner. */
    static boolean fits(int[][] ships, int i, int count) {
        int[] s = ships[i];
        // The ship grows from (s[0], s[1]) towards higher x or y, so only its start can fall below
        // 0 and only its end can pass 9.
        int endX = cellX(s, FLEET[i] - 1);
        int endY = cellY(s, FLEET[i] - 1);
        if (s[0] < 0 || s[1] < 0 || endX >= SIZE || endY >= SIZE) return false;
        for (int j = 0; j < count; j++) {
            if (j == i) continue;
            int[] t = ships[j];
            // Checks whether the two bounding boxes overlap once one is widened by a cell.
            // Example: a 4-cell ship at (0, 0) along x covers x 0..3. A ship at (4, 1) touches it
            // at a corner and fails; one at (5, 1) fits.
            if (s[0] <= cellX(t, FLEET[j] - 1) + 1 && t[0] <= endX + 1 && s[1] <= cellY(t, FLEET[j] - 1) + 1 && t[1] <= endY + 1) {
                return false;
            }
        }
        return true;
    }

    /** Column and row of the k-th cell of a ship {x, y, orientation}. */
    private static int cellX(int[] ship, int k) {
        return ship[0] + (ship[2] == 0 ? k : 0);
    }

    private static int cellY(int[] ship, int k) {
        return ship[1] + (ship[2] == 1 ? k : 0);
    }

    private static int shipAt(int[][] ships, int x, int y) {
        for (int i = 0; i < FLEET.length; i++) {
            for (int k = 0; k < FLEET[i]; k++) {
                // Ships are checked in fleet order; -1 means water.
                if (cellX(ships[i], k) == x && cellY(ships[i], k) == y) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean isSunk(int[][] ships, int[][] shots, int i) {
        for (int k = 0; k < FLEET[i]; k++) {
            // Precondition: the ship lies inside the field, or the index leaves the array.
            if (shots[cellX(ships[i], k)][cellY(ships[i], k)] != HIT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shoots a cell: a hit marks it, and a sunk ship marks every cell around it as missed. A cell
     * shot or marked before gives ALREADY_SHOT.
     */
    static int shoot(int[][] ships, int[][] shots, int x, int y) {
        // Precondition: x and y lie within 0..9.
        if (shots[x][y] != EMPTY) return ALREADY_SHOT;
        int i = shipAt(ships, x, y);
        if (i < 0) {
            shots[x][y] = MISS;
            return MISSED;
        }
        shots[x][y] = HIT;
        if (!isSunk(ships, shots, i)) return HIT_SHIP;
        // These marks keep the cells around a sunk ship from being shot, by a tap or by Android.
        for (int k = 0; k < FLEET[i]; k++) {
            int cx = cellX(ships[i], k);
            int cy = cellY(ships[i], k);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    int nx = cx + dx;
                    int ny = cy + dy;
                    if (nx >= 0 && nx < SIZE && ny >= 0 && ny < SIZE && shots[nx][ny] == EMPTY) {
                        shots[nx][ny] = MISS;
                    }
                }
            }
        }
        // Returns SANK as soon as any ship is afloat; FLEET_SUNK only when none is.
        for (int j = 0; j < FLEET.length; j++) {
            if (!isSunk(ships, shots, j)) return SANK;
        }
        return FLEET_SUNK;
    }

    // ---------------------------------------------------------------- touch and camera

    private void handleTouch(long now) {
        // Copied first, so clearing the fields below cannot lose a flag the rest of the method
        // needs.
        boolean down = actionDown;
        boolean move = actionMove;
        boolean up = actionUp;
        actionDown = false;
        actionUp = false;
        // Any drag in progress is dropped whenever touch is not used for placement.
        if (inMenu || gameEnded || changeCamPos) {
            draggedShip = -1;
            return;
        }
        if (!gameStarted) {
            place(down, move, up, now);
            return;
        }
        if (!up) return;
        boolean myTurn = whoseTurn == me();
        // On the own turn the camera should face the opponent's field (-1); otherwise the own
        // field (1).
        if (camParameter != (myTurn ? -1 : 1)) {
            // The camera waits for the player's tap to turn where the play is.
            startTurn(now);
        } else if (myTurn && (singlePlayer || opponentStarted)) {
            // Shots land on the opponent's field, centred at 30 - eyeX.
            int[] cell = cellAt(30f - eyeX);
            if (cell != null) {
                playerShoots(cell[0], cell[1]);
            }
        }
    }

    /** Placement: drag a ship cell by cell, tap it to turn it; a tap elsewhere starts the battle. */
    private void place(boolean down, boolean move, boolean up, long now) {
        int[] cell = cellAt(eyeX);
        if (down) {
            // A press off the field or on water grabs no ship, and the release then starts the
            // battle.
            draggedShip = cell == null ? -1 : shipAt(ownShips, cell[0], cell[1]);
            if (draggedShip >= 0) {
                dragStartCell = cell;
                dragOrigin = ownShips[draggedShip].clone();
                dragMoved = false;
            }
        }
        if (draggedShip >= 0 && (move || up) && cell != null) {
            int[] s = ownShips[draggedShip];
            // Moves the ship by the cells the finger moved, so the grabbed cell stays under it.
            // Example: a ship at (2, 3), grabbed at (3, 3) and dragged to (5, 6), goes to (4, 6).
            int x = dragOrigin[0] + cell[0] - dragStartCell[0];
            int y = dragOrigin[1] + cell[1] - dragStartCell[1];
            if (x != s[0] || y != s[1]) {
                s[0] = x;
                s[1] = y;
                // Stays true even if the ship returns to its origin, so such a release does not
                // turn it.
                dragMoved = true;
            }
        }
        if (!up) return;
        if (draggedShip < 0) {
            gameStarted = true;
            // Only the player who shoots first turns the camera now; the other keeps facing the
            // own field.
            if (whoseTurn == me()) {
                startTurn(now);
            }
            if (!singlePlayer) {
                send(8);
            }
            return;
        }
        int[] s = ownShips[draggedShip];
        if (!dragMoved && FLEET[draggedShip] > 1) {
            s[2] = 1 - s[2];
        }
        // Checked against all ten ships. A place off the field, or touching another ship, restores
        // the position and orientation from before the drag.
        if (!fits(ownShips, draggedShip, FLEET.length)) {
            System.arraycopy(dragOrigin, 0, s, 0, 3);
        }
        draggedShip = -1;
        needNewReflection = true;
    }

    /** The cell of the field centred at fieldX under the touch, or null. */
    private int[] cellAt(float fieldX) {
        float[] viewProjection = new float[16];
        float[] inverse = new float[16];
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
        if (!Matrix.invertM(inverse, 0, viewProjection, 0)) return null;
        // Converts touch pixels to normalized device coordinates. Screen y grows downwards, hence
        // the flip.
        float nx = 2f * eventX / width - 1f;
        float ny = 1f - 2f * eventY / height;
        float[] near = unproject(inverse, nx, ny, -1f);
        float[] far = unproject(inverse, nx, ny, 1f);
        // The ray must descend to meet the water; at or above the horizon there is no cell.
        if (near[1] <= far[1]) return null;
        // t is where the ray crosses y = 0, as a share of the way from the near point to the far
        // point.
        float t = near[1] / (near[1] - far[1]);
        // Converts to cells of the field: its left edge is at fieldX - 5 and its far edge at z =
        // -5. Example: a crossing at (17.3, 0, -1.2) with fieldX 20 gives cell (2, 3).
        int x = (int) Math.floor(near[0] + t * (far[0] - near[0]) - (fieldX - SIZE / 2f));
        int y = (int) Math.floor(near[2] + t * (far[2] - near[2]) + SIZE / 2f);
        return x >= 0 && x < SIZE && y >= 0 && y < SIZE ? new int[]{x, y} : null;
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, inverse, 0, new float[]{x, y, z, 1f}, 0);
        // Divides by w to undo the perspective.
        return new float[]{out[0] / out[3], out[1] / out[3], out[2] / out[3]};
    }

    /** Turns the camera when due, and looks at the field it faces, or between the two while turning. */
    private void updateCamera(long now) {
        float turned = 0;
        if (changeCamPos) {
            turned = Math.min(1f, (now - startTime) / (float) CAM_TURN_MS);
            if (turned >= 1f) {
                changeCamPos = false;
                camParameter = -camParameter;
                // Android waits ANDROID_PAUSE_MS after the camera arrives before it shoots.
                lastAndroidShot = now;
                // camParameter already names the new field, so the view starts from it again.
                turned = 0;
            }
        }
        if (!inMenu && gameStarted && !gameEnded && !changeCamPos) {
            boolean myTurn = whoseTurn == me();
            if (camParameter == (myTurn ? -1 : 1)) {
                mismatchSince = 0;
            } else if (mismatchSince == 0) {
                mismatchSince = now;
            } else if (autoTurn && now - mismatchSince >= AUTO_TURN_PAUSE_MS) {
                startTurn(now);
            }
        }
        // Cosine easing of the turn: a quarter of the time in (250 ms) gives (1 - cos(pi/4)) / 2,
        // about 0.15 of the way.
        lookAt((float) (1 - Math.cos(turned * Math.PI)) / 2f);
    }

    /** Looks at the faced field, or the given share of the way to the other one. */
    private void lookAt(float turned) {
        float own = eyeX;
        float other = 30f - eyeX;
        float from = camParameter == 1 ? own : other;
        float to = camParameter == 1 ? other : own;
        // Only the target's x moves between the two field centres; the target stays at y = 0 and z
        // = 0, with y up.
        Matrix.setLookAtM(view, 0, eyeX, EYE_Y, EYE_Z, from + (to - from) * turned, 0f, 0f, 0f, 1f, 0f);
    }

    // ---------------------------------------------------------------- GL

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        program = ShaderHelper.shaderProgram(context, "shaders/scene_vertex.glsl", "shaders/scene_fragment.glsl",
                new String[]{"a_Position", "a_TexCoordinate"});
        uMvp = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        uColor = GLES20.glGetUniformLocation(program, "u_Color");
        uMode = GLES20.glGetUniformLocation(program, "u_Mode");
        aPosition = GLES20.glGetAttribLocation(program, "a_Position");
        aTexCoordinate = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        guiRenderer = new GuiRenderer(context);
        terrainRenderer = new TerrainRenderer(context);
        guiTextures[0] = loadTexture(R.drawable.gui_settings);
        guiTextures[1] = loadTexture(R.drawable.gui_theme);
        guiTextures[2] = loadTexture(R.drawable.gui_achievements);
        guiTextures[3] = loadTexture(R.drawable.gui_leaderboard);
        menuTexture = loadTexture(R.drawable.menu_texture);
        // The reflection's objects, once per context; onSurfaceChanged sizes them.
        GLES20.glGenFramebuffers(1, reflection, 0);
        GLES20.glGenTextures(1, reflection, 1);
        GLES20.glGenRenderbuffers(1, reflection, 2);
        // Sets themeLoaded, so the first frame does not load the theme again.
        loadTheme();
    }

    private void loadTheme() {
        if (classicTheme) {
            terrainTextures[0] = loadTexture(R.drawable.terrain_grass);
            terrainTextures[1] = loadTexture(R.drawable.terrain_sand);
            terrainTextures[2] = loadTexture(R.drawable.terrain_rock);
        } else {
            backdropTexture = loadTexture(R.drawable.space_backdrop);
        }
        themeLoaded = true;
        needNewReflection = true;
        // Message 14 follows every theme load, the first one included.
        send(14);
    }

    private int loadTexture(int resourceId) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the bitmap at its stored size instead of scaling it for screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Repeat wrap lets the terrain textures tile.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // GL holds its own copy after the upload, so the bitmap can be recycled.
        bitmap.recycle();
        return id[0];
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        changeFrustum(frustum);
        guiRenderer.setRatio((float) width / height);
        // The reflection texture, half the screen's size, with a depth buffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, reflection[1]);
        // Passing null allocates the texture without data. This runs on every size change, so the
        // texture always matches half the viewport.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width / 2, height / 2, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, reflection[2]);
        // A 24-bit depth buffer where GLES 3.0 is supported, 16-bit otherwise.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
                supportsGles30 ? GLES30.GL_DEPTH_COMPONENT24 : GLES20.GL_DEPTH_COMPONENT16, width / 2, height / 2);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, reflection[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, reflection[1], 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, reflection[2]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        needNewReflection = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        // themeChanged clears this flag, so the new theme loads on the GL thread at the next
        // frame.
        if (!themeLoaded) {
            loadTheme();
        }
        // Touch is resolved with last frame's view, the one the player saw; updateCamera moves the
        // view afterwards.
        handleTouch(now);
        // Android shoots only while the camera rests facing the own field, its target, and only
        // ANDROID_PAUSE_MS after its last shot or the last turn.
        if (singlePlayer && gameStarted && !gameEnded && (nextTurn || androidAgain) && camParameter == 1
                && !changeCamPos && now - lastAndroidShot >= ANDROID_PAUSE_MS) {
            androidShoots(now);
        }
        updateCamera(now);

        float[] viewProjection = new float[16];
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
        // In the menu (status 0) the sliding ship moves every frame. In play the reflection is
        // redrawn only after a change or while the camera turns.
        if (reflectionStatus == 0 || needNewReflection || changeCamPos) {
            // The scene mirrored in the water plane, drawn into the reflection texture.
            float[] mirrored = new float[16];
            // Scaling y by -1 after the view-projection mirrors the world in the water plane y =
            // 0.
            Matrix.scaleM(mirrored, 0, viewProjection, 0, 1f, -1f, 1f);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, reflection[0]);
            // The viewport must match the half-size texture; the full viewport is set back before
            // the main pass.
            GLES20.glViewport(0, 0, width / 2, height / 2);
            drawScene(mirrored, now);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
            needNewReflection = false;
        }
        drawScene(viewProjection, now);
        drawWater(viewProjection);
        if (inMenu) {
            drawMenu(now);
        }
    }

    private void drawScene(float[] viewProjection, long now) {
        if (classicTheme) {
            // A sky colour for the classic theme, near black for the other theme.
            GLES20.glClearColor(0.55f, 0.75f, 0.95f, 1f);
        } else {
            GLES20.glClearColor(0f, 0f, 0.05f, 1f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (!classicTheme) {
            float ratio = (float) width / height;
            // The backdrop is drawn first, before the scene's own program is bound.
            guiRenderer.render(0f, 1f / ratio - 1f, 1f, 1f / ratio, backdropTexture, 0f);
        } else {
            drawTerrain(viewProjection);
        }
        GLES20.glUseProgram(program);
        if (inMenu) {
            // A ship of the fleet sailing past.
            float x = 5f + ((now - timeForSlidingTex) % 20000) / 1000f;
            drawBox(viewProjection, x, 0.3f, -2f, FLEET[menuShip], 0.6f, 0.8f, 0.35f, 0.35f, 0.4f);
            return;
        }
        drawField(viewProjection, eyeX, ownShips, ownShots, true);
        // The opponent's ships still afloat show only once the game has ended.
        drawField(viewProjection, 30f - eyeX, enemyShips, enemyShots, gameEnded);
    }

    private void drawTerrain(float[] viewProjection) {
        int[] units = {GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(units[i]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, terrainTextures[i]);
        }
        // Returns to unit 0 so that later binds, such as the reflection texture in drawWater, go
        // there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The heightmap stands on x, y with its height along z: turned upright, behind the fields.
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, 15f, -0.5f, -30f);
        // Rotating -90 degrees about x takes the local height axis z up to world y and local y to
        // world -z. Scaled 2 across and 0.3 in height, the model sits at x = 15, far behind the
        // fields at z = -30 and just below the water.
        Matrix.rotateM(model, 0, -90f, 1f, 0f, 0f);
        Matrix.scaleM(model, 0, 2f, 1f, 0.3f);
        float[] modelView = new float[16];
        float[] mvp = new float[16];
        Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
        Matrix.multiplyMM(mvp, 0, viewProjection, 0, model, 0);
        GLES20.glUseProgram(terrainRenderer.getTerrainProgram());
        terrainRenderer.render(modelView, mvp, new float[]{0f, 30f, 0f});
    }

    /** A grid, the ships shown (sunk ones always) and the shot marks. */
    private void drawField(float[] viewProjection, float centreX, int[][] ships, int[][] shots, boolean showAfloat) {
        float left = centreX - SIZE / 2f;
        float[] mvp = new float[16];
        // The grid sits 0.02 above the water plane, so the two surfaces do not fight in the depth
        // buffer.
        Matrix.translateM(mvp, 0, viewProjection, 0, centreX, 0.02f, 0f);
        draw(mvp, GRID, GLES20.GL_LINES, 0.9f, 0.9f, 0.9f);
        for (int i = 0; i < FLEET.length; i++) {
            if (!showAfloat && !isSunk(ships, shots, i)) continue;
            int[] s = ships[i];
            float lengthX = s[2] == 0 ? FLEET[i] : 1;
            float lengthZ = s[2] == 1 ? FLEET[i] : 1;
            // Each ship box sits on the water, 0 to 0.4 high, and is 0.2 shorter than its cells in
            // each direction, so neighbours stay apart. A 3-cell ship along x at cell x 2 is
            // centred at left + 3.5.
            drawBox(viewProjection, left + s[0] + lengthX / 2f, 0.2f, -SIZE / 2f + s[1] + lengthZ / 2f,
                    lengthX - 0.2f, 0.4f, lengthZ - 0.2f, 0.45f, 0.45f, 0.5f);
        }
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (shots[x][y] == EMPTY) continue;
                boolean hit = shots[x][y] == HIT;
                // Hits float just above a ship's top at 0.4; misses lie on the water.
                drawBox(viewProjection, left + x + 0.5f, hit ? 0.45f : 0.05f, -SIZE / 2f + y + 0.5f, 0.4f, 0.1f, 0.4f,
                        hit ? 0.9f : 0.95f, hit ? 0.15f : 0.95f, hit ? 0.1f : 0.95f);
            }
        }
    }

    private void drawWater(float[] viewProjection) {
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, reflection[1]);
        // Mode 2 for the water, against 0 for the plain colour draws in draw().
        GLES20.glUniform1f(uMode, 2f);
        float[] mvp = new float[16];
        // Widens the unit quad into a 200 x 200 plane at y = 0.
        Matrix.scaleM(mvp, 0, viewProjection, 0, 200f, 1f, 200f);
        if (classicTheme) {
            GLES20.glUniform4f(uColor, 0.1f, 0.35f, 0.6f, 1f);
        } else {
            GLES20.glUniform4f(uColor, 0.2f, 0.1f, 0.35f, 1f);
        }
        drawArrays(mvp, QUAD, GLES20.GL_TRIANGLE_STRIP);
    }

    /** The sliding title and, while shown, the four GUI buttons where GuiButtons answers for them. */
    private void drawMenu(long now) {
        // shift runs from 0 to 1 every 10 s.
        float shift = ((now - timeForSlidingTex) % 10000) / 10000f;
        guiRenderer.render(0f, 0.5f, 0.5f, 0.08f, menuTexture, shift);
        if (!mainMenuButtonsVisible) return;
        // param is 0 on a square screen and grows with width: a 2:1 screen gives 0.16, which lifts
        // the upper buttons to -0.6.
        float param = (float) width / height * 0.16f - 0.16f;
        guiRenderer.render(-0.92f, -0.92f, 0.08f, 0.08f, guiTextures[0], 0f);
        guiRenderer.render(-0.92f, -0.76f + param, 0.08f, 0.08f, guiTextures[1], 0f);
        guiRenderer.render(0.92f, -0.92f, 0.08f, 0.08f, guiTextures[2], 0f);
        guiRenderer.render(0.92f, -0.76f + param, 0.08f, 0.08f, guiTextures[3], 0f);
    }

    private void drawBox(float[] viewProjection, float x, float y, float z, float sx, float sy, float sz,
                         float r, float g, float b) {
        float[] mvp = new float[16];
        Matrix.translateM(mvp, 0, viewProjection, 0, x, y, z);
        // Translation comes before scaling, so the unit cube becomes a box of sx x sy x sz centred
        // at (x, y, z).
        Matrix.scaleM(mvp, 0, sx, sy, sz);
        draw(mvp, CUBE, GLES20.GL_TRIANGLES, r, g, b);
    }

    private void draw(float[] mvp, FloatBuffer vertices, int mode, float r, float g, float b) {
        GLES20.glUniform1f(uMode, 0f);
        GLES20.glUniform4f(uColor, r, g, b, 1f);
        drawArrays(mvp, vertices, mode);
    }

    /** Vertices of five floats: position, then texture coordinates. */
    private void drawArrays(float[] mvp, FloatBuffer vertices, int mode) {
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        vertices.position(0);
        // The stride of 20 bytes is five floats. The buffer's position picks the offset: 0 for the
        // position, 3 for the texture coordinates.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        vertices.position(3);
        GLES20.glVertexAttribPointer(aTexCoordinate, 2, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(aTexCoordinate);
        // capacity / 5 vertices: 36 for the cube, 44 for the grid, 4 for the quad.
        GLES20.glDrawArrays(mode, 0, vertices.capacity() / 5);
    }

    private static FloatBuffer buffer(float[] data) {
        // A direct buffer in native byte order, as GL client arrays need.
        FloatBuffer b = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(data).position(0);
        return b;
    }

    /** A unit cube centred at the origin, as 12 triangles. */
    private static FloatBuffer cube() {
        float[] out = new float[36 * 5];
        int k = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // Two triangles per face and six faces give 36 vertices. A face's corners run
                // -1..1 and map to texture coordinates 0..1.
                float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
                for (float[] c : corners) {
                    float[] p = new float[3];
                    // The face lies across the axis, and the two following axes span it.
                    p[axis] = sign * 0.5f;
                    p[(axis + 1) % 3] = c[0] * 0.5f;
                    p[(axis + 2) % 3] = c[1] * 0.5f;
                    out[k++] = p[0];
                    out[k++] = p[1];
                    out[k++] = p[2];
                    out[k++] = (c[0] + 1) / 2;
                    out[k++] = (c[1] + 1) / 2;
                }
            }
        }
        return buffer(out);
    }

    /** The lines of a 10 x 10 grid centred at the origin. */
    private static FloatBuffer grid() {
        float[] out = new float[(SIZE + 1) * 4 * 5];
        int k = 0;
        for (int i = 0; i <= SIZE; i++) {
            // d runs from -5 to 5. Each i adds a line along z at x = d and one along x at z = d,
            // 22 lines in all.
            float d = i - SIZE / 2f;
            float[][] ends = {{d, -5}, {d, 5}, {-5, d}, {5, d}};
            for (float[] e : ends) {
                out[k++] = e[0];
                out[k++] = 0;
                out[k++] = e[1];
                // Texture coordinates are left at 0.
                k += 2;
            }
        }
        return buffer(out);
    }
}
