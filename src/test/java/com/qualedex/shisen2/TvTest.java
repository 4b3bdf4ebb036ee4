/*
 * Runs Shisen2 as on a television. The @Before method sets that UI mode before each test starts
 * the activity. The first test declines the EULA, which finishes the app, then restarts and
 * accepts it, and restarts once more, expecting no new EULA. The second checks that there is no ad
 * view or age dialog, that the info list has four rows in the TV text colour, and that About gives
 * the text without browser entries.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A TV, which has no browser. */
public class TvTest extends ShisenTest {

    @Before
    public void television() {
        // Runs before each test's start(), so the activity sees the television mode from its first
        // creation.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void theEulaMustBeAcceptedAndIsAskedOnlyOnce() {
        start();
        assertEquals(app.getString(R.string.eulaText), message());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.isFinishing());
        restart();
        AlertDialog eula = (AlertDialog) dialog();
        assertEquals(app.getString(R.string.eulaText), message());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(app.isFinishing());
        restart();
        // ShadowDialog keeps the last dialog shown, so after the restart it may still be the
        // accepted EULA. Any other dialog means the EULA was asked again.
        assertTrue(dialog() == null || dialog() == eula);
    }

    @Test
    public void noAdsNoAgeCheckTvColoursAndAboutWithoutBrowserEntries() {
        start();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(app.adView);
        assertNull(field(app.ageVerification, "verification"));
        click(R.id.button_info);
        ListView list = (ListView) field(dialog(), "listView");
        assertEquals(4, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(app.getColor(R.color.about_dialog_textcolor_tv), row.getCurrentTextColor());
        choose(dialog(), 0);
        TextView about = dialog().findViewById(R.id.aboutDialogContent);
        assertEquals(app.getString(R.string.aboutTextNoBrowser), about.getText().toString());
    }
}
