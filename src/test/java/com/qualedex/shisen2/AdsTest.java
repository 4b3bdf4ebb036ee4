/*
 * Drives the app through ShisenTest's helpers to check four things: how the age answer shapes the
 * ad request and consent, what follows quitting a game with and without a loaded interstitial,
 * when the review flow takes the place of an ad, and when the news dialog shows. Results are read
 * from log lines under the SHISEN2 tag, the game status held in GameConstants, the stored
 * preferences and the Robolectric shadows of started activities and WebViews. On a first start the
 * age dialog is showing before anything else happens.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The age check, ads, the rating flow and the news. */
public class AdsTest extends ShisenTest {

    /**
     * Compares whole messages exactly, so any change in the wording of the app's log calls turns
     * these assertions false; all entries logged under the tag during the test are searched.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("SHISEN2").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void firstStartChildGetsChildDirectedAdsAdultIsAskedForConsent() {
        start();
        assertTrue(ageDialog().isShowing());
        // No banner exists until the age question is answered.
        assertNull(app.adView);
        ageDialog().findViewById(R.id.button_kid).performClick();
        run(100);
        assertTrue(logged("createAdRequest for child directed treatment"));
        assertEquals("the banner sits on the intro", app.highscoreLayout.getParent(), app.adView.getParent());
        // After the child answer, consent stays UNKNOWN while the child-directed request is made.
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, app.consentInformation.getConsentStatus());

        click(R.id.button_settings);
        // Settings entry 5 reopens the age check, so the answer can change from child to adult in
        // the same run.
        choose(dialog(), 5);
        ageDialog().findViewById(R.id.button_adult).performClick();
        run(100);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, app.consentInformation.getConsentStatus());
        assertTrue(logged("createAdRequest for adult treatment"));
        click(R.id.button_settings);
        // Reads the dialog's private listView by reflection; once the user is adult, a seventh
        // entry for AdChoices exists at index 6.
        ListView entries = (ListView) field(dialog(), "listView");
        assertEquals(app.getString(R.string.menuAdChoices), entries.getAdapter().getItem(6));
        choose(dialog(), 6);
        assertTrue(logged("loadConsentForm - show the form"));

        // The adult answer, the obtained consent and the banner on the intro all survive a
        // restart.
        restart();
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
        assertEquals("the banner sits on the intro", app.highscoreLayout.getParent(), app.adView.getParent());
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, app.consentInformation.getConsentStatus());
    }

    @Test
    public void quittingAGameShowsALoadedInterstitialThenTheIntro() {
        start();
        ageDialog().findViewById(R.id.button_kid).performClick();
        // Answering as a child first is what lets an interstitial load before the quit.
        newGame(1);
        // Back and then confirming quits the game.
        key(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(logged("Interstitial Ad was shown"));
        assertTrue(logged("Interstitial Ad was dismissed"));
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
    }

    @Test
    public void withoutAnInterstitialTheInternalAdShowsItsPageAndGetItOpensTheTarget() {
        // No age answer is given here, and the quit lands in INTERSTITIAL_STATUS with the internal
        // ad page loaded into the default WebView.
        start();
        newGame(1);
        key(KeyEvent.KEYCODE_BACK);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(GameConstants.INTERSTITIAL_STATUS, GameConstants.gameStatus);
        assertEquals(app.getString(R.string.defaultWebviewFile),
                shadowOf((WebView) field(app, "defaultWebview")).getLastLoadedUrl());
        // Confirming the internal ad opens the storage's default target URL and then returns to
        // the intro.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse(app.storage.getDefaultTargetURL()), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(GameConstants.INTRO_STATUS, GameConstants.gameStatus);
    }

    @Test
    public void theTenthFinishedGameStartsTheReviewFlowOnce() {
        // With the counter at 9, finishing one game brings it to 10, and the after-game state then
        // goes to the review flow rather than an ad; ratingShown2 records that it ran.
        preferences().edit().putInt("rateCounter2", 9).commit();
        start();
        newGame(1);
        // Two 1-tiles at (0,0) and (1,0) are all the board holds, so removing them ends the game
        // and the name entry follows.
        lay(0, 0, 1, 1, 0, 1);
        removePair(0, 0, 1, 0);
        ((EditText) field(app, "textEntryLine")).setText("Bo");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("the review flow instead of an ad", GameConstants.AFTER_GAME_STATUS, GameConstants.gameStatus);
        stop();
        assertTrue(preferences().getBoolean("ratingShown2", false));
        assertEquals(10, preferences().getInt("rateCounter2", 0));
    }

    @Test
    public void newsShowOnceAfterAnUpdateFromAnOlderNewsLevel() {
        // A stored news level of 5 makes start() show the news text.
        preferences().edit().putInt("newsDialogueShown", 5).commit();
        start();
        assertEquals(app.getString(R.string.newsText), message());
        AlertDialog news = (AlertDialog) dialog();
        restart();
        // After one restart the shown dialog is no longer that AlertDialog, and the stored level
        // equals CURRENT_NEWS, so the news is not shown again.
        assertNotEquals(news, dialog());
        assertFalse(dialog() instanceof AlertDialog);
        assertEquals(GameConstants.CURRENT_NEWS, preferences().getInt("newsDialogueShown", 0));
    }
}
