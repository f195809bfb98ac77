/*
 * Checks the settings screen against the "Settings" shared preferences. Saved values show in the
 * controls, each control changes the activity or the renderer, and Back closes the screen and
 * saves for a new activity. Preferences are written before the Harness is built, so onCreate reads
 * them. Saving runs on a thread of its own, so the last test waits on the preferences with
 * SinglePlayerTest.waitFor.
 */
package ua.zentalio.seabattlebt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened through the settings GUI button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void opensShowingTheSavedState() {
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("Sounds", false).putBoolean("AutoTurn", false).putBoolean("Vibration", true)
                .putInt("DifficultyLevel", 2).commit();
        Harness game = new Harness();
        game.openSettings();
        assertFalse(checked(game, R.id.checkBox1));
        assertFalse(checked(game, R.id.checkBoxAutoTurn));
        assertTrue(checked(game, R.id.checkBoxVibration));
        // DifficultyLevel 2 checks the third difficulty radio.
        assertTrue(checked(game, R.id.radio2));
        assertTrue(checked(game, R.id.radioClassic));
        // Without a reward the space theme cannot be picked, and the unlock button shows instead.
        assertFalse(game.activity.findViewById(R.id.radioSpace).isEnabled());
        assertTrue(game.visible(R.id.button_unlock_theme));
        assertTrue(game.visible(R.id.sign_in_button));
        assertFalse(game.visible(R.id.sign_out_button));

        game.click(R.id.button_unlock_theme);
        assertEquals("Space theme", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void eachControlReachesTheActivity() throws InterruptedException {
        // Vibration starts off, so one click turns it on.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("Vibration", false).commit();
        Harness game = new Harness();
        // The reward the ad stand-in never grants by itself makes the space theme selectable.
        game.activity.onRewarded(null);
        MenuTest.switchTheme(game, false);
        game.openSettings();
        Object sounds = Harness.get(game.activity, "gameSounds");
        // checkBox1 switches sounds: turning it off drops the SoundPool, and turning it on makes a
        // new one.
        game.click(R.id.checkBox1);
        assertNull(Harness.get(sounds, "sp"));
        game.click(R.id.checkBox1);
        assertNotNull(Harness.get(sounds, "sp"));
        game.click(R.id.checkBoxAutoTurn);
        // sync() makes sure any GL event the click queued has run before the renderer is read.
        game.sync();
        assertFalse(game.renderer.autoTurn);
        game.click(R.id.checkBoxVibration);
        assertTrue(MainActivity.vibration);
        game.click(R.id.radio1);
        game.sync();
        assertEquals(1, game.renderer.difficulty);

        // The theme radios are clicked without a frame, because switchTheme waits for the theme
        // thread and gives the new surface itself.
        game.activity.findViewById(R.id.radioClassic).performClick();
        MenuTest.switchTheme(game, true);
        game.activity.findViewById(R.id.radioSpace).performClick();
        MenuTest.switchTheme(game, false);

        game.click(R.id.sign_in_button);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(game.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backClosesAndSavesAndANewStartShowsTheSame() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("Vibration", false).commit();
        Harness game = new Harness();
        game.openSettings();
        game.click(R.id.checkBoxVibration);
        game.click(R.id.radio2);
        // Back leaves settings, and the frame lets the menu come back.
        game.activity.onBackPressed();
        game.frame();
        assertFalse(game.activity.inSettings);
        // The settings views are gone from the hierarchy, not only hidden.
        assertNull(game.activity.findViewById(R.id.checkBox1));
        assertTrue(game.visible(R.id.b_new_game));
        // Saving runs on another thread, so the test waits for DifficultyLevel before destroying
        // the activity and starting a new one.
        SinglePlayerTest.waitFor(game.activity.getSharedPreferences("Settings", Context.MODE_PRIVATE), "DifficultyLevel", 2);
        game.controller.pause().stop().destroy();

        // A fresh activity reads the saved preferences.
        Harness again = new Harness();
        again.openSettings();
        assertTrue(checked(again, R.id.checkBoxVibration));
        assertTrue(checked(again, R.id.radio2));
    }

    private static boolean checked(Harness game, int id) {
        return ((CompoundButton) game.activity.findViewById(id)).isChecked();
    }
}
