/*
 * Checks the value classes without starting the app: Highscore ordering, ties, limits and save
 * format; the Coordinates, Move and List save strings; and GameConstants' time text and level grid
 * sizes. Unlike the other test classes it does not extend ShisenTest.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilelix.framework.Highscore;

import org.junit.Test;

/** The highscore table, the move history's save formats and the time and level rules. */
public class RulesTest {

    @Test
    public void highscoresKeepTheTenBestLowestFirstAndATieGoesAhead() {
        // Six levels of ten places; storeScore takes the level counted from 1, while getName and
        // getScore take a zero-based index, so level 2 is read as index 1.
        Highscore table = new Highscore(6, 10);
        table.storeScore(2, 3000, "C");
        table.storeScore(2, 1000, "A");
        table.storeScore(2, 2000, "B");
        // An equal time goes ahead of the one stored earlier, so "Tie" lands before "B".
        table.storeScore(2, 2000, "Tie");
        assertEquals("A", table.getName(1, 0));
        assertEquals("Tie", table.getName(1, 1));
        assertEquals("B", table.getName(1, 2));
        assertEquals(3000, table.getScore(1, 3));
        // Six scores from 5000 to 5005 fill indices 4 to 9, leaving 5005 tenth.
        for (int i = 0; i < 6; i++) table.storeScore(2, 5000 + i, "F" + i);
        // A score equal to the tenth still qualifies; 5006 does not.
        assertTrue("a tie with the tenth place counts", table.isHighscore(2, 5005));
        assertFalse(table.isHighscore(2, 5006));
        // 4000 enters at index 4 and pushes 5005 out, so 5004 becomes the tenth.
        table.storeScore(2, 4000, "New");
        assertEquals("New", table.getName(1, 4));
        assertEquals(5004, table.getScore(1, 9));
        // Level 7 lies outside a six-level table, so nothing counts as a highscore there.
        assertFalse(table.isHighscore(7, 1));
        // An empty place shows "-".
        assertEquals("-", table.getName(0, 0));
    }

    @Test
    public void highscoresRoundTripAndBadInputResetsTheTable() {
        Highscore table = new Highscore(6, 10);
        table.storeScore(1, 61000, "Eve");
        table.storeScore(6, 1234567, "Max");
        Highscore loaded = new Highscore(6, 10);
        assertTrue(loaded.fromString(table.toString()));
        assertEquals(table.toString(), loaded.toString());
        assertEquals("Max", loaded.getName(5, 0));
        // One bad digit makes the load fail and resets the whole table: names turn to "-", and
        // scores to 356,400,000 ms, which is 99 hours.
        assertFalse(loaded.fromString(table.toString().replace("61000", "6x000")));
        assertEquals("-", loaded.getName(0, 0));
        assertEquals(356400000L, loaded.getScore(5, 0));
        assertFalse(loaded.fromString("too short"));
    }

    @Test
    public void movesListsAndCoordinatesRoundTripAndRejectBadInput() {
        Coordinates at = new Coordinates(3, 12);
        // Each coordinate is written as two digits, x then y, so (3,12) gives "0312".
        assertEquals("0312", at.toString());
        Coordinates read = new Coordinates(1, 1);
        assertTrue(read.fromString("0507"));
        assertEquals(5, read.getX());
        assertEquals(7, read.getY());
        // A short string fails and leaves the coordinate unset; a valid one sets it again.
        assertFalse(read.fromString("05"));
        assertFalse(read.isSet());
        assertTrue(read.fromString("0507"));
        assertTrue(read.isSet());
        // Non-digit input is refused.
        assertFalse(new Coordinates().fromString("x507"));

        Move move = new Move();
        move.getFirstTile().set(1, 2);
        move.getSecondTile().set(3, 4);
        Move copy = new Move();
        // A move is two coordinates of four characters each; seven characters are refused and
        // leave the move empty.
        assertFalse(copy.fromString("0102030"));
        assertTrue(copy.isEmpty());

        List history = new List();
        history.addMove(move);
        history.addMove(move);
        String saved = history.toString();
        // A list is written as a three-digit count followed by each move's string, so two moves
        // give "002" and then both moves.
        assertEquals("002" + move + move, saved);
        List loaded = new List();
        assertTrue(loaded.fromString(saved));
        assertEquals(2, loaded.getNumberOfElements());
        assertEquals(saved, loaded.toString());
        // A count larger than the moves given fails and empties the list.
        assertFalse(loaded.fromString("003" + move + move));
        assertEquals(0, loaded.getNumberOfElements());
        assertFalse(loaded.fromString("0"));
    }

    @Test
    public void timesReadAsHoursMinutesSecondsAndOnlyLevelsOneToSixSetTheGrid() {
        // 999 ms rounds down to 0 seconds; 3,723,000 ms is 1 h 2 min 3 s; hours run past two
        // digits, so 360,000,000 ms is 100 hours.
        assertEquals("00:00:00", GameConstants.timeToString(999));
        assertEquals("01:02:03", GameConstants.timeToString(3723000));
        assertEquals("100:00:00", GameConstants.timeToString(360000000L));
        GameConstants.setLevel(5);
        assertEquals(18, GameConstants.COLUMNS);
        assertEquals(8, GameConstants.ROWS);
        // Levels 7 and 0 are ignored, so LEVEL and the grid keep what level 5 set.
        GameConstants.setLevel(7);
        GameConstants.setLevel(0);
        assertEquals(5, GameConstants.LEVEL);
        assertEquals(18, GameConstants.COLUMNS);
    }
}
