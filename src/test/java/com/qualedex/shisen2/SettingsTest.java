/*
 * Exercises the intro menu bar: the Settings entries for a custom tile image, clearing highscores,
 * filling the screen, the menu side, the full version and the age check, then the About dialog's
 * entries and More games. The custom tile sheet is drawn here as a PNG with its own colour in
 * every cell and served through the Pictures content provider, so each cut tile can be traced to
 * its sheet cell by its centre pixel. Reading the image is checked with the media permission
 * granted and with it refused.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilelix.framework.AboutDialog;
import com.prilelix.framework.Highscore;
import com.prilelix.framework.LeaderboardDialog;
import com.prilelix.framework.SettingsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Settings, About and More games, from the intro menu bar. */
public class SettingsTest extends ShisenTest {

    /** Serves the picked image as the document picker does, under a content URI. */
    public static class Pictures extends ContentProvider {
        /**
         * The file served for every URI; it must be set before the provider is asked for it.
         */
        static File image;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only openFile and getType take part; the other calls return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static int cellColour(int column, int row) {
        // Red rises 25 per column and green 40 per row, with blue fixed at 200, so all 45 cells of
        // the sheet differ; column 1, row 0 gives rgb(45, 30, 200), and the largest values, 220
        // and 190, stay within 255.
        return Color.rgb(20 + column * 25, 30 + row * 40, 200);
    }

    static File tileImage(File dir) throws Exception {
        // 90 by 50 pixels holds 9 columns and 5 rows of 10-pixel cells.
        Bitmap sheet = Bitmap.createBitmap(90, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        Paint paint = new Paint();
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 5; j++) {
                paint.setColor(cellColour(i, j));
                canvas.drawRect(i * 10, j * 10, i * 10 + 10, j * 10 + 10, paint);
            }
        File file = new File(dir, "tiles.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so every cell keeps its exact colour.
            sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    int tileColour(int tile) {
        // Reads the centre pixel of the bitmap the app holds for the given tile index.
        Bitmap cut = ((BitmapDrawable) app.gc.tile_pic[tile]).getBitmap();
        return cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2);
    }

    int entries(Dialog listDialog) {
        // Counts the entries through the dialog's private listView field.
        return ((ListView) field(listDialog, "listView")).getAdapter().getCount();
    }

    @Test
    public void aChosenImageIsCutIntoTilesAndReloadedAtStart() throws Exception {
        start();
        Pictures.image = tileImage(app.getCacheDir());
        // Registers the provider under the authority "pictures", which the content URI below
        // names.
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        click(R.id.button_settings);
        choose(dialog(), 0);
        dialog().findViewById(R.id.button_chose_tileset).performClick();
        // The tileset button starts a picker for a result with request code SELECT_IMAGE_KITKAT.
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Shisen2.SELECT_IMAGE_KITKAT, picker.requestCode);
        // The media permission is granted before the result arrives; the next test covers it
        // refused.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pictures/tiles.png")));
        run(100);
        // Tile 1 has the colour of cell (0,1) and tile 5 that of cell (1,0), which fits an index
        // of column times 5 plus row.
        assertEquals(cellColour(0, 1), tileColour(1));
        assertEquals(cellColour(1, 0), tileColour(5));
        // After a restart the image is loaded again, and tile 1 keeps its colour.
        restart();
        assertEquals(cellColour(0, 1), tileColour(1));

        click(R.id.button_settings);
        choose(dialog(), 0);
        // The default tileset button clears the stored image URI.
        dialog().findViewById(R.id.button_default_tileset).performClick();
        run(100);
        assertNull(app.gc.tileBitmapUri);
        click(R.id.button_settings);
        choose(dialog(), 0);
        dialog().findViewById(R.id.button_download_tileset).performClick();
        // The download button opens the download URL.
        assertEquals(Uri.parse(app.getString(R.string.downloadURL)), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aRefusedMediaPermissionIsExplained() throws Exception {
        start();
        click(R.id.button_settings);
        choose(dialog(), 0);
        dialog().findViewById(R.id.button_chose_tileset).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        // Without the permission the picked result only shows a toast and requests
        // READ_MEDIA_IMAGES.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://pictures/tiles.png")));
        assertEquals(app.getString(R.string.permissionMissing), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // A denial, passed back under request code 2, shows the explanation dialog.
        app.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permissionExplanationText), message());
    }

    @Test
    @Config(qualifiers = "land")
    public void settingsResetHighscoresFillScreenMenuSideFullVersionAndAgeCheck() throws Exception {
        Highscore table = new Highscore(6, 10);
        table.storeScore(1, 61000, "Eve");
        EndTest.writeHighscores(table);
        start();
        click(R.id.button_settings);
        assertTrue(dialog() instanceof SettingsDialog);
        // Six entries both before and after the child answer; AdsTest shows a seventh once the
        // answer is adult.
        assertEquals("before the age check is answered", 6, entries(dialog()));
        // The settings dialog is closed first, so that the age dialog can be answered.
        dialog().dismiss();
        ageDialog().findViewById(R.id.button_kid).performClick();
        run(100);
        click(R.id.button_settings);
        assertEquals("after the child answer", 6, entries(dialog()));

        choose(dialog(), 1);
        // Entry 1, once confirmed, clears the highscore file.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(EndTest.readHighscores().contains("Eve"));

        click(R.id.button_settings);
        choose(dialog(), 2);
        // Entry 2 turns keepAspectRatio off.
        assertFalse(GameConstants.keepAspectRatio);

        assertEquals(LinearLayout.HORIZONTAL, app.outerLayout.getOrientation());
        click(R.id.button_settings);
        choose(dialog(), 3);
        // Entry 3 moves the menu to the top, so the outer layout turns vertical.
        assertEquals("menu on top", LinearLayout.VERTICAL, app.outerLayout.getOrientation());

        click(R.id.button_settings);
        choose(dialog(), 4);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Entry 4, once confirmed, opens the URI held in packageNameFull.
        assertEquals(Uri.parse(app.getString(R.string.packageNameFull)), shadowOf(app).getNextStartedActivity().getData());

        click(R.id.button_settings);
        choose(dialog(), 5);
        // Entry 5 shows the age dialog again.
        assertNotNull(dialog().findViewById(R.id.button_adult));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void aboutListsItsEntriesAndOpensEach() {
        start();
        click(R.id.button_info);
        assertTrue(dialog() instanceof AboutDialog);
        // Five entries: 0 the rules text, 1 the tutorial, 2 achievements, 3 leaderboards and 4 the
        // web page.
        assertEquals(5, entries(dialog()));
        choose(dialog(), 0);
        TextView text = dialog().findViewById(R.id.aboutDialogContent);
        // The rules text mentions that a line may bend twice.
        assertTrue(text.getText().toString().contains("two bends"));
        dialog().findViewById(R.id.button_about_ok).performClick();
        assertFalse(dialog().isShowing());

        click(R.id.button_info);
        choose(dialog(), 2);
        // Achievements open through the Play Games intent action.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.button_info);
        choose(dialog(), 3);
        assertTrue(dialog() instanceof LeaderboardDialog);
        choose(dialog(), 1);
        // Leaderboard entry 1 is level 2's board, since the list counts from zero.
        assertEquals("leaderboard_level_2", shadowOf(app).getNextStartedActivity().getStringExtra("leaderboardId"));
        click(R.id.button_info);
        choose(dialog(), 4);
        assertEquals(Uri.parse(app.getString(R.string.androidWeb)), shadowOf(app).getNextStartedActivity().getData());
        click(R.id.button_info);
        // The tutorial entry is tried last because it leaves the intro.
        choose(dialog(), 1);
        assertEquals(GameConstants.TUTORIAL_STATUS, GameConstants.gameStatus);
    }

    @Test
    public void moreGamesOpensThePublisherPage() {
        start();
        click(R.id.button_more);
        // No server runs in this test, so the default publisher URI is opened.
        assertEquals(Uri.parse(app.storage.getDefaultPublisher()), shadowOf(app).getNextStartedActivity().getData());
    }
}
