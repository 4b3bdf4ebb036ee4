/*
 * Plays a game through the user interface: the New game dialog, tapping and key navigation to
 * select and remove pairs, hint, undo, reset and pause, the state with no moves left, the tutorial
 * that plays itself, and the orientation suggestions. Most tests lay a small known board over the
 * dealt one, so each tap has a fixed result, and then read the info line, the dialog message or
 * the tile flags.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.prilelix.framework.NewGameDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Playing a game from the New game dialog. */
public class GameTest extends ShisenTest {

    @Test
    public void newGameStartsALevelWithItsBoardMenuAndClock() {
        start();
        click(R.id.button_new_game);
        assertTrue(dialog() instanceof NewGameDialog);
        // Entry 0 is Continue, so entry 2 starts level 2, which is 10 columns by 8 rows.
        choose(dialog(), 2);
        assertEquals(GameConstants.GAME_STATUS, GameConstants.gameStatus);
        assertEquals(10, GameConstants.COLUMNS);
        assertEquals(8, GameConstants.ROWS);
        assertEquals(View.VISIBLE, app.findViewById(R.id.button_hint).getVisibility());
        // The New game button is not in the view tree during a game, so findViewById returns null.
        assertEquals(null, app.findViewById(R.id.button_new_game));
        // Waits for the clock to leave zero; its first new value must be one second.
        until(() -> !app.scoreTextView.getText().toString().equals("00:00:00"), 5000);
        assertEquals("00:00:01", app.scoreTextView.getText().toString());
    }

    /** Pair of 1s joined straight, a 2 walled in by 3 to 6, a second 2 apart, a pair of 7s. */
    private void layPlayBoard() {
        // Triples of x, y, type: 1s at (0,0) and (1,0); a 2 at (3,2) enclosed by 3, 4, 5 and 6 at
        // (2,2), (4,2), (3,1) and (3,3); the other 2 at (6,4); 7s at (7,5) and (7,3).
        lay(0, 0, 1, 1, 0, 1, 3, 2, 2, 2, 2, 3, 4, 2, 4, 3, 1, 5, 3, 3, 6, 6, 4, 2, 7, 5, 7, 7, 3, 7);
    }

    @Test
    public void touchSelectsDropsRejectsAndRemovesPairs() {
        start();
        newGame(1);
        layPlayBoard();
        // (5,0) is empty on this board, so the tap only asks for a tile.
        tap(5, 0);
        assertEquals(app.getString(R.string.selectNonEmpty), info());
        tap(0, 0);
        assertTrue(board().playfield[0][0].isHighlighted());
        assertEquals(app.getString(R.string.findMatchingTile), info());
        // A second tap on the selected tile drops the selection.
        tap(0, 0);
        assertFalse(board().playfield[0][0].isHighlighted());
        assertEquals(app.getString(R.string.useHint), info());
        tap(0, 0);
        // A 1 against a 3 is a type mismatch.
        tap(2, 2);
        assertEquals(app.getString(R.string.tilesDontMatch), info());
        tap(3, 2);
        // The two 2s match, but (3,2) is walled in, so the pair stays.
        tap(6, 4);
        assertEquals(app.getString(R.string.noValidLine), info());
        assertEquals(2, type(3, 2));
        tap(0, 0);
        tap(1, 0);
        assertTrue(board().playfield[0][0].isEmpty());
        assertTrue(board().playfield[1][0].isEmpty());
        // With the 1s gone, the 7s are the one move left, and the info line gives the count.
        assertEquals("1 " + app.getString(R.string.movePossible), info());
    }

    @Test
    public void keysMoveWrapSelectHintUndoPauseAndBack() {
        start();
        newGame(1);
        layPlayBoard();
        // The cursor starts at (0,0); left wraps it to column 7 and three downs reach row 3, where
        // ENTER selects the 7 at (7,3).
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue("left of column 0 wraps to column 7", board().playfield[7][3].isHighlighted());
        // DPAD_CENTER on the selected tile drops the selection again.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(board().playfield[7][3].isHighlighted());
        // Nothing has been removed yet, so undo has nothing to take back.
        key(KeyEvent.KEYCODE_U);
        assertEquals(app.getString(R.string.noMoreUndos), info());
        key(KeyEvent.KEYCODE_H);
        assertTrue(board().isInCheatMode());
        key(KeyEvent.KEYCODE_P);
        assertTrue(app.isPaused);
        // A direction key while paused resumes the game.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(app.isPaused);
        // Back pauses the game before asking whether to quit.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.isPaused);
        assertEquals(app.getString(R.string.reallyQuitGame), message());
    }

    @Test
    public void hintAsksOnceThenLightsAPairAndStopsTheScore() {
        start();
        newGame(1);
        layPlayBoard();
        click(R.id.button_hint);
        assertEquals(app.getString(R.string.reallyHint), message());
        // Once the hint is confirmed, the 1s are marked, the info line says the score no longer
        // counts, and the clock text turns into the hint label.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(board().playfield[0][0].inHint() && board().playfield[1][0].inHint());
        assertEquals(app.getString(R.string.hintDone) + " - " + app.getString(R.string.highScoreDisabled), info());
        until(() -> app.scoreTextView.getText().toString().equals(app.getString(R.string.hint)), 3000);
        assertEquals(app.getString(R.string.hint), app.scoreTextView.getText().toString());
        // A second press on the hint button asks nothing more; the shown dialog stays the same
        // object.
        AlertDialog asked = (AlertDialog) dialog();
        click(R.id.button_hint);
        assertTrue("no second question", dialog() == asked);
    }

    @Test
    public void undoBringsTheLastPairBack() {
        start();
        newGame(1);
        layPlayBoard();
        removePair(0, 0, 1, 0);
        // Undo brings back the removed 1s; the history is then empty, so a second undo reports
        // that there are no more.
        click(R.id.button_undo);
        assertEquals(1, type(0, 0));
        assertEquals(1, type(1, 0));
        assertEquals(app.getString(R.string.undoDone), info());
        click(R.id.button_undo);
        assertEquals(app.getString(R.string.noMoreUndos), info());
    }

    @Test
    public void resetUndoesEveryMoveAfterConfirming() {
        start();
        newGame(1);
        layPlayBoard();
        removePair(0, 0, 1, 0);
        removePair(7, 5, 7, 3);
        // After confirming, reset brings back both removed pairs, in whatever order they were
        // taken.
        click(R.id.button_reset);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, type(0, 0));
        assertEquals(1, type(1, 0));
        assertEquals(7, type(7, 5));
        assertEquals(7, type(7, 3));
    }

    @Test
    public void pauseStopsTheClockAndATapResumes() {
        start();
        newGame(1);
        click(R.id.button_pause);
        assertTrue(app.isPaused);
        // The elapsed time is unchanged after 1.2 seconds, so the clock does not count while
        // paused.
        long paused = board().getElapsedTime();
        run(1200);
        assertEquals(paused, board().getElapsedTime());
        assertEquals(app.getString(R.string.paused), app.scoreTextView.getText().toString());
        // Tapping the board resumes the game.
        tap(3, 3);
        assertFalse(app.isPaused);
    }

    @Test
    public void noMovesLeftFlashesTheRestAndSaysSo() {
        start();
        newGame(1);
        layPlayBoard();
        removePair(0, 0, 1, 0);
        // With the 1s and 7s gone, only the walled-in 2 and its neighbours remain; no pair can be
        // joined, so the rest is flagged inHint, both 2s among it, and the info line says so.
        tap(7, 5);
        tap(7, 3);
        assertEquals(app.getString(R.string.noMoreMoves), info());
        assertTrue(board().playfield[3][2].inHint());
        assertTrue(board().playfield[6][4].inHint());
    }

    @Test
    public void tutorialPlaysItselfWithItsTextsThenReturnsToTheIntro() {
        start();
        click(R.id.button_tutorial);
        assertEquals(GameConstants.TUTORIAL_STATUS, GameConstants.gameStatus);
        // The tutorial plays on a 14x8 board.
        assertEquals(14, GameConstants.COLUMNS);
        assertEquals(8, GameConstants.ROWS);
        until(() -> info().equals(app.getString(R.string.tutorialText1)), 8000);
        assertEquals(app.getString(R.string.tutorialText1), info());
        assertEquals(1.0f, app.scoreTextView.getTextScaleX(), 0.01f);
        // leave one pair, which the tutorial removes last
        lay(0, 0, 9, 13, 7, 9);
        // Once the tutorial takes that last pair, the intro returns.
        until(() -> GameConstants.gameStatus == GameConstants.INTRO_STATUS, 8000);
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
    }

    @Test
    public void orientationHintsSuggestTheBetterSide() {
        start();
        newGame(4);
        // Level 4, a 14x8 board, in portrait suggests turning the device sideways.
        assertEquals(app.getString(R.string.switchToHorizontal), ShadowToast.getTextOfLatestToast());
        stop();
        RuntimeEnvironment.setQualifiers("+land");
        start();
        // In landscape the game restored at start is quit, and the internal ad that follows is
        // dismissed, before level 1, an 8x6 board, suggests upright.
        key(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_NEGATIVE);
        newGame(1);
        assertEquals(app.getString(R.string.switchToVertical), ShadowToast.getTextOfLatestToast());
    }
}
