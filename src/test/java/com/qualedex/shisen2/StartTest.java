/*
 * Launches Shisen2 on a 360x640 dp xhdpi screen and checks the intro. texts gathers the strings of
 * visible TextViews, and the first test polls them until both intro lines appear, then prints them
 * and saves a picture of the screen. The other tests check that the highscore table gets a height
 * once the age dialog is answered as adult, and that a failing player lookup still leads to the
 * intro with Play services marked unavailable.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.games.PlayGames;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Shisen2 as Android launches it, run for a few seconds; prints the texts on screen and
 * writes a picture of the screen to target/start.png. Also the test of the intro screen.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends ShisenTest {

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE is skipped with all its
     * children, so text under a hidden or gone group is never collected.
     */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void startShowsTheIntro() throws Exception {
        start();
        View screen = app.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        // Clears and refills shown on each poll so that it matches the latest screen. until gives
        // up after ten seconds even if the texts never appear, and the asserts below then fail.
        until(() -> {
            shown.clear();
            texts(screen, shown);
            return shown.contains("Top times 10x8") && shown.contains("Press New game to start");
        }, 10000);
        System.out.println("Shisen2 shows: " + shown);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
        assertTrue(shown.contains("New game"));
        assertTrue(shown.contains("Top times 10x8"));
        assertTrue(shown.contains("Press New game to start"));
    }

    @Test
    public void afterTheAgeAnswerTheEmptyBannerLeavesRoomForTheHighscoreTable() {
        start();
        ageDialog().findViewById(R.id.button_adult).performClick();
        until(() -> app.highscoreLayout.getHeight() > 0, 3000);
        TextView header = (TextView) field(app.highscoreLayout, "headerText");
        assertTrue(app.highscoreLayout.getHeight() > 0);
        assertTrue(header.getHeight() > 0);
        assertTrue(header.getText().toString().startsWith("Top times"));
    }

    @Test
    public void aSignedInPlayerWhoseLookupFailsStillGetsTheIntro() {
        // offline is a static flag shared by every test in the JVM, so it is reset in finally even
        // when start throws.
        PlayGames.offline = true;
        try {
            start();
        } finally {
            PlayGames.offline = false;
        }
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
        assertFalse(app.playServicesAvailable);
    }
}
