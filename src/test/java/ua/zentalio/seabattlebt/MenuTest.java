/*
 * Checks the four GUI buttons the renderer draws in its menu by tapping their screen points and
 * reading what MainActivity did. It covers settings, the theme button both locked and unlocked,
 * and achievements and the leaderboard while signed out. One test swaps in a GLES20 shadow that
 * checks each vertex attribute's size against its stride during the first frame. switchTheme is
 * shared with SettingsTest to wait out a theme change and hand the renderer its new surface.
 */
package ua.zentalio.seabattlebt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Looper;

import java.nio.Buffer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The four GUI buttons the renderer draws on the main screen, touched where GuiButtons answers for them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Points in the 800×480 surface, each 30 px in from a side. Settings and theme are on the
     * left, achievements and leaderboard on the right; theme and leaderboard sit 66 px higher.
     */
    private static final float[] SETTINGS = {30, 450};
    private static final float[] THEME = {30, 384};
    private static final float[] ACHIEVEMENTS = {770, 450};
    private static final float[] LEADERBOARD = {770, 384};

    /** Fails a vertex attribute that reads past its vertex, and so past the buffer's end. */
    @Implements(GLES20.class)
    public static class AttributeBoundsGles20 {
        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
            // Floats are 4 bytes each, so a 2-float attribute fits an 8-byte stride but a 3-float
            // one does not.
            assertTrue("attribute of " + size + " floats in a " + stride + "-byte vertex", size * 4 <= stride);
        }
    }

    @Test
    @Config(shadows = AttributeBoundsGles20.class)
    public void buttonsAreDrawnFromTwoFloatsAVertex() {
        // The main screen's first frame draws the menu texture and the four buttons.
        assertTrue(new Harness().renderer.inMenu);
    }

    @Test
    public void settingsButtonOpensSettings() {
        Harness game = new Harness();
        game.tap(SETTINGS);
        assertTrue(game.activity.inSettings);
        assertTrue(game.visible(R.id.checkBox1));
        assertFalse(game.visible(R.id.b_new_game));
    }

    @Test
    public void lockedThemeOffersTheRewardedVideo() {
        Harness game = new Harness();
        game.tap(THEME);
        assertEquals("Space theme", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without a reward the tap only offers the video in a dialog, and the theme stays classic.
        assertTrue(game.renderer.classicTheme);
    }

    @Test
    public void themeUnlockedTodaySwitchesAndLoadsTheSpaceTheme() throws InterruptedException {
        Harness game = new Harness();
        // The reward the ad stand-in never grants by itself.
        game.activity.onRewarded(null);
        // The reward has already switched the game to the space theme, so the first wait is for
        // classic to be false.
        switchTheme(game, false);
        game.tap(THEME);
        // Lets the main-thread messages posted by the theme change run before the next wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        switchTheme(game, true);
        game.tap(THEME);
        // The progress bar shows while the space theme loads and is hidden once loading is done.
        assertTrue(game.visible(R.id.progressBar1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        switchTheme(game, false);
        assertFalse(game.visible(R.id.progressBar1));
        // The static flag in MainActivity has followed the renderer.
        assertFalse(MainActivity.classicTheme);
    }

    /** Waits for the theme thread, then gives the renderer the new surface the device would. */
    static void switchTheme(Harness game, boolean classic) throws InterruptedException {
        // Polls for at most 100 × 20 ms = 2 s, until the renderer's theme matches and themeLoaded
        // reads false. The assert that follows reports a timeout.
        for (int i = 0; i < 100 && (game.renderer.classicTheme != classic || Harness.<Boolean>get(game.renderer, "themeLoaded")); i++) {
            Thread.sleep(20);
        }
        assertEquals(classic, game.renderer.classicTheme);
        // A theme change needs a new surface, which surface() gives just as the device would.
        game.surface();
    }

    @Test
    public void achievementsAndLeaderboardAskToSignInFirst() {
        Harness game = new Harness();
        game.tap(ACHIEVEMENTS);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(game.activity).getNextStartedActivity().getAction());
        // The Harness starts signed out. getNextStartedActivity removes the intent it returns, so
        // the second check sees the sign-in started by the leaderboard tap.
        game.tap(LEADERBOARD);
        assertEquals("Sign in to see the leaderboard", ShadowToast.getTextOfLatestToast());
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(game.activity).getNextStartedActivity().getAction());
    }
}
