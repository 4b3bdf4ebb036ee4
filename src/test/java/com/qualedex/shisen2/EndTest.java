/*
 * Covers the end of a game and what is kept: the name entry after a best time and the highscore
 * file it writes, the header shown when no best time was reached or a hint was used, saving the
 * board on quit and restoring it through Continue, and a running game kept across a restart and a
 * rotation. The static helpers write and read the highscore file directly in app storage, so a
 * test can seed a table before start() and inspect the file afterwards; SettingsTest reuses them.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prilelix.framework.Highscore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The end of a game, quitting and continuing, and what is kept. */
public class EndTest extends ShisenTest {

    /**
     * Writes the table's toString form as UTF-8 in private mode, replacing any earlier file; the
     * app shows a table seeded this way at its next start.
     */
    static void writeHighscores(Highscore table) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput(GameConstants.HIGHSCORE_FILE, Context.MODE_PRIVATE)) {
            out.write(table.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the whole file as text.
     */
    static String readHighscores() throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput(GameConstants.HIGHSCORE_FILE)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the highscore layout's private headerText view by reflection.
     */
    String header() {
        return ((TextView) field(app.highscoreLayout, "headerText")).getText().toString();
    }

    /**
     * Two 1-tiles at (0,0) and (1,0) are all the board holds, so removing them ends the game.
     */
    void clearPair() {
        lay(0, 0, 1, 1, 0, 1);
        removePair(0, 0, 1, 0);
    }

    @Test
    public void aBestTimeAsksForANameAndKeepsItThenTheIntroReturns() throws Exception {
        start();
        newGame(1);
        clearPair();
        assertEquals(GameConstants.AFTER_GAME_STATUS, GameConstants.gameStatus);
        assertEquals(app.getString(R.string.enterYourName), message());
        EditText name = (EditText) field(app, "textEntryLine");
        // A name with a space is dropped entirely, and a longer name is cut to 30 characters.
        name.setText("Ann Lee");
        assertEquals("", name.getText().toString());
        name.setText("A".repeat(40));
        assertEquals(30, name.length());
        name.setText("Ann");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(readHighscores().contains("Ann"));
        // A table of 6 levels with 10 places, the shape the app writes, is parsed to check that
        // Ann holds level 1's first place.
        Highscore kept = new Highscore(6, 10);
        assertTrue(kept.fromString(readHighscores()));
        assertEquals("Ann", kept.getName(0, 0));
        // Play Games calls are checked through the lines they log under the PlayGames tag.
        assertTrue(ShadowLog.getLogsForTag("PlayGames").stream().anyMatch(l -> l.msg.equals("unlock level_1_solved")));
        assertTrue(ShadowLog.getLogsForTag("PlayGames").stream().anyMatch(l -> l.msg.startsWith("submitScore leaderboard_level_1 ")));
        // An internal ad may follow the saved name; it is dismissed if present so the intro can
        // come back within 20 seconds.
        if (dialog() != null && dialog().isShowing()) answer(AlertDialog.BUTTON_NEGATIVE); // the internal ad
        until(() -> GameConstants.gameStatus == GameConstants.INTRO_STATUS, 20000);
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
    }

    @Test
    public void withoutABestTimeTheHeaderSaysSorryOrNoScoreAfterAHint() throws Exception {
        Highscore fast = new Highscore(6, 10);
        // Ten scores of 1 ms fill level 1's table, so no real time can enter it.
        for (int i = 0; i < 10; i++) fast.storeScore(1, 1, "Fast");
        writeHighscores(fast);
        start();
        newGame(1);
        lay(0, 0, 1, 1, 0, 1);
        // Taking a hint, once confirmed, means the finished game earns no score, and the header
        // then reads hintNoScore.
        click(R.id.button_hint);
        answer(AlertDialog.BUTTON_POSITIVE);
        removePair(0, 0, 1, 0);
        answer(AlertDialog.BUTTON_NEGATIVE); // the internal ad shown instead of an interstitial
        assertEquals(app.getString(R.string.hintNoScore), header());
        newGame(1);
        clearPair();
        assertEquals(GameConstants.AFTER_GAME_STATUS, GameConstants.gameStatus);
        // Without a hint, the header shows the elapsed time and then the sorry text; the pattern
        // allows any second count from 0 to 9.
        assertTrue(header(), header().matches("00:00:0\\d " + app.getString(R.string.sorry)));
    }

    @Test
    public void quitSavesTheBoardAndContinueRestoresItOnce() {
        start();
        click(R.id.button_new_game);
        // Entry 0 of the New game dialog is Continue; with nothing saved it only shows a toast.
        choose(dialog(), 0);
        assertEquals(app.getString(R.string.noSavedGame), ShadowToast.getTextOfLatestToast());
        newGame(1);
        // Two pairs, 1s at (0,0) and (1,0) and 3s at (5,5) and (6,5), replace the dealt board
        // before the quit saves it.
        lay(0, 0, 1, 1, 0, 1, 5, 5, 3, 6, 5, 3);
        key(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_NEGATIVE); // the internal ad
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
        click(R.id.button_new_game);
        choose(dialog(), 0);
        assertEquals(GameConstants.GAME_STATUS, GameConstants.gameStatus);
        assertEquals(3, type(5, 5));
        // (2,2) is empty after Continue, so the laid board came back rather than a new deal.
        assertEquals(0, type(2, 2));
        // The saved board in "fields" is cleared once restored, so Continue works only once.
        assertEquals("", preferences().getString("fields", ""));
    }

    @Test
    public void aRunningGameSurvivesPauseRestartAndRotation() throws Exception {
        Highscore table = new Highscore(6, 10);
        table.storeScore(1, 61000, "Eve");
        writeHighscores(table);
        start();
        // Gives the intro time to fill the highscore list; its header names the 8x6 board.
        run(300);
        assertEquals("Top times 8x6", header());
        ArrayList<View> found = new ArrayList<>();
        app.highscoreLayout.findViewsWithText(found, "Eve", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        newGame(1);
        // A 4 at (2,2) and another at (3,4); both must survive a restart and then a rotation.
        lay(2, 2, 4, 3, 4, 4);
        restart();
        assertEquals(GameConstants.GAME_STATUS, GameConstants.gameStatus);
        assertEquals(4, type(2, 2));
        assertEquals(4, type(3, 4));
        RuntimeEnvironment.setQualifiers("+land");
        // Recreating the activity in landscape gives a new instance, so app has to be fetched
        // again before the checks.
        controller.recreate();
        app = controller.get();
        run(200);
        assertEquals(GameConstants.GAME_STATUS, GameConstants.gameStatus);
        assertEquals(4, type(2, 2));
        assertEquals(4, type(3, 4));
    }
}
