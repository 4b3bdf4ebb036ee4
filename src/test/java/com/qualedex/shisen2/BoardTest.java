/*
 * Checks the rules the board rests on: which pairs a line may join and how many points that line
 * has, that every level deals a full and solvable board of the right size, the board's save string
 * of two characters per cell, and how long an age answer stays valid. Board cases are laid with
 * ShisenTest's lay helper as x, y, type triples and played by tapping cells.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.prilelix.framework.AgeVerification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the games rest on: path lines, board generation, the board's save format, the age check. */
public class BoardTest extends ShisenTest {

    /** Lays a case beside two lone tiles that keep the board from running empty, then taps the pair. */
    int linePoints(int x1, int y1, int x2, int y2, int... walls) {
        // The first twelve slots hold the pair, both of type 1, plus lone tiles of types 30 and 31
        // at (7,5) and (6,5); the caller's wall triples are copied in from slot 12.
        int[] tiles = new int[walls.length + 12];
        System.arraycopy(walls, 0, tiles, 12, walls.length);
        System.arraycopy(new int[] {x1, y1, 1, x2, y2, 1, 7, 5, 30, 6, 5, 31}, 0, tiles, 0, 12);
        lay(tiles);
        tap(x1, y1);
        tap(x2, y2);
        // Yields the line's point count only when the first tile is gone, meaning the pair was
        // removed; a rejected pair gives 0. Points count ends and bends: straight 2, one bend 3,
        // two bends 4.
        return board().playfield[x1][y1].isEmpty() ? (int) field(board(), "numberOfLinePoints") : 0;
    }

    @Test
    public void aLineMayBendTwiceAndRunAroundTheEdgeButNotThrice() {
        start();
        newGame(1);
        assertEquals("straight", 2, linePoints(2, 2, 5, 2));
        assertEquals("one bend", 3, linePoints(1, 1, 4, 3));
        // Walls at (4,1) and (1,3) sit on both one-bend corners, so the line needs two bends.
        assertEquals("two bends", 4, linePoints(1, 1, 4, 3, 4, 1, 8, 1, 3, 9));
        // Row 0 is filled from column 1 to 6, and (0,1) and (7,1) block the way down, so the path
        // has to run outside the board above row 0.
        assertEquals("around the top edge", 4, linePoints(0, 0, 7, 0,
                1, 0, 10, 2, 0, 11, 3, 0, 12, 4, 0, 13, 5, 0, 14, 6, 0, 15, 0, 1, 16, 7, 1, 17));
        // (2,2) blocks the straight run along row 2, so the pair joins with two bends around it.
        assertEquals("blocked straight, so around", 4, linePoints(1, 2, 4, 2, 2, 2, 18));
        // Tiles on all four neighbours of (3,2) leave it no exit, so the pair stays and the info
        // line reports no valid line.
        assertEquals("walled in", 0, linePoints(3, 2, 6, 4, 2, 2, 19, 4, 2, 20, 3, 1, 21, 3, 3, 22));
        assertEquals(app.getString(R.string.noValidLine), info());
    }

    @Test
    public void everyLevelDealsEachTypeFourTimesOnASolvableBoard() {
        start();
        // Expected columns and rows for levels 1 to 6, in that order.
        int[][] sizes = {{8, 6}, {10, 8}, {14, 6}, {14, 8}, {18, 8}, {20, 8}};
        for (int level = 1; level <= 6; level++) {
            app.startGame(level);
            assertEquals(sizes[level - 1][0], GameConstants.COLUMNS);
            assertEquals(sizes[level - 1][1], GameConstants.ROWS);
            // Counts per tile type; the largest board, 20x8, has 160 cells and so 40 types, each
            // to be dealt 4 times, with no empty cell (type 0).
            int[] count = new int[100];
            for (int i = 0; i < GameConstants.COLUMNS; i++)
                for (int j = 0; j < GameConstants.ROWS; j++)
                    count[type(i, j)]++;
            assertEquals(0, count[0]);
            for (int t = 1; t <= GameConstants.COLUMNS * GameConstants.ROWS / 4; t++)
                assertEquals("type " + t, 4, count[t]);
            // Applies hints until none is found; the level counts as solvable only if this empties
            // the board.
            while (board().getHint(true, false, false)) {
            }
            assertTrue("level " + level + " is solvable", board().isEmpty());
        }
    }

    @Test
    public void theBoardSaveFormatRoundTripsAndRejectsAWrongLength() {
        start();
        newGame(1);
        String saved = board().toString();
        // 8 columns by 6 rows at two characters per cell gives 96 characters.
        assertEquals(8 * 6 * 2, saved.length());
        // Changes the board before loading, so the round trip proves that fromString restores it.
        lay(0, 0, 5);
        assertTrue(board().fromString(saved));
        assertEquals(saved, board().toString());
        // A string two characters short is refused, and the board is left empty afterwards.
        assertFalse(board().fromString(saved.substring(2)));
        assertTrue(board().isEmpty());
    }

    @Test
    public void anAgeAnswerHoldsForOneYear() {
        SharedPreferences answers = RuntimeEnvironment.getApplication().getSharedPreferences("age", 0);
        AgeVerification age = new AgeVerification(null);
        // One day is 86,400,000 ms.
        long day = 24L * 3600 * 1000;
        // An adult answer confirmed 364 days ago is still valid.
        answers.edit().putBoolean("isAdult", true).putLong("lastConfirmed", System.currentTimeMillis() - 364 * day).commit();
        age.getFromPreferences(answers);
        assertTrue(age.confirmationIsValid());
        assertTrue(age.userIsAdult());
        // Moving the confirmation back to 367 days makes it invalid, and userIsAdult then reports
        // false too.
        answers.edit().putLong("lastConfirmed", System.currentTimeMillis() - 367 * day).commit();
        age.getFromPreferences(answers);
        assertFalse(age.confirmationIsValid());
        assertFalse(age.userIsAdult());
    }
}
