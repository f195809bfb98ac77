/*
 * Drives MainActivity under Robolectric and plays the GL thread's part, so tests can tap, click
 * and wait as a player would. The constructor builds the activity on a device that reports GLES
 * 2.0, then surface() gives the renderer its surface callbacks. After that every input helper ends
 * in frame(), which drains the main looper, waits for the GL queue through sync(), draws one frame
 * on the test thread and drains the looper again. cell() projects field coordinates through the
 * renderer's own matrices, so taps land where the current camera shows a cell. Renderer and
 * activity fields are read and written by name through get().
 */
package ua.zentalio.seabattlebt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs MainActivity as the host would, with Robolectric as the host. Robolectric has no EGL, so
 * this plays the GL thread's part: it waits for the events queued to the GL thread, then calls
 * the renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame itself.
 */
class Harness {

    /**
     * Surface size passed to onSurfaceChanged. cell() also uses it to turn clip coordinates into
     * pixels, and the tests' fixed GUI points are given in this 800×480 space.
     */
    static final int WIDTH = 800;
    static final int HEIGHT = 480;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final SceneRenderer renderer;

    Harness() {
        // The sign-in stand-in keeps its account for the process; each run starts signed out.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        // Registered before the activity is built, so onActivityPreCreated runs ahead of
        // MainActivity's onCreate and its GLES check.
        deviceWithGles2();
        // setup() takes the activity through create, start and resume, so the renderer field is
        // only read once the activity is fully running.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        renderer = get(activity, "renderer");
        // The first surface callbacks and frame, which the GL thread would give once the surface
        // exists.
        surface();
    }

    /** The device the host runs on reports OpenGL ES 2.0, which MainActivity checks before it starts. */
    static void deviceWithGles2() {
        // Registers on the shared application, so every Harness adds one more callback; each one
        // sets the same configuration.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                ConfigurationInfo info = new ConfigurationInfo();
                info.reqGlEsVersion = 0x20000;
                shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
            }

            // These callbacks are abstract in the interface and do nothing here;
            // onActivityPreCreated has a default body, which is overridden above.
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /** A new surface: as after the first start, or after a theme change. */
    void surface() {
        // sync() first, so events the activity has already queued for the GL thread run before the
        // renderer builds its surface.
        sync();
        // The GL10 and EGLConfig arguments are passed as null, so these calls hold only while the
        // renderer does not use them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        frame();
    }

    /** Waits until the GL thread has run every event queued so far. */
    void sync() {
        // Queued behind all earlier events. The GL thread runs its queue in order, so when this
        // one counts down every earlier event has run. A GL thread blocked for 5 s fails the test
        // instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        activity.mGLSurfaceView.queueEvent(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the queued events and one frame, then the messages the frame sent. */
    void frame() {
        // Main-looper messages come first, since they may queue GL events. Then those events run,
        // then the frame is drawn here on the test thread, then whatever the frame posted back is
        // run.
        idle();
        sync();
        renderer.onDrawFrame(null);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (the clock the renderer reads), then draws a frame. */
    void later(long millis) {
        // idleFor advances Robolectric's clock and runs the messages due by then, so delayed posts
        // and the renderer's timing both move on by millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        frame();
    }

    void touch(int action, float[] at) {
        // The down time, event time and meta state are all 0; the event goes straight to the
        // activity.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
    }

    void tap(float[] at) {
        // A down and an up at one point make a tap; a single frame then lets the renderer act on
        // both.
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        frame();
    }

    /** Opens settings through its GUI button, bottom left. */
    void openSettings() {
        // With an 800×480 surface this point is 30 px from the left edge and 30 px above the
        // bottom.
        tap(new float[]{30, 450});
    }

    void click(int id) {
        // performClick runs the listener at once; the frame then carries its effects to the
        // renderer.
        activity.findViewById(id).performClick();
        frame();
    }

    boolean visible(int id) {
        View v = activity.findViewById(id);
        // isShown also needs every ancestor to be visible. A view missing from the hierarchy
        // counts as not visible.
        return v != null && v.isShown();
    }

    /** Where cell (x, y) of the field centred at fieldX is on the screen now. */
    float[] cell(float fieldX, int x, int y) {
        float[] matrix = new float[16];
        // The model matrix is the identity, so a point goes through view and then projection.
        Matrix.multiplyMM(matrix, 0, get(renderer, "projection"), 0, get(renderer, "view"), 0);
        float[] clip = new float[4];
        // The field spans x from fieldX - 5 to fieldX + 5 and z from -5 to 5, with y at 0; the
        // +0.5 aims at the cell's centre. For example, cell (0, 0) of a field at 10 is the point
        // (5.5, 0, -4.5).
        Matrix.multiplyMV(clip, 0, matrix, 0, new float[]{fieldX - 5 + x + 0.5f, 0, -5 + y + 0.5f, 1}, 0);
        return new float[]{(clip[0] / clip[3] + 1) / 2 * WIDTH, (1 - clip[1] / clip[3]) / 2 * HEIGHT};
    }

    float[] ownCell(int x, int y) {
        return cell(renderer.eyeX, x, y);
    }

    float[] enemyCell(int x, int y) {
        // The opponent's field is centred at 30 - eyeX, so with eyeX at 20 it is centred at 10.
        return cell(30 - renderer.eyeX, x, y);
    }

    /**
     * A valid fleet in the wire format: the 4-ship along row 0, the 3-ships along rows 2 and 4,
     * 2-ships along rows 6 and 8 and at (5, 0), 1-ships at (9, 0), (9, 2), (9, 4), (9, 6).
     */
    static final String FLEET = "00002004006008050090929496";
    /**
     * The 20 cells that FLEET covers, written as column digit then row digit.
     * SinglePlayerTest.emptyWater skips these cells to find water.
     */
    static final java.util.List<String> FLEET_CELLS = java.util.Arrays.asList(
            "00", "10", "20", "30", "02", "12", "22", "04", "14", "24", "06", "16", "08", "18", "50", "60",
            "90", "92", "94", "96");

    /** Lays a fleet given in the wire format into one of the renderer's fleets. */
    void setFleet(String ships, String fleet) {
        // sync() first, so no event queued earlier is still using these arrays when the test
        // thread writes them.
        sync();
        int[][] target = get(renderer, ships);
        int k = 0;
        // Each ship reads x, then y, then an orientation digit only when it is longer than 1. For
        // example, "000" puts ship 0 at (0, 0) along x. With the fleet described above, six ships
        // read three digits and four read two, 26 in all. The arrays are written in place, so the
        // renderer sees the new fleet at once.
        for (int i = 0; i < target.length; i++) {
            target[i][0] = fleet.charAt(k++) - '0';
            target[i][1] = fleet.charAt(k++) - '0';
            target[i][2] = SceneRenderer.FLEET[i] > 1 ? fleet.charAt(k++) - '0' : 0;
        }
    }

    int[][] shots(String name) {
        return get(renderer, name);
    }

    /** New Game, then Single player, on a known fleet for each side. */
    void startSinglePlayer() {
        click(R.id.b_new_game);
        click(R.id.b_single_player);
        // Overwrites the random fleets that New Game gave, so that cell positions in the tests are
        // known.
        setFleet("ownShips", FLEET);
        setFleet("enemyShips", FLEET);
    }

    /** A tap off the fields starts the battle; the camera turns to the opponent's field. */
    void startBattle() {
        // (400, 2) lies at the top edge, off both fields; the 1100 ms wait covers the camera turn.
        tap(new float[]{WIDTH / 2f, 2});
        later(1100);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found and the lookup fails as an AssertionError. The cast to T is
            // unchecked, so a wrong type fails at the caller.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
