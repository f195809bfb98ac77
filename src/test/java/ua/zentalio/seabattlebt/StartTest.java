/*
 * Robolectric test of the main screen: each test builds a fresh Harness, reads views through its
 * activity, and checks what is visible, the score text and where back presses lead, while
 * mainScreen also prints the shown buttons and score by walking the view tree.
 */
package ua.zentalio.seabattlebt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the main screen as a first run shows it, which is also what the README's start command prints. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreen() {
        Harness game = new Harness();
        print(game.activity);
        assertTrue(game.visible(R.id.b_new_game));
        assertFalse(game.visible(R.id.b_resume));
        assertFalse(game.visible(R.id.progressBar1));
        // With no saved wins the score reads 0 against 10.
        assertEquals("0/10", ((TextView) game.activity.findViewById(R.id.textScore)).getText().toString());

        game.click(R.id.b_new_game);
        assertTrue(game.visible(R.id.b_single_player));
        assertFalse(game.visible(R.id.b_new_game));
        // Back from the new-game menu brings the main buttons back, and a second back finishes the
        // activity.
        game.activity.onBackPressed();
        assertTrue(game.visible(R.id.b_new_game));
        game.activity.onBackPressed();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void savedWinsShowTheNextMilestone() {
        // commit writes synchronously and runs before the Harness is made, so the screen built
        // there already sees 12 wins, shown as 12/20.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .edit().putInt("pWin", 12).commit();
        Harness game = new Harness();
        assertEquals("12/20", ((TextView) game.activity.findViewById(R.id.textScore)).getText().toString());
    }

    /** Prints the visible buttons with their texts, and the score. */
    static void print(MainActivity activity) {
        System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
        printViews(activity.findViewById(R.id.layoutMain));
    }

    private static void printViews(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group is skipped
        // together with all its children.
        if (!view.isShown()) return;
        if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view.getId() == R.id.textScore) {
            System.out.println("  score: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
