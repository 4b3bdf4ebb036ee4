/*
 * Runs the whole game in one activity. It builds the view tree in code and drives a status shared
 * through GameConstants between the intro, game, tutorial, after-game and interstitial screens,
 * swapping menu bars and inner layouts to match. Boards are generated, saved and restored through
 * Playfield. This class writes settings, counters and a saved game to SharedPreferences in
 * onPause, reads them back in onCreate, and nests a state bundle for recreation. A finished game
 * passes through toAfterGame into score handling, Play Games achievements and leaderboards, a name
 * dialog and a highscore file. Ads depend on a non-TV device, age verification and consent, and
 * every second outerDisplayInterstitial call parks the app until switchToDesiredGameStatus resumes
 * it.
 */
package com.qualedex.shisen2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilelix.framework.AboutDialog;
import com.prilelix.framework.AgeVerification;
import com.prilelix.framework.GFXSelectLayout;
import com.prilelix.framework.Highscore;
import com.prilelix.framework.HighscoreLayout;
import com.prilelix.framework.LeaderboardDialog;
import com.prilelix.framework.NewGameDialog;
import com.prilelix.framework.SettingsDialog;
import com.prilelix.framework.Storage;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Implements the key, dialog-click, view-click and editor-action listeners, so the menu bars,
 * every AlertDialog, the about button and the name field all report back to this activity.
 */
public class Shisen2 extends Activity
        implements
        View.OnKeyListener,
        DialogInterface.OnClickListener,
        View.OnClickListener,
        TextView.OnEditorActionListener {
    /**
     * Its confirmationIsValid and userIsAdult results decide whether ads are requested at all and
     * whether they are tagged as child-directed; its state is saved with the preferences in
     * onPause.
     */
    public AgeVerification ageVerification;

    /**
     * True only when onCreate ran without a saved instance bundle, that is on a fresh launch
     * rather than a recreation.
     */
    public boolean checkUpdate;
    /**
     * False while a finished game's highscore name is still pending; restoreState uses it to
     * decide between reopening the after-game screen and going to the intro.
     */
    public boolean nameEntered;
    public boolean savedGameAvailable;

    // Request codes for Google Play Game Services
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Results for both Play Games codes arrive in onActivityResult, which does not test them and
     * only rebuilds the current screen.
     */
    private static final int RC_LEADERBOARD_UI = 9004;

    /**
     * SELECT_IMAGE only produces a log line in onActivityResult; picked pictures are handled under
     * SELECT_IMAGE_KITKAT.
     */
    public static final int SELECT_IMAGE = 100;
    public static final int SELECT_IMAGE_KITKAT = 101;

    /**
     * Root view given to setContentView. It holds the active menu bar at index 0, followed by the
     * inner intro or game layout, and it also serves as the handler used to post work to the UI
     * thread.
     */
    public LinearLayout outerLayout;
    private LinearLayout gameLayout;
    private View gameMenuBar;
    /**
     * The landscape bars replace menuBar and gameMenuBar whenever menuIsLeft is true.
     */
    private View landscapeMenuBar;
    private View landscapeGameMenuBar;
    private LinearLayout gameTextLayout;
    private LinearLayout introLayout;
    private View menuBar;
    private View interstitialView;
    public HighscoreLayout highscoreLayout;
    private Playfield playfield;
    /**
     * Off-screen image of an intro board with the logo painted over it; introCanvas draws into
     * this same bitmap through introBitmapDrawable.
     */
    private Bitmap introBitmap;
    private Canvas introCanvas;
    public BitmapDrawable introBitmapDrawable;
    public TextView scoreTextView;
    public TextView infoTextView;
    public TextView introTextView;
    private EditText textEntryLine;
    public Dialog textEntryDialog;
    public Dialog areYouSure;
    public Dialog areYouSureToHint;
    public Dialog areYouSureToReset;
    private Dialog sureToDeleteHighscore;
    Button mB;
    Button mBGame;

    public AdView adView;
    private InterstitialAd interstitial;
    /**
     * Passed to gc.init; it stays 0 unless createAd ran before that call.
     */
    private int adHeight = 0;
    public AdRequest adRequest;
    /**
     * Both flags start false. adsAccepted gates okToShowAds, and personalizedAdsAccepted decides
     * whether createAdRequest adds the npa extra.
     */
    private boolean adsAccepted = false;
    private boolean personalizedAdsAccepted = false;

    private LoadInternalAd li;

    /**
     * Persisted. While it is true in GAME_STATUS, any key press resumes the playfield through
     * actionKeyCode.
     */
    public boolean isPaused = false;
    /**
     * Highest news level already handled; showNews and loadTileset compare it with
     * GameConstants.CURRENT_NEWS.
     */
    private int newsDialogueShown = 0;
    public boolean updateDialogShown = false;
    /**
     * webview holds the remote internal ad. defaultWebview holds the page named by the
     * defaultWebviewFile resource and is used when the remote ad is not ready.
     */
    WebView webview;
    WebView defaultWebview;
    public GraphicsConstants gc;
    private GFXSelectLayout picSelectLayout = null;
    private Highscore highscore;
    public Storage storage;
    private int timesRun = 0;
    private String playerName;
    private String playerID;
    private boolean eulaAccepted;
    private Dialog update;
    private Dialog eula;
    private Dialog news;
    private Dialog goPaid;
    private Dialog goMandatoryPaid;
    private Dialog rate;
    private Dialog permissionExplainDialog;
    private Dialog permissionExplainDialogUpdate;

    /**
     * Link opened by the internal ad's positive button; it is set once the ad page finishes or
     * fails to load.
     */
    private String currentTargetUrl;
    /**
     * Persisted. Once it is true, neither setPlayerName nor innerSwitchToAfterGame starts the
     * review flow again.
     */
    private boolean ratingShown;
    /**
     * States of the remote internal ad: loading runs from page start to page finish, loaded is set
     * after the finish, error after a failed request, and used once the ad was shown or declined,
     * which makes loadInternalAd fetch a fresh page. webviewUsed starts true so the first load
     * goes ahead.
     */
    private boolean webviewLoading;
    private boolean webviewLoaded;
    private boolean webviewError;
    private boolean webviewUsed = true;
    /**
     * Set when a dialog was opened during setPlayerName, which then skips the interstitial so it
     * is not stacked on top of that dialog.
     */
    boolean somethingShown;
    private boolean shouldDisplayInterstitial;
    SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    /**
     * Counters persisted both in preferences and in the state bundle. paidCounter wraps at 6 to
     * offer the ad-free dialog, rateCounter is compared with SHOW_RATING_AFTER, and
     * interstitialCounter is only saved and restored here.
     */
    private int interstitialCounter;
    private int paidCounter;
    private int rateCounter;
    /**
     * Score of the most recently finished game; setPlayerName stores it together with the entered
     * name.
     */
    private long lastScore;

    private DisplayInterstitial di;
    /**
     * Flipped by every outerDisplayInterstitial call; an ad is tried only when the flip makes it
     * true.
     */
    private boolean toggle;

    private ReviewManager manager;
    private ReviewInfo reviewInfo;

    /**
     * Picker result kept across the asynchronous permission request, so handlePictureSelection can
     * still read it afterwards.
     */
    Intent outerImageReturnedIntent;
    /**
     * Separate from storage.playServicesAvailable, which is the flag that picks store links and ad
     * targets in this class.
     */
    public boolean playServicesAvailable;
    private AboutDialog aboutDialog;
    private LeaderboardDialog leaderboardDialog;
    private SettingsDialog settingsDialog;
    private NewGameDialog newGameDialog;
    public boolean reloadAdUrls;
    /**
     * Cached result of browserAvailable(). It is false on a TV, which turns off ads, the review
     * flow, rotation hints and the EULA skip, and swaps the about text.
     */
    private boolean browserAvailable;

    public ConsentInformation consentInformation;


    /**
     * A hardware Enter press in the name field counts as pressing O.K. IME actions arrive with a
     * null event and are left to default handling by returning false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","onEditorAction called");
        if ((event != null)
                && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Editor Text Entry - Enter key pressed");
            setPlayerName(""+textEntryLine.getText());
            textEntryDialog.dismiss();
            return true;
        }
        return false;
    }




    /**
     * Builds a fresh EditText each time. The filters run in order, so PrileLixInputFilter sees
     * each insertion before the length cap of MAX_HIGHSCORE_NAME_LENGTH applies. The dialog cannot
     * be cancelled, so the name is only committed through O.K., Enter or a typed newline, and each
     * of these ends in setPlayerName.
     */
    private void showTextEntryDialog(String initialString, long score) {
        textEntryLine = new EditText(this);
        InputFilter filter1 = new PrileLixInputFilter();
        InputFilter filter2 = new InputFilter.LengthFilter(GameConstants.MAX_HIGHSCORE_NAME_LENGTH);
        InputFilter[] filters = {filter1,filter2};
        textEntryLine.setFilters(filters);
        textEntryLine.setMaxLines(1);
        textEntryLine.setIncludeFontPadding(true);
        textEntryLine.setFocusable(true);
        textEntryLine.setClickable(true);
        textEntryLine.setText(initialString);
        textEntryLine.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textEntryLine.setPadding(gc.space, gc.space, gc.space, gc.space);
        textEntryLine.setGravity(Gravity.START);

        // Routes the Enter key to onEditorAction.
        textEntryLine.setOnEditorActionListener(this);
        textEntryDialog = new AlertDialog.Builder(this)
                .setTitle(GameConstants.timeToString(score)+"! "+getRString(R.string.greatTime))
                .setPositiveButton("O.K.", this)
                .setCancelable(false)
                .setMessage(getRString(R.string.enterYourName))
                .setView(textEntryLine).create();
        // Avoids attaching a dialog to a window that is already going away; the same guard appears
        // before most dialogs here.
        if (!isFinishing()) {
            textEntryDialog.show();
        }
    }

    /**
     * Shown at most once per activity instance through updateDialogShown. Its positive button
     * opens the store page or the update URL in onClick.
     */
    public void showUpdateDialog()
    {
        if (!updateDialogShown) {
            updateDialogShown = true;
            update = new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setTitle(getRString(R.string.update))
                    .setPositiveButton(getRString(R.string.updateNow), this)
                    .setNegativeButton(getRString(R.string.noUpdate), this)
                    .setCancelable(false)
                    .setMessage(getRString(R.string.updateText))
                    .create();
            if (!isFinishing()) {
                update.show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Called only from showNews, after the stored news level was found to be older than the
     * current one.
     */
    public void showNewsDialog()
    {
            news = new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setTitle(getRString(R.string.news))
                    .setPositiveButton(getRString(R.string.ok), this)
                    .setCancelable(true)
                    .setMessage(getRString(R.string.newsText))
                    .create();
            if (!isFinishing()) {
                news.show();
            }
    }

    /**
     * Fetches ReviewInfo asynchronously at start-up. Until that task completes, reviewInfo stays
     * null and showRateDialog does nothing.
     */
    private void initialitzeRateDialog()
    {
        manager = ReviewManagerFactory.create(this);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                // We can get the ReviewInfo object
                reviewInfo = task1.getResult();
            } else {
                // There was some problem, continue regardless of the result.
                reviewInfo = null;
            }
        });
    }

    /**
     * Needs both a non-TV device and a fetched ReviewInfo; without either one, the call has no
     * visible effect.
     */
    public void showRateDialog()
    {
        if (!isFinishing() && browserAvailable) {
            if ((manager != null) && (reviewInfo != null)) {

                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        }
    }

    /**
     * Shown after a media permission request is denied, and from loadTileset when a stored tileset
     * image cannot be read for lack of permission.
     */
    public void showPermissionExplanation()
    {
            permissionExplainDialog = new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setTitle(getRString(R.string.permissionExplanation))
                    .setPositiveButton(getRString(R.string.ok), this)
                    .setCancelable(true)
                    .setMessage(getRString(R.string.permissionExplanationText))
                    .create();
            if (!isFinishing()) {
                permissionExplainDialog.show();
            }
    }

    /**
     * Variant with the update wording. loadTileset picks it when the news level is not current or
     * the EULA was not accepted.
     */
    public void showPermissionExplanationUpdate()
    {
        permissionExplainDialogUpdate = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher_round)
                .setTitle(getRString(R.string.permissionExplanation))
                .setPositiveButton(getRString(R.string.ok), this)
                .setCancelable(true)
                .setMessage(getRString(R.string.permissionExplanationTextUpdate))
                .create();
        if (!isFinishing()) {
            permissionExplainDialogUpdate.show();
        }
    }

    // Setup results of text = setter method to avoid race conditions of text
    class UpdateText implements Runnable {
        /**
         * setText fills these fields before posting; each instance is posted exactly once.
         */
        TextView textView;
        String content;
        float scale;

        @Override
        public void run() {
            // set textScaleX to scale to make Text aesthetically pleasing
            textView.setTextScaleX(scale);
            // Now we put the text to the textView ...
            textView.setText(content);
        }
    }

    /**
     * Measuring paint and scale shared by all setText calls, which is why setText is synchronized.
     */
    private Paint cPaint;
    private float scale;
    /**
     * Can be called from any thread: it measures and chooses a horizontal scale here, then posts
     * the change to the UI thread. For example, a string measuring 220 px in a 200 px field steps
     * down by 0.05, to about 209 px at 0.95 and about 198 px at 0.90, where the loop stops.
     */
    public synchronized void setText(TextView t, String s) {

        UpdateText updateText = new UpdateText();
        updateText.textView = t;
        updateText.content = s;

        // Created lazily on first use and reused afterwards.
        if (cPaint == null)
        {
            cPaint = new Paint();
        }
        cPaint.setTypeface(t.getTypeface());
        cPaint.setTextSize(t.getTextSize());
        // Every measurement starts from the unscaled width, because the paint still carries the
        // previous call's scale.
        cPaint.setTextScaleX(1.0f);

        // we interpolate the scale in order to make textScaleX equal the width constraints
        scale = 1.0f;
        // Now we reduce textScaleX to width of the measured text must be the same as textView width
        // But we calculate this on the cPaint instance of the class,
        // because otherwise we could still have a race-condition, if several threads access the TextView
        // A view that is not laid out yet has no inner width and keeps the full scale.
        int width = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
        while (width > 0 && cPaint.measureText(s) > width) {
            scale -= 0.05f;
            cPaint.setTextScaleX(scale);
        }

        updateText.scale = scale;

        // Each call posts its own UpdateText, so a text set from the game thread does not replace
        // one set from the UI thread before it is shown.
        outerLayout.post(updateText);

    }

    /**
     * Commits a highscore name. It stores lastScore under the current level, refreshes the list
     * and rewrites the highscore file, then picks follow-ups: the ad-free offer on every sixth
     * name, and the review flow the first time rateCounter reaches SHOW_RATING_AFTER. An
     * interstitial that returns to AFTER_GAME_STATUS2 is shown only when neither of those was
     * opened.
     */
    public void setPlayerName(String playerName)
    {
        this.playerName = playerName;
        highscore.storeScore(GameConstants.LEVEL, lastScore, playerName);
        highscoreLayout.refreshTexts(GameConstants.LEVEL);
        nameEntered = true;
        saveHighscores();
        if(playfield!=null)
            this.playfield.invalidateScore();
        somethingShown = false;
        // Example: entries one to five only count up, and the sixth resets the counter to 0 and
        // shows the offer.
        paidCounter++;
        if (paidCounter>=6)
        {
            paidCounter =0;
            somethingShown =true;
            showAdFreeDialog();
        }
        rateCounter++;
        if (rateCounter >= GameConstants.SHOW_RATING_AFTER)
        {
            if (!ratingShown) {
                ratingShown = true;
                somethingShown = true;
                showRateDialog();
            }
        }
        // AFTER_GAME_STATUS2 makes the return path go through toAfterGame2, which redisplays the
        // list without scoring the game again.
        if (!somethingShown) {
            outerDisplayInterstitial(GameConstants.AFTER_GAME_STATUS2);
        }

    }

    /**
     * Decodes through a read-only descriptor from the content resolver. Open failures throw to the
     * caller, and undecodable data yields null, which handlePictureSelectionFromBitmap turns into
     * a toast.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    // Result handler for picture selection by user
    private void loadTilesetBitmap(Uri uri) {
        // Records the URI first, so it is saved with the preferences and the state bundle. Content
        // URIs are decoded through the resolver, file URIs by path, and any other scheme is
        // ignored.
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","selectedImage="+uri.toString());
        gc.tileBitmapUri = uri.toString();
        if (uri.toString().contains("content://")) {
                try {
                    handlePictureSelectionFromBitmap(getBitmapFromUri(uri));
                } catch (Exception e) {
                    showToast(getRString(R.string.noImage));
                    e.printStackTrace();
                    Log.e("Shisen2", e.toString());
                    gc.GenerateTilesFromBitmap(this, null);
                }
        }
        else // a file uri carries the file path instead of a content reference
        {
            if (uri.toString().contains("file://"))
            {
               String filePath = uri.toString().substring(7); // remove "file://"
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","filePath="+filePath);
               handlePictureSelectionFromFilename(filePath);
            }
        }
    }

    public void showToast(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * Requests the permission only when it is not yet granted and Android asks for no rationale.
     * When a rationale is due, no request is made and the permissionMissing toast from
     * onActivityResult is the only feedback.
     */
    private void requestReadExternalStoragePermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    GameConstants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Same rule for READ_MEDIA_IMAGES, which onActivityResult checks from API 33 on.
     */
    private void requestReadMediaImagesPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    GameConstants.MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES);
        }
    }


    /**
     * A grant leads to handlePictureSelection, which reads the intent kept by onActivityResult. A
     * denial, or a cancelled request that delivers empty arrays, shows the explanation dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Processing permission request result");
        switch (requestCode) {
            // Both permission requests above end in the same picture handling.
            case GameConstants.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            case GameConstants.MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, load the selected picture
                    handlePictureSelection();
                } else {
                    // permission denied, explain why it is needed
                    showPermissionExplanation();
                }
                return;
            }

        }
    }

    /**
     * Needs outerImageReturnedIntent from onActivityResult. It first tries to make the grant
     * persistent, keeping only the read and write bits of the returned flags, so loadTileset can
     * reopen the stored URI after a restart. If that fails, code 50 is shown but the picture is
     * still loaded for this session.
     */
    public void handlePictureSelection()
    {
        try
        {
            grantUriPermission(getPackageName(), outerImageReturnedIntent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final int flags =
                    outerImageReturnedIntent.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().
                    takePersistableUriPermission(outerImageReturnedIntent.getData(), flags);
        }
        catch (Exception e)
        {
            if (GameConstants.SHOW_LOG) Log.e("SHISEN2","Error in making file access rights persistent");
            e.printStackTrace();
            showOperationFailedToast(50);
        }
        loadTilesetBitmap(outerImageReturnedIntent.getData());
    }



    // Activity for result handler
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Handles picker results. Afterwards, for every request code including the Play Games
        // screens, it rebuilds the screen that gameStatus names, since another activity covered
        // this one. INTERSTITIAL_STATUS matches no branch and is left unchanged.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case SELECT_IMAGE:
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Error: Pre-Kitkat Image selection called on post KitKat device!");
                break;
            case SELECT_IMAGE_KITKAT:
                // Runtime permissions exist from API 23 on, so older devices count as granted. API
                // 33 and up check READ_MEDIA_IMAGES, and API 23 to 32 check READ_EXTERNAL_STORAGE.
                // When a request is started, the toast appears now and the picture loads later in
                // onRequestPermissionsResult.
                boolean mediaAccessGranted = false;
                // Stored before the result is checked, so it may be null after a cancelled pick.
                outerImageReturnedIntent=imageReturnedIntent;
                if (resultCode == RESULT_OK && imageReturnedIntent !=null) {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            requestReadMediaImagesPermission();
                        } else mediaAccessGranted = true;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestReadExternalStoragePermission();
                        } else mediaAccessGranted = true;
                    } else mediaAccessGranted = true;
                    if (mediaAccessGranted) {
                        handlePictureSelection();
                    } else {showToast(getRString(R.string.permissionMissing));
                    }
        } else { showToast(getRString(R.string.noImage));
        }
        break;
    }

        if (GameConstants.gameStatus == GameConstants.INTRO_STATUS) {
            toIntro();
        }
        else
            if (GameConstants.gameStatus == GameConstants.AFTER_GAME_STATUS) {
            toAfterGame();
        }
        else
            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                toGameAfterRestore();
            }
        else
            if (GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS) {
            toTutorial();
        }

        repaint();
    }

    /**
     * Reverse of saveState for a recreated activity, reading the same keys; missing ints read as
     * 0. An unfinished name entry reopens the after-game screen, a game in progress resumes, and
     * every other status, including tutorial and interstitial, goes to the intro.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        gc.tileBitmapUri = savedInstanceState.getString("bitmapUri");
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","RestoreState");
        loadTileset();

        // A missing level defaults to 1 and a missing menu orientation to MENU_LEFT, which is menu
        // on the left in landscape.
        GameConstants.setLevel(savedInstanceState.getInt("level", 1));
        highscore.restoreState(savedInstanceState.getBundle("highscore"));
        playfield.restoreState(savedInstanceState.getBundle("playfield"));
        ageVerification.restoreState(savedInstanceState.getBundle("ageVerification"));
        storage.restoreState(savedInstanceState.getBundle("storage"));
        setSavedGameAvailable(savedInstanceState.getBoolean("savedGameAvailable", false));
        // Taken from the bundle rather than from GameConstants.gameStatus, which onCreate has
        // already set from preferences.
        int previousGameStatus = savedInstanceState.getInt("gameStatus");
        nameEntered = savedInstanceState.getBoolean("nameEntered");
        isPaused = savedInstanceState.getBoolean("isPaused");
        GameConstants.MENU_ORIENTATION = savedInstanceState.getInt("MENU_ORIENTATION", GameConstants.MENU_LEFT);
        interstitialCounter = savedInstanceState.getInt("interstitialCounter");
        rateCounter = savedInstanceState.getInt("rateCounter2");
        paidCounter = savedInstanceState.getInt("paidCounter");

        if (previousGameStatus==GameConstants.AFTER_GAME_STATUS)
        {
            if (!nameEntered) toAfterGame();
            else toIntro();
        }
        else
        if (previousGameStatus==GameConstants.GAME_STATUS)
        {
            toGameAfterRestore();
        }
        else
            toIntro();
    }

    /**
     * Keys must match restoreState one for one; rateCounter is stored under rateCounter2 here, in
     * restoreState and in preferences. Each component's state is nested as its own bundle.
     */
    public Bundle saveState()
    {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putBundle("storage", storage.saveState());
        savedInstanceState.putBundle("ageVerification", ageVerification.saveState());
        savedInstanceState.putBundle("highscore", highscore.saveState());
        savedInstanceState.putBundle("playfield", playfield.saveState());
        savedInstanceState.putInt("gameStatus", GameConstants.gameStatus);
        savedInstanceState.putInt("level", GameConstants.LEVEL);
        savedInstanceState.putBoolean("nameEntered", nameEntered);
        savedInstanceState.putBoolean("isPaused", isPaused);
        savedInstanceState.putString("bitmapUri", gc.tileBitmapUri);
        savedInstanceState.putBoolean("savedGameAvailable",savedGameAvailable);
        savedInstanceState.putInt("interstitialCounter",interstitialCounter);
        savedInstanceState.putInt("paidCounter", paidCounter);
        savedInstanceState.putInt("rateCounter2", rateCounter);
        savedInstanceState.putInt("MENU_ORIENTATION", GameConstants.MENU_ORIENTATION);
        return savedInstanceState;
    }

    /**
     * Loads the saved tileset image when the media permission for this API level is held.
     * Otherwise it falls back to GenerateTilesFromBitmap with no bitmap and explains the missing
     * permission. A null URI is normalised to empty, so equals never sees null and an empty value
     * is what gets stored later.
     */
    private void loadTileset()
    {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","loadTileset - bitmapPath = "+gc.tileBitmapUri);
        if (gc.tileBitmapUri==null) gc.tileBitmapUri="";

        if (gc.tileBitmapUri.equals(""))
        {
            gc.GenerateTilesFromBitmap(this, null);
        }
        else {
            boolean displayTilesetbitmap = false;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                    displayTilesetbitmap = true;
            }
            else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    displayTilesetbitmap = true;
            }
            else displayTilesetbitmap = true;

            if (displayTilesetbitmap) {
                try {
                    loadTilesetBitmap(Uri.parse(gc.tileBitmapUri));
                } catch (Exception e) {
                    if (GameConstants.SHOW_LOG) {
                        Log.e("SHISEN2", "Error when trying to open the graphics file");
                        e.printStackTrace();
                    }
                    showOperationFailedToast(300);
                    // Something went wrong, revert to default graphics
                    gc.GenerateTilesFromBitmap(this, null);
                }
            }
            else
            {
                gc.GenerateTilesFromBitmap(this, null);
                // newsDialogueShown is CURRENT_NEWS after showNews has run. With an accepted EULA
                // this picks the first explanation text, otherwise the update text.
                if ((newsDialogueShown == GameConstants.CURRENT_NEWS)&&(eulaAccepted)) {
                    showPermissionExplanation();
                }
                else showPermissionExplanationUpdate();
            }
        }
        // Marks the playfield for a fresh first paint; every tileset path in this class sets the
        // same flag after the tiles change.
        if (playfield!=null)
            playfield.firstPaint = true;
    }


    /**
     * A null picture leaves the current tiles in place and only shows the noImage toast.
     */
    public void handlePictureSelectionFromBitmap(Bitmap picture) {
        if(picture != null)
        {
            gc.GenerateTilesFromBitmap(this, picture);
            if (playfield!=null)
                playfield.firstPaint = true;
        }
        else
        {
            showToast(getRString(R.string.noImage));
        }
    }

    /**
     * Optionally switches back to the default tileset, then rebuilds the current screen the same
     * way onActivityResult does.
     */
    public void handleGFXSelectlayoutFeedback(boolean useDefaultGraphics)
    {
        if (useDefaultGraphics) gc.loadDefaultTileset(this);
        if (playfield!=null)
            playfield.firstPaint = true;
        if (GameConstants.gameStatus == GameConstants.INTRO_STATUS) {
            toIntro();
        }
        else
        if (GameConstants.gameStatus == GameConstants.AFTER_GAME_STATUS) {
            toAfterGame();
        }
        else
        if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
            toGameAfterRestore();
        }
        else
        if (GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS) {
            toTutorial();
        }
        repaint();
    }

    public void handlePictureSelectionFromFilename(String fileName)
    {
        if(fileName.equals(""))
        {
            if (playfield!=null)
                playfield.firstPaint = true;
        }
        else {
            gc.tileBitmapUri = fileName;
            Bitmap picture = BitmapFactory.decodeFile(fileName);
            if(picture != null)
            {
                gc.GenerateTilesFromBitmap(this, picture);
                if (playfield!=null)
                    playfield.firstPaint = true;
            }
            else
            {
                showToast(getRString(R.string.noImage));
            }
        }
    }

    /**
     * Treats any device in television UI mode as having no browser; every other UI mode counts as
     * having one.
     */
    public boolean browserAvailable()
    {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","App is running on a TV set");
            return false;
        }
        else
        {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","App is not running on a TV set");
            return true;
        }
    }

    /**
     * Only SUCCESS counts; any other result code returns false. onCreate hands the result to
     * Storage.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Google Play Services are NOT available");
            return false;
        }
        else
        {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Google Play Services are available");
            return true;
        }
    }

    /**
     * Makes the game menu the only menu bar. It removes both intro bars, then keeps exactly one of
     * the two game bars at index 0. Index 0 puts the bar on the left when outerLayout is
     * horizontal and on top when it is vertical, as actionMenuOrientation sets beforehand.
     */
    private void setGameMenu()
    {
        if (this.outerLayout.indexOfChild(this.menuBar)>=0)
        {
            outerLayout.removeView(menuBar);
        }
        if (this.outerLayout.indexOfChild(this.landscapeMenuBar)>=0)
        {
            outerLayout.removeView(landscapeMenuBar);
        }
        if (menuIsLeft())
        {
            if (this.outerLayout.indexOfChild(this.gameMenuBar) >= 0)
            {
                outerLayout.removeView(gameMenuBar);
            }
            if (this.outerLayout.indexOfChild(this.landscapeGameMenuBar)==-1)
            {
                outerLayout.addView(landscapeGameMenuBar, 0);
            }

        }
        else
        {
            if (this.outerLayout.indexOfChild(this.landscapeGameMenuBar)>=0)
            {
                outerLayout.removeView(landscapeGameMenuBar);
            }
            if (this.outerLayout.indexOfChild(this.gameMenuBar)==-1) {
                outerLayout.addView(gameMenuBar, 0);
            }
        }
    }

    /**
     * Mirror of setGameMenu for the intro bars: both game bars go, and the portrait or landscape
     * intro bar is placed at index 0.
     */
    private void setIntroMenu()
    {
        if (this.outerLayout.indexOfChild(this.gameMenuBar)>=0)
        {
            outerLayout.removeView(gameMenuBar);
        }
        if (this.outerLayout.indexOfChild(this.landscapeGameMenuBar)>=0)
        {
            outerLayout.removeView(landscapeGameMenuBar);
        }
        if (menuIsLeft())
        {
            if (this.outerLayout.indexOfChild(this.menuBar)>=0)
            {
                outerLayout.removeView(menuBar);
            }
            if (this.outerLayout.indexOfChild(this.landscapeMenuBar)==-1)
            {
                outerLayout.addView(landscapeMenuBar, 0);
            }
        }
        else
        {
            if (this.outerLayout.indexOfChild(this.landscapeMenuBar)>=0)
            {
                outerLayout.removeView(landscapeMenuBar);
            }
            if (this.outerLayout.indexOfChild(this.menuBar)==-1) {
                outerLayout.addView(menuBar, 0);
            }
        }
    }

    /**
     * Focuses whichever bars are attached, so key navigation starts in the menu.
     */
    private void requestMenuFocus()
    {
        if (this.outerLayout.indexOfChild(this.menuBar)>=0)
        {
            menuBar.requestFocus();
        }
        if (this.outerLayout.indexOfChild(this.gameMenuBar)>=0)
        {
            gameMenuBar.requestFocus();
        }
        if (this.outerLayout.indexOfChild(this.landscapeMenuBar)>=0)
        {
            landscapeMenuBar.requestFocus();
        }
        if (this.outerLayout.indexOfChild(this.landscapeGameMenuBar)>=0)
        {
            landscapeGameMenuBar.requestFocus();
        }
    }

    /**
     * Shows one of three arrangements. GAME_LAYOUT adds the game layout with the game menu in
     * GAME_STATUS, or the intro menu otherwise, as in the tutorial. INTRO_LAYOUT adds the intro
     * layout and intro menu. INTERSTITIAL_LAYOUT strips both inner layouts and every menu bar
     * while an ad is up. Views are added only when absent, so repeated calls never duplicate
     * children.
     */
    public void setInnerLayout(int layoutType)
    {
        if (layoutType != GameConstants.GAME_LAYOUT)
        {
            if (this.outerLayout.indexOfChild(this.gameLayout)>=0)
            {
                outerLayout.removeView(gameLayout);
            }
        }
        if (layoutType != GameConstants.INTRO_LAYOUT) {
            if (this.outerLayout.indexOfChild(this.introLayout)>=0) {
                outerLayout.removeView(introLayout);
            }
        }
        if (layoutType == GameConstants.INTERSTITIAL_LAYOUT)
        {
            if (this.outerLayout.indexOfChild(this.menuBar)>=0) {
                outerLayout.removeView(menuBar);
            }
            if (this.outerLayout.indexOfChild(this.gameMenuBar)>=0) {
                outerLayout.removeView(gameMenuBar);
            }
            if (this.outerLayout.indexOfChild(this.landscapeMenuBar)>=0)
            {
                outerLayout.removeView(landscapeMenuBar);
            }
            if (this.outerLayout.indexOfChild(this.landscapeGameMenuBar)>=0)
            {
                outerLayout.removeView(landscapeGameMenuBar);
            }
        }
        else
        if (layoutType == GameConstants.GAME_LAYOUT)
        {
            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                setGameMenu();
            }
            else
            {
                setIntroMenu();
            }

            if (this.outerLayout.indexOfChild(this.gameLayout)==-1) {
                outerLayout.addView(gameLayout, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                playfield.requestFocus();
            }
            else
            {
                requestMenuFocus();
            }
        }
        else
        if (layoutType == GameConstants.INTRO_LAYOUT)
        {
            setIntroMenu();
            if (this.outerLayout.indexOfChild(this.introLayout)==-1) {
                outerLayout.addView(introLayout, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            requestMenuFocus();
        }
    }

    /**
     * Resume point after an interstitial or internal ad, using the desiredGameStatus that
     * outerDisplayInterstitial stored; unknown values fall back to the intro.
     */
    private void switchToDesiredGameStatus()
    {
        if (GameConstants.desiredGameStatus==GameConstants.INTRO_STATUS)
        {
           innerSwitchToIntro();
        }
        else if (GameConstants.desiredGameStatus==GameConstants.AFTER_GAME_STATUS)
        {
            innerSwitchToAfterGame();
        }
        else if (GameConstants.desiredGameStatus==GameConstants.AFTER_GAME_STATUS2)
        {
            toAfterGame2();
        }
        else innerSwitchToIntro();
    }

    /**
     * Builds all views once: the game layout with the playfield above a row of info and score
     * text, the intro layout with an optional banner, the highscore list and a welcome line, and
     * four inflated menu bars. It needs gc initialised, highscore created and, for the banner,
     * adView from createAd. Only menuBar is attached here; actionMenuOrientation later swaps in
     * the right bars.
     */
    public void doLayout() {
        gameTextLayout = new LinearLayout(this);
        gameTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        gameTextLayout.setBackgroundResource(R.drawable.gradient);

        interstitialView = new View(this);
        interstitialView.setBackgroundResource(R.drawable.gradient);

        infoTextView = new TextView(this);
        infoTextView.setIncludeFontPadding(true);
        infoTextView.setTypeface(gc.BOLD_FONT);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gc.textSize);
        infoTextView.setText(R.string.welcome2);
        infoTextView.setEnabled(false);
        infoTextView.setVisibility(View.VISIBLE);
        infoTextView.setTextColor(Color.WHITE);
        infoTextView.setId(R.id.TEXT_303);
        infoTextView.setPadding(gc.space, gc.space, gc.space, gc.space);
        infoTextView.setGravity(Gravity.LEFT);
        infoTextView.setMaxLines(1);

        gameTextLayout.addView(infoTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));

        scoreTextView = new TextView(this);
        scoreTextView.setTypeface(gc.BOLD_FONT);
        scoreTextView.setIncludeFontPadding(true);
        scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gc.textSize);
        scoreTextView.setText("00:00:00");
        scoreTextView.setEnabled(false);
        scoreTextView.setVisibility(View.VISIBLE);
        scoreTextView.setTextColor(Color.WHITE);
        scoreTextView.setId(R.id.TEXT_400);
        scoreTextView.setPadding(gc.space, gc.space, gc.space, gc.space);
        scoreTextView.setGravity(Gravity.RIGHT);
        scoreTextView.setMaxLines(1);

        gameTextLayout.addView(scoreTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Intro view
        introTextView = new TextView(this);
        introTextView.setIncludeFontPadding(false);
        introTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gc.textSize);
        introTextView.setTypeface(gc.BOLD_FONT);
        introTextView.setText(R.string.welcome);
        introTextView.setEnabled(false);
        introTextView.setVisibility(View.VISIBLE);
        introTextView.setTextColor(Color.WHITE);
        introTextView.setId(R.id.TEXT_303);
        introTextView.setPadding(gc.space, gc.space, gc.space, gc.space);
        introTextView.setGravity(Gravity.LEFT);
        introTextView.setMaxLines(1);
        introTextView.setBackgroundResource(R.drawable.gradient);

        highscoreLayout = new HighscoreLayout(this, highscore, 0, this);

        highscoreLayout.setVisibility(View.VISIBLE);
        highscoreLayout.setFocusable(false);
        highscoreLayout.setFocusableInTouchMode(false);
        highscoreLayout.setClickable(false);
        highscoreLayout.setPadding(0, 0, 0, 0);
        highscoreLayout.setId(R.id.TEXT_100);
        highscoreLayout.setBackgroundResource(R.drawable.water);

        playfield = new Playfield(this, infoTextView, this);
        playfield.setVisibility(View.VISIBLE);
        playfield.setWillNotDraw(false);
        playfield.setFocusable(true);
        playfield.setFocusableInTouchMode(true);
        playfield.setOnFocusChangeListener(playfield);
        playfield.setClickable(false);
        playfield.setPadding(0, 0, 0, 0);
        playfield.setId(R.id.TEXT_100);
        playfield.setBackgroundResource(R.drawable.water);

        gameLayout.addView(playfield, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 80));

        gameLayout.addView(gameTextLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        gameLayout.setFocusable(false);
        gameLayout.setFocusableInTouchMode(false);

        introLayout.setBackgroundColor(Color.DKGRAY);
        // adView exists here only if createAd ran earlier in onCreate; banners created later
        // insert themselves at index 0.
        if (adView!=null) {
            introLayout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        introLayout.addView(highscoreLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 80));
        introLayout.addView(introTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        introLayout.setFocusable(false);
        introLayout.setFocusableInTouchMode(false);

        // Inflated without a parent, so setGameMenu and setIntroMenu can attach and detach the
        // bars freely.
        menuBar = LayoutInflater.from(this).inflate(R.layout.intro_menu_bar, null);
        menuBar.setOnKeyListener(this);
        gameMenuBar=LayoutInflater.from(this).inflate(R.layout.game_menu_bar, null);
        gameMenuBar.setOnKeyListener(this);
        landscapeMenuBar = LayoutInflater.from(this).inflate(R.layout.landscape_intro_menu, null);
        landscapeMenuBar.setOnKeyListener(this);
        landscapeGameMenuBar = LayoutInflater.from(this).inflate(R.layout.landscape_game_menu, null);
        landscapeGameMenuBar.setOnKeyListener(this);

        outerLayout.addView(menuBar);

        menuBar.requestFocus();
        // finished setting up the menu bar layout
    }

    /**
     * Filter for the name field. Any newline in the inserted text acts like O.K.: onClick reads
     * the field before the insertion is applied, so the name excludes the newline, and the dialog
     * closes. Otherwise an insertion holding any character below code 33, such as a space or
     * control character, is dropped whole. For example 'Bob' passes, while a paste of 'Bo b' is
     * rejected entirely.
     */
    public class PrileLixInputFilter implements InputFilter
    {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean newLine=false;
            boolean printChar=true;
            for(int i = 0; i < source.length(); i++)
            {
                if(source.charAt(i) == '\n')
                {
                    newLine=true;
                    }
                if(source.charAt(i) < 33)
                {
                    printChar=false;
                    }
            }
            if (newLine) {
                onClick(textEntryDialog, AlertDialog.BUTTON_POSITIVE);
                textEntryDialog.dismiss();
                return null;//Keep the input as is
            }
            if(!printChar){
                return "";//Drop the input
            }
            else
            {
                return null;//Keep the input as is
            }
        }
    }

    /**
     * Return target after the interstitial that follows a name entry; it shows the after-game list
     * without scoring again, unlike innerSwitchToAfterGame.
     */
    public void toAfterGame2()
    {
        GameConstants.gameStatus = GameConstants.AFTER_GAME_STATUS;
        highscoreLayout.refreshTexts(GameConstants.LEVEL);
        actionMenuOrientation();
    }

    /**
     * Unlocks the solved achievement for levels 1 to 6, and on every completion adds one step to
     * each of the six solve-count achievements, whatever the level.
     */
    private void updateCompletionAchievements()
    {
        if (GameConstants.LEVEL==1)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_level_1_solved));
        }
        else if (GameConstants.LEVEL==2)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_level_2_solved));
        }
        else if (GameConstants.LEVEL==3)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_level_3_solved));
        }
        else if (GameConstants.LEVEL==4)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_level_4_solved));
        }
        else if (GameConstants.LEVEL==5)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_level_5_solved));
        }
        else if (GameConstants.LEVEL==6)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_level_6_solved));
        }
        PlayGames.getAchievementsClient(this)
                .increment(getString(R.string.achievement_solve_10_games), 1);
        PlayGames.getAchievementsClient(this)
                .increment(getString(R.string.achievement_solve_20_games), 1);
        PlayGames.getAchievementsClient(this)
                .increment(getString(R.string.achievement_solve_50_games), 1);
        PlayGames.getAchievementsClient(this)
                .increment(getString(R.string.achievement_solve_100_games), 1);
        PlayGames.getAchievementsClient(this)
                .increment(getString(R.string.achievement_solve_500_games), 1);
        PlayGames.getAchievementsClient(this)
                .increment(getString(R.string.achievement_solve_1000_games), 1);
    }

    /**
     * Only the current level's bound is tested, because each branch also requires its own level. A
     * score below that bound unlocks the level's time challenge.
     */
    private void updateTimeAchievements()
    {
        if ((GameConstants.LEVEL==1)&&(playfield.getScore()<31000))
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_time_challenge_level_1));
        }
        else if ((GameConstants.LEVEL==2)&&(playfield.getScore()<121000))
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_time_challenge_level_2));
        }
        else if ((GameConstants.LEVEL==3)&&(playfield.getScore()<181000))
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_time_challenge_level_3));
        }
        else if ((GameConstants.LEVEL==4)&&(playfield.getScore()<361000))
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_time_challenge_level_4));
        }
        else if ((GameConstants.LEVEL==5)&&(playfield.getScore()<601000))
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_time_challenge_level_5));
        }
        else if ((GameConstants.LEVEL==6)&&playfield.getScore()<901000)
        {
            PlayGames.getAchievementsClient(this).unlock(getString(R.string.achievement_time_challenge_level_6));
        }
    }

    /**
     * Levels 1 to 5 map to their own boards; any other value, including 0 or anything above 6,
     * maps to the level 6 board.
     */
    private String getLeaderboardId(int level)
    {
        if (level==1)
        {
            return getString(R.string.leaderboard_leaderboard_level_1__8x6);
        }
        else if (level==2)
        {
            return getString(R.string.leaderboard_leaderboard_level_2__10x8);
        }
        else if (level==3)
        {
            return getString(R.string.leaderboard_leaderboard_level_3__14x6);
        }
        else if (level==4)
        {
            return getString(R.string.leaderboard_leaderboard_level_4__14x8);
        }
        else if (level==5)
        {
            return getString(R.string.leaderboard_leaderboard_level_5__18x8);
        }
        else
            return getString(R.string.leaderboard_leaderboard_level_6__20x8);
    }

    /**
     * The score is submitted with no result observed; only a log line follows.
     */
    private void updateLeaderboard(int level, long score)
    {
        PlayGames.getLeaderboardsClient(this).submitScore(getLeaderboardId(level), score);
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Leaderboard Update Level " +
                String.valueOf(level) + " time: " + String.valueOf(score));
    }


    /**
     * Asks Play Games for the achievements screen and starts it once the intent arrives; a failed
     * task is ignored. Coming back from that screen lands in the screen rebuild of
     * onActivityResult.
     */
    public void showAchievements() {
        PlayGames.getAchievementsClient(this).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    /**
     * Same pattern for the leaderboard of the given level, using getLeaderboardId for the mapping.
     */
    public void showLeaderboard(int level) {
        PlayGames.getLeaderboardsClient(this).getLeaderboardIntent(
                getLeaderboardId(level))
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }


    /**
     * Entry point for a finished game. An interstitial is considered only when the status is
     * GAME_STATUS and the game either used cheat mode or made no highscore. A highscore goes
     * straight on so the name dialog is not hidden, and setPlayerName considers an ad after the
     * name. From any other status, as in restoreState, it switches directly.
     */
    public void toAfterGame()
    {
        if ((GameConstants.gameStatus == GameConstants.GAME_STATUS)
                && (playfield.isInCheatMode()||(!highscore.isHighscore(GameConstants.LEVEL, playfield.getScore())))) {
            shouldDisplayInterstitial = true;
        }
        else
        {
            shouldDisplayInterstitial = false;
        }
        if (shouldDisplayInterstitial) {
            outerDisplayInterstitial(GameConstants.AFTER_GAME_STATUS);
        }
        else
        innerSwitchToAfterGame();
    }

    /**
     * Shows the highscore list and settles the score in one of three ways. Cheat mode records
     * nothing and needs no name. A valid highscore reports achievements and the leaderboard and
     * asks for a name. Otherwise these are still reported, the header shows the time as not good
     * enough and the rating counter advances. A highscore with an invalid score takes this last
     * path.
     */
    public void innerSwitchToAfterGame()
    {
        GameConstants.gameStatus = GameConstants.AFTER_GAME_STATUS;
        highscoreLayout.refreshTexts(GameConstants.LEVEL);
        actionMenuOrientation();
        if (this.playfield.isInCheatMode())
        {
            highscoreLayout.setHeaderText(getRString(R.string.hintNoScore));
            nameEntered = true;
        }
        else if (this.highscore.isHighscore(GameConstants.LEVEL, this.playfield.getScore())&&(this.playfield.scoreIsValid()))
        {
            lastScore = playfield.getScore();
            updateCompletionAchievements();
            updateTimeAchievements();
            updateLeaderboard(GameConstants.LEVEL, lastScore);
            //textEntryDialog shows up as a nice highscore notification message too
            showTextEntryDialog(playerName, lastScore);

        }
        else
        {
            lastScore = playfield.getScore();
            updateCompletionAchievements();
            updateTimeAchievements();
            updateLeaderboard(GameConstants.LEVEL, lastScore);
            highscoreLayout.setHeaderText(GameConstants.timeToString(playfield.getScore())
                    + " " + getRString(R.string.sorry));
            nameEntered = true;
            rateCounter++;
            if (rateCounter >= GameConstants.SHOW_RATING_AFTER)
            {
                if (!ratingShown) {
                    ratingShown = true;
                    somethingShown = true;
                    showRateDialog();
                }
            }
        }
        // The game thread is reset last; a failure only shows code 3.
        try {
            this.playfield.gameThread.reset();
        } catch (Exception e) {
            showOperationFailedToast(3);
        }
    }

    /**
     * Keeps the resume button of the new-game dialog in step with the flag once that dialog
     * exists.
     */
    public void setSavedGameAvailable(boolean available)
    {
        savedGameAvailable = available;
        if (newGameDialog!=null)
        {
            newGameDialog.setResumeEnabled(available);
        }
    }

    /**
     * Generates a board, resets the tutorial move count and puts the cursor at 0,0.
     * TUTORIAL_STATUS is set before actionMenuOrientation so the game layout appears with the
     * intro menu.
     */
    private void toTutorial()
    {
        playfield.generate(true);
        playfield.moveCursor(0, 0);
        GameConstants.tutorialMoves=0;
        GameConstants.gameStatus = GameConstants.TUTORIAL_STATUS;
        actionMenuOrientation();
        try
        {
            playfield.gameThread.reset();
        }
        catch (Exception e){}
        nameEntered = false;
        repaint();
        setText(scoreTextView, getRString(R.string.tutorial));
    }

    /**
     * Starts a fresh board. On non-TV devices it first hints at rotating: levels 1 to 3 suggest
     * portrait when in landscape, level 4 suggests landscape when in portrait, and levels 5 and 6
     * get no hint.
     */
    private void toGame() {
        if (browserAvailable) {
            if (((GameConstants.LEVEL == 1) || (GameConstants.LEVEL == 2) || (GameConstants.LEVEL == 3))
                    && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                Toast toast = Toast.makeText(this, R.string.switchToVertical, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            } else if ((GameConstants.LEVEL == 4) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                Toast toast = Toast.makeText(this, R.string.switchToHorizontal, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        }
        isPaused = false;
        playfield.generate(true);
        toGameAfterRestore();
    }

    /**
     * Enters GAME_STATUS with whatever board playfield holds, after calling clearPreferencesState
     * on the stored preferences. gameStatus must be set before actionMenuOrientation, because
     * setInnerLayout reads it to pick the game menu and focus the playfield.
     */
    private void toGameAfterRestore()
    {
        if (playfield!=null) {
            playfield.moveCursor(0, 0);
            SharedPreferences.Editor editor = this.getPreferenceEditor();
            playfield.clearPreferencesState(editor);
            editor.apply();
        }
        GameConstants.gameStatus = GameConstants.GAME_STATUS;
        actionMenuOrientation();
        if (this.playfield!=null)
            this.playfield.requestFocus();
        try
        {
            if (playfield!=null)
                playfield.gameThread.reset();
        }
        catch (Exception e){}
        nameEntered = false;
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","toGameAfterRestore() completed");
    }

    int newTextSize;
    int newTextSizeGame;

    /**
     * Posted rather than run directly, so the button sizes are read on the UI thread after layout;
     * the branch follows the status at run time.
     */
    class AdjustMenuText implements Runnable {
        @Override
        public void run() {
            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                adjustGameMenuTextSize();
            } else {
                adjustIntroMenuTextSize();
            }
        }
    }

    private AdjustMenuText adjustMenuText;

    TextPaint textPaint = null;
    /**
     * One runnable instance is reused for every post.
     */
    public void adjustMenuTextSize() {
        if (adjustMenuText==null)
            adjustMenuText = new AdjustMenuText();
        outerLayout.post(adjustMenuText);
    }
    /**
     * Last button size that was measured; when the size is unchanged, the recalculation is
     * skipped.
     */
    int oldWidth=0;
    int oldHeight=0;
    /**
     * Text is fitted to 70% of the button width; the y factors only appear in log lines.
     */
    private final float xFactor = 0.7f;
    private final float yFactor = 0.25f;
    /**
     * Measures one reference button, the first child of the top bar or the second child of the
     * landscape bar, and applies the same pixel size to every button from that index on. For
     * example, a 300 px wide button gives a 210 px target for the measure string, and a result
     * below 10 px is raised to 10.
     */
    private void adjustIntroMenuTextSize()
    {
        if (menuIsLeft())
        {
            mB = ((Button)((LinearLayout)landscapeMenuBar).getChildAt(1));
        }
        else
        {
            mB = ((Button)((LinearLayout)menuBar).getChildAt(0));
        }
        if (textPaint==null)
        {
            textPaint = new TextPaint();
        }
        // Measures with a copy of the button's paint, so size changes during measuring stay off
        // the button itself.
        textPaint.set(mB.getPaint());
        if ((mB.getWidth()>0)&&(mB.getHeight()>0)&&((mB.getWidth()!=oldWidth)||(mB.getHeight()!=oldHeight))) {
            oldWidth=mB.getWidth();
            oldHeight=mB.getHeight();
            newTextSize = gc.calculateTextSize(mB.getWidth() * xFactor , mB.getPaint().getTextSize(), textPaint, getRString(R.string.introMenuMeasureText));
            if (GameConstants.SHOW_LOG)
                Log.i("SHISEN2", "Intro MenuTextResize - width=" + String.valueOf(mB.getWidth() * xFactor)
                        + " height=" + String.valueOf(mB.getHeight() * yFactor) + " oldTextSize=" +
                        String.valueOf(mB.getPaint().getTextSize()) + " newTextSize=" + String.valueOf(newTextSize));
            if (newTextSize < 10) newTextSize = 10;
            if (menuIsLeft()) {
                for (int i = 1; i < ((LinearLayout) landscapeMenuBar).getChildCount(); i++) {
                    ((Button) ((LinearLayout) landscapeMenuBar).getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                }
            } else {
                for (int i = 0; i < ((LinearLayout) menuBar).getChildCount(); i++) {
                    ((Button) ((LinearLayout) menuBar).getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                }
            }
            outerLayout.postInvalidate();
        }
    }

    TextPaint textPaintGame = null;
    int oldWidthGame=0;
    int oldHeightGame=0;
    private final float xFactorGame = 0.7f;
    private final float yFactorGame = 0.25f;
    /**
     * Same procedure for the game menu bars, using the gameMenuMeasureText string.
     */
    private void adjustGameMenuTextSize()
    {
        if (menuIsLeft())
        {
            mBGame = ((Button)((LinearLayout)landscapeGameMenuBar).getChildAt(1));
        }
        else
        {
            mBGame = ((Button)((LinearLayout)gameMenuBar).getChildAt(0));
        }
        if (textPaintGame==null)
        {
            textPaintGame = new TextPaint();
        }
        textPaintGame.set(mBGame.getPaint());
        if ((mBGame.getWidth()>0)&&(mBGame.getHeight()>0)&&((mBGame.getWidth()!=oldWidthGame)||(mBGame.getHeight()!=oldHeightGame))) {
            oldWidthGame=mBGame.getWidth();
            oldHeightGame=mBGame.getHeight();
            newTextSizeGame = gc.calculateTextSize(mBGame.getWidth() * xFactorGame , mBGame.getPaint().getTextSize(), textPaintGame, getRString(R.string.gameMenuMeasureText));
           if (GameConstants.SHOW_LOG)
               Log.i("SHISEN2","Game MenuTextResize - width="+String.valueOf(mBGame.getWidth()* xFactorGame)+" height="+String.valueOf(mBGame.getHeight()* yFactorGame)+" oldTextSize="+String.valueOf(mBGame.getPaint().getTextSize())+" newTextSize="+String.valueOf(newTextSizeGame));
            if (newTextSizeGame<10) newTextSizeGame=10;
            if (menuIsLeft())
            {
                for (int i=1;i<((LinearLayout)landscapeGameMenuBar).getChildCount();i++) {
                    ((Button)((LinearLayout)landscapeGameMenuBar).getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeGame);
                }
            }
            else {
                for (int i = 0; i < ((LinearLayout) gameMenuBar).getChildCount(); i++) {
                    ((Button) ((LinearLayout) gameMenuBar).getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSizeGame);
                }
            }
            outerLayout.postInvalidate();
        }
    }

    /**
     * Leaving a running game may pass through an interstitial; from any other status the intro
     * appears at once.
     */
    public void toIntro()
    {
        if (GameConstants.gameStatus == GameConstants.GAME_STATUS) shouldDisplayInterstitial=true;
        else shouldDisplayInterstitial = false;
        if (shouldDisplayInterstitial) outerDisplayInterstitial(GameConstants.INTRO_STATUS);
        else innerSwitchToIntro();
    }

    /**
     * Rebuilds the intro picture: it reloads the banner, renders a level-3 board into introBitmap,
     * scales the logo over it and lays out the intro screen. GameConstants.setLevel(3) changes the
     * shared level, which startGame and showTutorial set again before any play.
     */
    public void innerSwitchToIntro()
    {
        try {
            if (adView!=null)
                adView.loadAd(adRequest);
        } catch (Exception e)
        {
            // loading the banner is optional, failures are ignored
        }
        GameConstants.gameStatus = GameConstants.INTRO_STATUS;
        introBitmap.eraseColor(getResources().getColor(R.color.empty_background));
        GameConstants.setLevel(3);
        playfield.generate(false);
        playfield.draw(introCanvas, introBitmap.getWidth(), introBitmap.getHeight(), 0, 0, true);
        if (gc==null) gc = new GraphicsConstants();
        // When the logo is missing, releaseAll and init run again with the current orientation,
        // screen size and adHeight before the logo is used.
        if (gc.logo==null) {
            gc.releaseAll();
            gc.init(this, getResources().getConfiguration().orientation, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, adHeight);
        }
        // We fill the introCanvas with the logo to about 80% without changing the aspect ratio
        int width, height, left, top;
        // Determine if filling the boundaries with the logo is limited by the width or the height
        if ((float) introBitmap.getWidth() / introBitmap.getHeight() >
                (float) gc.logo.getIntrinsicWidth() / gc.logo.getIntrinsicHeight()) {
            // The height is the limiting factor here, fill the Logo to 80% height
            height = Math.round(introBitmap.getHeight() * 0.8f);
            // calculate where the top is
            top = Math.round(introBitmap.getHeight() * 0.1f);
            // Example with an 800 by 400 bitmap and a 200 by 200 logo: 2.0 exceeds 1.0, so height
            // is 320, top is 40, width is 320 and left is (800 - 320) / 2 = 240.
            width = Math.round(height * ((float) gc.logo.getIntrinsicWidth() / gc.logo.getIntrinsicHeight()));
            left = (introBitmap.getWidth() - width) / 2;
        } else {
            // Example with a 400 by 800 bitmap and the same logo: width is 320, left is 40, height
            // is 320 and top is (800 - 320) / 2 = 240.
            width = Math.round(introBitmap.getWidth() * 0.8f);
            left = Math.round(introBitmap.getWidth() * 0.1f);
            height = Math.round(width * ((float) gc.logo.getIntrinsicHeight() / gc.logo.getIntrinsicWidth()));
            top = (introBitmap.getHeight() - height) / 2;
        }
        gc.logo.setBounds(left, top, left + width, top + height);
        gc.logo.draw(introCanvas);
        actionMenuOrientation();
        try
        {
            if (playfield.gameThread!=null) {
                playfield.gameThread.reset();
            }
        }
        catch (Exception e){
            showOperationFailedToast(4);
        }
    }

    /**
     * The setup order matters. Storage needs the browser check, highscore must exist before
     * loadHighscores and doLayout, and preferences are read before consent and layout. createAd
     * runs before gc.init so adHeight is known, doLayout runs before loadTileset so the playfield
     * exists, and the saved game is checked before the first screen is chosen. A fresh launch
     * resumes a stored game or shows the intro; a recreation restores the nested Shisen2 bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","***********************");
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","* Welcome to Shisen 2 *");
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","***********************");
        super.onCreate(savedInstanceState);

        browserAvailable = browserAvailable();
        storage = new Storage(this, checkPlayServices(),browserAvailable);
        ageVerification = new AgeVerification(this);
        reloadAdUrls=true;

        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Browser available = " + String.valueOf(browserAvailable));

        gc = new GraphicsConstants();
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Graphics Constants created");

        highscore = new Highscore(GameConstants.MAX_LEVEL, GameConstants.NUMBER_OF_HIGHSCORES);
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Highscores created");

        // Size follows GameConstants.COLUMNS and ROWS at 40 px each. ARGB_4444 uses two bytes per
        // pixel instead of the four of ARGB_8888.
        introBitmap = Bitmap.createBitmap(GameConstants.COLUMNS * 40, GameConstants.ROWS * 40,
                Bitmap.Config.ARGB_4444);
        introBitmapDrawable = new BitmapDrawable(getResources(), introBitmap);
        introCanvas = new Canvas(introBitmapDrawable.getBitmap());
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Bitmaps created");

        loadHighscores();
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Highscores Loaded");


        checkUpdate = (savedInstanceState == null);

        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Storage created");

        playServicesAvailable = false;
        // Initialised before any PlayGames client is requested below.
        PlayGamesSdk.initialize(this);

            initialitzeRateDialog();

            // Authentication is checked asynchronously, and only an authenticated session leads on
            // to the player lookup.
            PlayGames.getGamesSignInClient(this).isAuthenticated()
                    .addOnCompleteListener(task1 -> {
                        boolean isAuthenticated = (task1.isSuccessful() &&
                                task1.getResult().isAuthenticated());

                        if (isAuthenticated) {
                            PlayGames.getPlayersClient(this).getCurrentPlayer()
                                    .addOnCompleteListener(task3 -> {
                                        if (!task3.isSuccessful()) return;
                                        // playServicesAvailable becomes true only after the player
                                        // lookup succeeds, which is some time after onCreate
                                        // returns.
                                        playerID = task3.getResult().getPlayerId();
                                        if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Google Play Services Authentication succeeded");
                                        if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Player ID = " + playerID);
                                        playServicesAvailable=true;
                                    });
                        } else {
                            if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Google Play Services Authentication failed");
                        }
                    });

        // Defaults for a first run: menu on the left, intro status, an empty tileset value and
        // zero counters.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            eulaAccepted = sp.getBoolean("eula2Accepted", false);
            isPaused = sp.getBoolean("isPaused", false);
            ratingShown = sp.getBoolean("ratingShown2", false);
            GameConstants.keepAspectRatio = sp.getBoolean("keepAspectRatio", true);
            playerName = sp.getString("playerName", "");
            timesRun = sp.getInt("timesRun", 0);
            newsDialogueShown = sp.getInt("newsDialogueShown", 0);
            interstitialCounter = sp.getInt("interstitialCounter", 0);
            rateCounter = sp.getInt("rateCounter2", 0);
            paidCounter = sp.getInt("paidCounter", 0);
            GameConstants.MENU_ORIENTATION = sp.getInt("MENU_ORIENTATION", GameConstants.MENU_LEFT);
            GameConstants.gameStatus = sp.getInt("gameStatus", GameConstants.INTRO_STATUS);
            gc.tileBitmapUri = sp.getString("bitmapUri", "");
            storage.retrievePreferences(sp);
            ageVerification.getFromPreferences(sp);
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Got bitmapPath from preferences="+gc.tileBitmapUri);
         }
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Preferences retrieved");
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On a TV no ad setup runs, so adsAccepted stays false. Otherwise an invalid age
        // confirmation starts checkAge, a confirmed adult goes through the consent flow, and a
        // confirmed minor gets ads directly. For a minor, personalizedAdsAccepted stays false and
        // createAdRequest tags the requests as child-directed.
        if (browserAvailable) {
        if (!ageVerification.confirmationIsValid()) {
            ageVerification.checkAge();
        } else if (ageVerification.userIsAdult()) {
            determineAdConsentStatus();
        } else adsAccepted = true;
        }

        gameLayout = new LinearLayout(this);
        gameLayout.setOrientation(LinearLayout.VERTICAL);
        gameLayout.setBackgroundResource(R.color.empty_background);
        gameLayout.setSoundEffectsEnabled(true);

        introLayout = new LinearLayout(this);
        introLayout.setOrientation(LinearLayout.VERTICAL);
        introLayout.setBackgroundResource(R.color.empty_background);
        introLayout.setSoundEffectsEnabled(true);

        outerLayout = new LinearLayout(this);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setBackgroundResource(R.color.white);
        outerLayout.setSoundEffectsEnabled(true);
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Layouts Initialized");

        // On a first run okToShowAds stays false until age and consent are settled. Those
        // asynchronous paths call createAd themselves and insert the banner at index 0.
        if (okToShowAds()) createAd();
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","AdView created");

        gc.init(this, getResources().getConfiguration().orientation, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, adHeight);
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Graphics Constants Initialized");

        doLayout();
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Layout Created");

        loadTileset();
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Tileset loaded");


        // A stored GAME status must be backed by a restorable playfield, otherwise the app starts
        // on the intro with no saved game. In any other status, a non-empty 'fields' preference
        // marks a resumable game.
        if (sp != null) {
            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Restoring game data");
                 if (!playfield.restoreStateFromPreferences(sp)) {
                    setSavedGameAvailable(false);
                    GameConstants.gameStatus = GameConstants.INTRO_STATUS;
                }
            }
            else {
                String fields = sp.getString("fields", "");
                setSavedGameAvailable(!fields.equals(""));
            }
        }
        else {
            setSavedGameAvailable(false);
        }

        highscoreLayout.refreshTexts(1);
        // Clears the game thread's flags before the first screen is shown; a failure only shows
        // code 5.
        try {
            if (playfield.gameThread!=null) {
                playfield.gameThread.lastHighscoreDialogDisplayed = 0;
                playfield.gameThread.dropDead = false;
            }
        }
        catch (Exception e)
        {
            showOperationFailedToast(5);
        }
        setContentView(outerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // showNews runs on every start. The EULA dialog appears only on a TV, where
        // browserAvailable is false.
        showNews();
        if (!browserAvailable) showEula();
        if (savedInstanceState == null) {
            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Game restored from preferences");
                toGameAfterRestore();
            }
            else toIntro();
        }
        else {
            Bundle savedAppState = savedInstanceState.getBundle("Shisen2");
            if (savedAppState != null)
            {
                restoreState(savedAppState);
            }
            else toIntro();
        }



        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Application Created");
    }

    /**
     * Returns an editor for the activity's private preferences, the same store onCreate and
     * onPause use; callers must call apply themselves.
     */
    public SharedPreferences.Editor getPreferenceEditor()
    {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.edit();
        }
        else return null;
    }

    /**
     * Lets outerLoadInternalAd run loadInternalAd on the UI thread through a post.
     */
    public class LoadInternalAd implements Runnable {
        @Override
        public void run() {
            loadInternalAd();
        }
    }

    /**
     * Stops the game first, then writes every persisted field. The playfield and storage snapshots
     * are written only in GAME_STATUS, which is what lets onCreate resume a running game. apply
     * writes asynchronously.
     */
    @Override
    protected void onPause() {
        playfield.pause();
        playfield.stopThreads();
        if (adView!=null) adView.pause();
        SharedPreferences.Editor editor = this.getPreferenceEditor();
        if (editor != null) {
            editor.putBoolean("eula2Accepted", eulaAccepted);
            editor.putBoolean("isPaused", isPaused);
            editor.putBoolean("ratingShown2", ratingShown);
            editor.putBoolean("keepAspectRatio", GameConstants.keepAspectRatio);
            editor.putString("bitmapUri", gc.tileBitmapUri);
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","bitmapPath put to preferences="+gc.tileBitmapUri);
            editor.putInt("timesRun", timesRun);
            editor.putInt("newsDialogueShown", newsDialogueShown);
            editor.putString("playerName", playerName);
            editor.putInt("gameStatus", GameConstants.gameStatus);
            editor.putInt("interstitialCounter", interstitialCounter);
            editor.putInt("rateCounter2", rateCounter);
            editor.putInt("paidCounter", paidCounter);
            editor.putInt("MENU_ORIENTATION", GameConstants.MENU_ORIENTATION);
            if (GameConstants.gameStatus==GameConstants.GAME_STATUS)
            {
                playfield.saveStateToPreferences(editor);
                storage.storePreferences(editor);
            }
            ageVerification.saveToPreferences(editor);
            editor.apply();
        }
        super.onPause();
    }


    /**
     * Overwrites a private file with highscore.toString() in UTF-8. Any exception is swallowed and
     * reported only as a false result.
     */
    public boolean saveHighscores()
    {
        boolean result = false;
        try {
            FileOutputStream fileout = this.openFileOutput("qualedex_shisen2_highscores2.txt",
                    MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout, "UTF-8");
            outputWriter.write(highscore.toString());
            outputWriter.close();
            fileout.close();
            result = true;
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Reads just the first line, matching the single string that saveHighscores writes. On a first
     * run the file is missing, false is returned and the table stays as constructed.
     */
    public boolean loadHighscores()
    {
        boolean result = false;
        try {
            FileInputStream filein = this.openFileInput("qualedex_shisen2_highscores2.txt");
            InputStreamReader inputReader = new InputStreamReader(filein, "UTF-8");
            BufferedReader bufferedReader =
                    new BufferedReader(inputReader);
            String stringReadSimple = bufferedReader.readLine();
            highscore.fromString(stringReadSimple);
            inputReader.close();
            filein.close();
            result = true;
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Restarts the threads that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView!=null)  adView.resume();
        playfield.startThreads(this);
    }

    /**
     * The threads stop before the graphics release call.
     */
    @Override
    protected synchronized void onDestroy() {
        playfield.stopThreads();
        if (adView!=null) adView.destroy();
        gc.releaseAll();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Nests saveState under the Shisen2 key, which onCreate looks up.
     */
    @Override
    protected synchronized void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBundle("Shisen2", saveState());
    }

    /**
     * Variant for non-UI threads: postInvalidate schedules the redraw on the UI thread, while
     * repaint below must itself run on that thread.
     */
    public void postRepaint()
    {
        gc.paintRequestValid = true;
        playfield.postInvalidate();
        scoreTextView.postInvalidate();
        infoTextView.postInvalidate();
    }

    public void repaint()
    {
        gc.paintRequestValid = true;
        playfield.invalidate();
        scoreTextView.invalidate();
        infoTextView.invalidate();
    }

    public String getRString(int resourceid)
    {
        return super.getString(resourceid);
    }

    /**
     * Each id is tested with its own if, so one click can run a button action and also close a
     * dialog. button_yes acts only while its matching confirmation dialog is showing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_info) {showAboutDialog();}
        if (v.getId() == R.id.button_settings) {showSettingsDialog();}
        if (v.getId() == R.id.button_more) {showMoreGames();}
        if (v.getId() == R.id.button_tutorial) {showTutorial();}
        if (v.getId() == R.id.button_new_game) {showNewGameDialog();}
        if (v.getId() == R.id.button_hint) {hint();}
        if (v.getId() == R.id.button_reset) {reset();}
        if (v.getId() == R.id.button_undo) {undo();}
        if (v.getId() == R.id.button_pause) {pause();}
        // Yes on the quit confirmation saves the running game to preferences, marks it resumable
        // and returns to the intro; any other click only closes the dialog.
        if ((areYouSure != null ) && areYouSure.isShowing()) {
            if (v.getId() == R.id.button_yes) {
                if(playfield!=null)
                {
                    SharedPreferences.Editor editor = getPreferenceEditor();
                    if (editor != null)
                    {
                        playfield.saveStateToPreferences(editor);
                        editor.apply();
                        setSavedGameAvailable(true);
                    }
                    else setSavedGameAvailable(false);
                }
                toIntro();
            }
            areYouSure.dismiss();
        }
        if ((sureToDeleteHighscore != null ) && sureToDeleteHighscore.isShowing()) {
            if (v.getId() == R.id.button_yes) {
                if (highscore!=null)
                    highscore.reset();
                saveHighscores();
            }
            sureToDeleteHighscore.dismiss();
        }
        if ((about != null ) && about.isShowing()) {
            if (v.getId() == R.id.button_about_ok) {
                about.dismiss();
            }
        }
    }

    /**
     * Back outside the intro pauses a running game and asks before leaving it, and sends every
     * other screen to the intro. Any other key in a paused game resumes it. Unhandled keys return
     * false so the platform handles them; Back on the intro, for example, closes the activity.
     */
    public boolean actionKeyCode(int keyCode)
    {
        boolean returnValue = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (GameConstants.gameStatus != GameConstants.INTRO_STATUS)) {
            if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                playfield.pause();
                showAreYouSure();
            } else {
                toIntro();
            }
            returnValue = true;
        } else {
            if ((GameConstants.gameStatus == GameConstants.GAME_STATUS) && isPaused) {
                playfield.resume();
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Only ACTION_DOWN events are acted on; any other action is consumed without effect.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        boolean returnValue = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            returnValue =   actionKeyCode(keyCode);
        }
        else returnValue = true;
        if (returnValue == false) return super.onKeyDown(keyCode, event);
        else return returnValue;
    }

    /**
     * One handler for every AlertDialog, telling them apart by identity. Positive buttons perform
     * the dialog's action. On the negative side only three react: the EULA closes the app, the
     * mandatory offer reruns the consent check and the internal ad continues to the desired
     * screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {

            if (dialog == eula) {
                eulaAccepted = true;

                // Accepting the EULA may create the banner late; it then goes on top of the intro
                // layout.
                if (this.adView==null)
                {
                    createAd();
                    if (this.adView!=null) introLayout.addView(adView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            else if (dialog.equals(areYouSure)) {
                if(playfield!=null)
                {
                    SharedPreferences.Editor editor = getPreferenceEditor();
                    if (editor != null)
                    {
                        playfield.saveStateToPreferences(editor);
                        editor.apply();
                        setSavedGameAvailable(true);
                    }
                    else setSavedGameAvailable(false);
                }
                toIntro();
            } else if (dialog.equals(sureToDeleteHighscore)) {
                if (highscore!=null)
                    highscore.reset();
                saveHighscores();
            } else if (dialog.equals(areYouSureToReset)) {
                if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                    playfield.resetGame();
                }
            } else if (dialog.equals(areYouSureToHint)) {
                if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
                    playfield.downlightAll();
                    playfield.getHint(false, true, true);
                }
            } else if (dialog == rate) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(getRString(R.string.packageName)));
                    startActivity(marketIntent);
                } catch (Exception e) {
                    showOperationFailedToast(6);
                }
            } else if (dialog == update) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // Uses the store link when Play services are available, otherwise the separate
                    // update URL.
                    if (storage.playServicesAvailable) {
                        marketIntent.setData(Uri.parse(getRString(R.string.packageName)));
                    }
                    else
                    {
                        marketIntent.setData(Uri.parse(getRString(R.string.updateURL)));
                    }
                    startActivity(marketIntent);
                } catch (Exception e) {
                    showOperationFailedToast(7);
                }
            } else if (dialog == textEntryDialog) {
                setPlayerName(""+textEntryLine.getText());
            }
            else if (dialog == goPaid) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(getRString(R.string.packageNameFull)));
                    startActivity(marketIntent);
                } catch (Exception e) {
                    showOperationFailedToast(9);
                }
            }
            else if (dialog == goMandatoryPaid) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(getRString(R.string.packageNameFull)));
                    startActivity(marketIntent);
                    // Leaves the app after opening the store. If the store cannot be opened, the
                    // consent form is forced instead.
                    finish();
                } catch (Exception e) {
                    showOperationFailedToast(10);
                    loadConsentForm(true);
                }
            }
            else if (dialog == internalAd) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // Success and failure both mark the ad as used and go on to the desired
                    // screen, so the flow continues either way.
                    if (currentTargetUrl!=null) {
                        marketIntent.setData(Uri.parse(currentTargetUrl));
                    }
                    else marketIntent.setData(Uri.parse(storage.getDefaultTargetURL()));

                    startActivity(marketIntent);
                    webviewUsed = true;
                    reloadAdUrls = true;
                    switchToDesiredGameStatus();
                } catch (Exception e) {
                    showToast(getRString(R.string.operationFailed));
                    webviewUsed = true;
                    reloadAdUrls = true;
                    switchToDesiredGameStatus();
                }
            }
        }
        else if (dialog == eula) {
            finish();
        }
        else if (dialog == goMandatoryPaid) {
            determineAdConsentStatus();
        }
        else if (dialog == internalAd) {
            webviewUsed = true;
            reloadAdUrls = true;
            switchToDesiredGameStatus();
        }
    }

    /**
     * Appends the number to the failure text, for example 'Code 3'.
     */
    public void showOperationFailedToast(int number)
    {
        Toast toast = Toast.makeText(this, getRString(R.string.operationFailed)+
                " - Code "+String.valueOf(number), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * timesRun counts starts up to 11 and then stops, because only values of 10 or less are
     * incremented.
     */
    public void startGame(int difficulty) {
        GameConstants.setLevel(difficulty);
        if (timesRun<=10) {
            timesRun++;
        }
        toGame();
    }

    public void toggleFillScreen() {
        GameConstants.keepAspectRatio = !GameConstants.keepAspectRatio;
        this.playfield.firstPaint = true;
        repaint();
    }

    /**
     * The menu can be on the left only in landscape with MENU_LEFT. Portrait always puts the menu
     * on top.
     */
    public boolean menuIsLeft()
    {
        boolean menuIsLeft;
        // Read from the configuration on each call, so a rotation is picked up by the next layout
        // pass.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            menuIsLeft = GameConstants.MENU_ORIENTATION == GameConstants.MENU_LEFT;
        }
        else
        {
            menuIsLeft = false;
        }
        return menuIsLeft;
    }

    /**
     * Sets the outer orientation before setInnerLayout inserts the menu at index 0, which places
     * that bar at the left or at the top. Game and tutorial share the game layout.
     */
    public void actionMenuOrientation()
    {
        if (menuIsLeft())
        {
            outerLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        else
        {
            outerLayout.setOrientation(LinearLayout.VERTICAL);
        }
        if ((GameConstants.gameStatus == GameConstants.GAME_STATUS)||(GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS)) {
            setInnerLayout(GameConstants.GAME_LAYOUT);
        } else {
            setInnerLayout(GameConstants.INTRO_LAYOUT);
        }
        outerLayout.postInvalidate();
    }


    /**
     * Switches between the two menu settings; the change only shows in landscape, since portrait
     * forces the menu to the top.
     */
    public void toggleMenuOrientation()
    {
        if (GameConstants.MENU_ORIENTATION == GameConstants.MENU_TOP)
        {
            GameConstants.MENU_ORIENTATION = GameConstants.MENU_LEFT;
        }
        else
        {
            GameConstants.MENU_ORIENTATION = GameConstants.MENU_TOP;
        }
        actionMenuOrientation();
    }

    /**
     * Resumes from preferences only when a non-empty 'fields' entry exists and playfield restores
     * it; a failed restore returns to the intro. Any unsuccessful attempt ends with the
     * noSavedGame toast.
     */
    public void continueGame() {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Trying to continue game");
        boolean continueGameSuccess = false;
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            String fieldString = sp.getString("fields", "");
            if (!fieldString.equals("")) {
                if (playfield.restoreStateFromPreferences(sp)) {
                    setSavedGameAvailable(false);
                    toGameAfterRestore();
                    continueGameSuccess = true;
                } else {
                    try {
                        this.playfield.gameThread.reset();
                    } catch (Exception e) {
                        showOperationFailedToast(2);
                    }
                    if (GameConstants.SHOW_LOG)
                        Log.i("SHISEN2", "GameRestore from Preferences has failed");

                    toIntro();
                }
            }
        }
        if (!continueGameSuccess)
            showToast(getRString(R.string.noSavedGame));
    }

    /**
     * The tutorial always runs on level 4.
     */
    public void showTutorial()
    {
        GameConstants.setLevel(4);
        toTutorial();
    }

    public void showContactSupport() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getRString(R.string.androidWeb)));
            startActivity(intent);
        } catch (Exception e) {
            showOperationFailedToast(1);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog each time; the field keeps the latest one so onClick can recognise it.
     */
    public void showAreYouSure()
    {
        areYouSure = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher_round)
                .setTitle(getRString(R.string.quit))
                .setPositiveButton(getRString(R.string.yes), this)
                .setNegativeButton(getRString(R.string.no), this)
                .setMessage(getRString(R.string.reallyQuitGame))
                .create();
        if (!isFinishing()) {
            areYouSure.show();
        }
    }

    private Dialog about;

    /**
     * Built once and reused. On a TV the no-browser text replaces the layout's content.
     */
    public void showAbout()
    {
        if (about == null)
        {
            about = new Dialog(this, R.style.TitleDialog);
            about.setContentView(R.layout.about_dialog);
            about.setCanceledOnTouchOutside(true);
            about.setCancelable(true);
            about.setTitle(R.string.about);
            TextView aboutContent = about.findViewById(R.id.aboutDialogContent);
            if (!browserAvailable) aboutContent.setText(getRString(R.string.aboutTextNoBrowser));
            aboutContent.setMovementMethod(LinkMovementMethod.getInstance());
            about.findViewById(R.id.button_about_ok).setOnClickListener(this);
        }
        if (!isFinishing())
            about.show();
    }

    /**
     * In cheat mode a hint comes without asking. Otherwise a confirmation comes first, and onClick
     * checks the status again before giving the hint.
     */
    public void hint()
    {
        if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
            if (!playfield.isInCheatMode()) {
                areYouSureToHint = new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setTitle(getRString(R.string.hint))
                        .setPositiveButton(getRString(R.string.yes), this)
                        .setNegativeButton(getRString(R.string.no), this)
                        .setMessage(getRString(R.string.reallyHint))
                        .create();
                areYouSureToHint.show();
            } else
            {
                playfield.downlightAll();
                playfield.getHint(false, true,true);
            }
        }
    }

    /**
     * Asks only during a game; the positive handler checks GAME_STATUS again before resetting.
     */
    public void reset()
    {
        if (GameConstants.gameStatus == GameConstants.GAME_STATUS)
        {
            areYouSureToReset = new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setTitle(getRString(R.string.reset))
                    .setPositiveButton(getRString(R.string.yes), this)
                    .setNegativeButton(getRString(R.string.no), this)
                    .setMessage(getRString(R.string.reallyResetGame))
                    .create();
            areYouSureToReset.show();
        }
    }
    

    public void undo()
    {
        if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
            playfield.undo();
        }
    }

    /**
     * Chooses between pause and resume from isPaused; outside a game it does nothing.
     */
    public void pause()
    {
        if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
            if (!isPaused) {
                playfield.pause();
            }
            else
            {
                playfield.resume();
            }
        }
    }


    /**
     * The counter jumps straight to CURRENT_NEWS, the value loadTileset checks. On the first run
     * nothing is shown, and later runs with a lower stored value show the news once.
     */
    public void showNews()
    {
        if (newsDialogueShown < GameConstants.CURRENT_NEWS)
        {
            if (newsDialogueShown==0)
            {
                newsDialogueShown = GameConstants.CURRENT_NEWS;
            }
            else
            {
                newsDialogueShown = GameConstants.CURRENT_NEWS;
                showNewsDialog();
            }
        }
    }

    /**
     * Uses the publisher link from storage when there is one, otherwise its default.
     */
    public void showMoreGames()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (storage.publisher==null) {
                intent.setData(Uri.parse(storage.getDefaultPublisher()));
            }
            else
            {
                intent.setData(Uri.parse(storage.publisher));
            }
            startActivity(intent);
        } catch (Exception e) {
            showOperationFailedToast(1);
        }
    }

    /**
     * Created once and reused, so the resume state set through setSavedGameAvailable stays on the
     * same dialog.
     */
    public void showNewGameDialog()
    {
        if (newGameDialog == null) {
            newGameDialog = new NewGameDialog(this, this);
        }
        newGameDialog.show();
    }

    /**
     * The about and settings dialogs are rebuilt on every call.
     */
    public void showAboutDialog()
    {
        aboutDialog = new AboutDialog(this, this);
        aboutDialog.show();
    }

    public void showLeaderboardDialog()
    {
        if (leaderboardDialog==null) {
            leaderboardDialog = new LeaderboardDialog(this, this);
        }
        leaderboardDialog.show();
    }

    public void showSettingsDialog()
    {
        settingsDialog = new SettingsDialog(this, this);
        settingsDialog.show();
    }

    public void showPictureSelectDialog()
    {
        if (picSelectLayout==null)
        {
            picSelectLayout = new GFXSelectLayout(this);
        }
        picSelectLayout.pickTileset();
    }

    public void showClearHighscoreDialog()
    {
        sureToDeleteHighscore = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher_round)
                .setTitle(getRString(R.string.resetHighscore))
                .setPositiveButton(getRString(R.string.yes), this)
                .setNegativeButton(getRString(R.string.no), this)
                .setMessage(getRString(R.string.reallyResetHighscores))
                .create();
        sureToDeleteHighscore.show();
    }

    /**
     * Posts to outerLayout so the WebViews are created and loaded on the UI thread, as WebView
     * requires.
     */
    public void outerLoadInternalAd()
    {
        if (li == null) {
            li = new LoadInternalAd();
        }
        outerLayout.post(li);
    }

    /**
     * Builds the remote ad view with JavaScript enabled. Its client tracks the load flags and
     * picks the positive button's link: storage.targetUrl with Play services, storage.downloadUrl
     * without them when a targetUrl exists, and the default target otherwise.
     */
    private WebView createWebView()
    {
        WebView tempWebview = new WebView(this);
        tempWebview.getSettings().setLoadWithOverviewMode(true);
        tempWebview.getSettings().setUseWideViewPort(true);
        tempWebview.getSettings().setJavaScriptEnabled(true);
        tempWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webviewLoading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (GameConstants.SHOW_LOG)
                    Log.i("SHISEN2", "Internal ad has loaded: " + url);
                if (storage.playServicesAvailable) {
                    if (storage.targetUrl != null) {
                        currentTargetUrl = storage.targetUrl;
                    } else currentTargetUrl = storage.getDefaultTargetURL();
                } else {
                    if (storage.targetUrl != null) {
                        currentTargetUrl = storage.downloadUrl;
                    } else currentTargetUrl = storage.getDefaultTargetURL();
                }
                // A finished page counts as a fresh, unused ad for showInternalAd.
                webviewLoaded = true;
                webviewUsed = false;
                webviewLoading = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // showInternalAd rejects a view with this flag set and uses the default view
                // instead.
                webviewError = true;
                currentTargetUrl = storage.getDefaultTargetURL();
                if (GameConstants.SHOW_LOG)
                    Log.i("SHISEN2", "Internal ad failed to load: " + failingUrl);
            }
        });
        return tempWebview;
    }

    /**
     * Creates the default view once and the remote view once. It reloads the remote page only
     * after the previous ad was used, resetting all three state flags first so showInternalAd
     * waits for the new page. A newly created remote view counts as used, so it loads at once.
     */
    private void loadInternalAd() {
        if (defaultWebview==null) {
            try {
                defaultWebview = new WebView(this);
                defaultWebview.getSettings().setLoadWithOverviewMode(true);
                defaultWebview.getSettings().setUseWideViewPort(true);
                defaultWebview.loadUrl(getRString(R.string.defaultWebviewFile));
                if (GameConstants.SHOW_LOG)
                    Log.i("SHISEN2", "Internal Ad: Default webView loading");
            }
            catch (Exception e)
            {
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Internal Ad: Exception in defaultWebView creation");
                e.printStackTrace();
                webview=null;
            }

        }
        if (webview==null) {
            try {
                webview = createWebView();
                webviewUsed = true;
            }
            catch (Exception e)
            {
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Internal Ad: Exception in webView creation");
                e.printStackTrace();
                webview=null;
            }
        }
        if ((webviewUsed)&&(webview!=null))
        {
            webviewError=false;
            webviewLoading=false;
            webviewLoaded=false;
            if (storage.adUrl!=null) {
                webview.loadUrl(storage.adUrl);
            }
            else webview.loadUrl(storage.getDefaultAdURL());
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Starting to load internal ad");
        }
    }

    private Dialog internalAd;

    /**
     * The dialog is built on the first call only: around the remote view when it holds a fresh ad,
     * otherwise around the default view. It is reused afterwards. When neither view is ready,
     * nothing is shown. The positive label depends on storage.playServicesAvailable.
     */
    public void showInternalAd()
    {
        if (internalAd ==null) {
            if ((webviewLoaded) && (!webviewError) && (webview!=null) && (!webviewUsed)) {
                if (storage.playServicesAvailable) {
                    internalAd = new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher_round)
                            .setTitle(getRString(R.string.advertisement))
                            .setPositiveButton(getRString(R.string.getIt), this)
                            .setNegativeButton(getRString(R.string.noThanks), this)
                            .setCancelable(false)
                            .setView(webview)
                            .create();
                } else {
                    internalAd = new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher_round)
                            .setTitle(getRString(R.string.advertisement))
                            .setPositiveButton(getRString(R.string.getItOnQualedex), this)
                            .setNegativeButton(getRString(R.string.noThanks), this)
                            .setCancelable(false)
                            .setView(webview)
                            .create();
                }
            }
            else if (defaultWebview!=null)
            {
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Internal Ad - Showing default WebView");
                if (storage.playServicesAvailable) {
                    internalAd = new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher_round)
                            .setTitle(getRString(R.string.advertisement))
                            .setPositiveButton(getRString(R.string.getIt), this)
                            .setNegativeButton(getRString(R.string.noThanks), this)
                            .setCancelable(false)
                            .setView(defaultWebview)
                            .create();
                } else {
                    internalAd = new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher_round)
                            .setTitle(getRString(R.string.advertisement))
                            .setPositiveButton(getRString(R.string.getItOnQualedex), this)
                            .setNegativeButton(getRString(R.string.noThanks), this)
                            .setCancelable(false)
                            .setView(defaultWebview)
                            .create();
                }
            }
        }
        if (!isFinishing())
            if (internalAd !=null)
                internalAd.show();
    }

    private boolean interstitialReady()
    {
        return (interstitial!=null);
    }


    /**
     * The assignment flips toggle and tests the new value. Call one, false to true: the inner
     * layout is cleared, status becomes INTERSTITIAL_STATUS, the mode is remembered and an ad
     * appears, the real interstitial when allowed and loaded, else the internal ad. Call two, true
     * to false: no ad; AFTER_GAME_STATUS goes to innerSwitchToAfterGame, and every other mode,
     * including AFTER_GAME_STATUS2, goes to innerSwitchToIntro.
     */
    public void outerDisplayInterstitial(int mode)
    {
        // an ad is only shown on every second call
        if (toggle = !toggle) {
            setInnerLayout(GameConstants.INTERSTITIAL_LAYOUT);
            GameConstants.gameStatus = GameConstants.INTERSTITIAL_STATUS;
            GameConstants.desiredGameStatus = mode;
            if (okToShowAds()) {
                if (interstitialReady()) {
                    displayInterstitial();
                } else {
                    showInternalAd();
                }
            } else showInternalAd();
        }
        else
        {
            if (mode==GameConstants.AFTER_GAME_STATUS) {innerSwitchToAfterGame();}
            else innerSwitchToIntro();
        }
    }

    /**
     * Checks everything again when it runs, since the interstitial may have been shown or cleared
     * between posting and running.
     */
    private class DisplayInterstitial implements Runnable
    {
        private Shisen2 app;

        DisplayInterstitial(Shisen2 app)
        {
            this.app = app;
        }

        @Override
        public void run() {
        	GameConstants.gameStatus = GameConstants.INTERSTITIAL_STATUS;
               if (okToShowAds())
                {
                    if (interstitialReady()) {
                        if (GameConstants.SHOW_LOG)
                            Log.i("SHISEN2", "displayInterstitial: displayInterstitial() executed");
                        interstitial.show(app);
                    } else showInternalAd();
                } else {
                if (GameConstants.SHOW_LOG)
                    Log.i("SHISEN2", "displayInterstitial: not ok to show Ads");
                   showInternalAd();
                }
        }
    }
    /**
     * Posts the runnable to the UI thread; on a TV nothing happens.
     */
    public void displayInterstitial()
    {
        if (browserAvailable) {
            if (di == null) {
                di = new DisplayInterstitial(this);
            }
            outerLayout.post(di);
        }
    }


    /**
     * Always limits content to rating G. For users not confirmed as adults it sets a process-wide
     * RequestConfiguration tagged child-directed and under the age of consent, which affects every
     * later request. Without personalised consent it adds npa=1.
     */
    private void createAdRequest() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating","G");

        if (!ageVerification.userIsAdult())
        {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","createAdRequest for child directed treatment");
            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
        }
        else
        {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","createAdRequest for adult treatment");
        }


        if (!personalizedAdsAccepted) {
            extras.putString("npa", "1");
        }

        // adRequest is shared by the banner, by later reloads in innerSwitchToIntro and showAd, and
        // by InterstitialAd.load. Rebuild it whenever the consent or age flags change.
        adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * All three conditions must hold; adsAccepted becomes true only through the age or consent
     * paths.
     */
    public boolean okToShowAds()
    {
        return ((browserAvailable)&&(ageVerification.confirmationIsValid())&&(adsAccepted));
    }

    /**
     * Loads one interstitial with the shared adRequest. The ad reference is cleared when the ad
     * shows, and a replacement starts loading. A dismissal returns to the desired screen. A failed
     * load leaves null, so outerDisplayInterstitial falls back to the internal ad.
     */
    public void createInterstitial()
    {
        InterstitialAd.load(this,getRString(R.string.interstitialAdID),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                        if (GameConstants.SHOW_LOG) Log.i("SHISEN2", "Interstitial Ad was loaded");
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Interstitial Ad was dismissed");
                                interstitial = null;
                                createInterstitial();
                                switchToDesiredGameStatus();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Interstitial Ad failed to show");
                                // The ad reference is kept here, so a later call can try the same
                                // ad again.
                                switchToDesiredGameStatus();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // The reference is cleared so the ad is not shown a second time.
                                interstitial = null;
                                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Interstitial Ad was shown");
                                // Preload the next interstitial
                                createInterstitial();
                                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","New Interstitial Ad created");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        if (GameConstants.SHOW_LOG) Log.i("SHISEN2", loadAdError.getMessage());
                        interstitial = null;
                    }
                });
    }

    /**
     * Does nothing unless ads are allowed. It starts the SDK, builds a banner sized to the current
     * width, creates adRequest and loads the banner, then loads an interstitial. adHeight is the
     * display height times 0.2, doubled, then doubled again after the banner load call returns:
     * 1000 px gives 200, then 400, then 800.
     */
    public void createAd()
    {
        if (okToShowAds()) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            adHeight = Math.round(this.getWindowManager().getDefaultDisplay().getHeight() * 0.20f);
            adHeight = adHeight * 2;

            adView = null;
            try {
                adView = new AdView(this);
                adView.setAdUnitId(getRString(R.string.bannerAdID));
                adView.setAdSize(getAdSize());
                adView.setLayoutParams(lp);
                adView.setVisibility(View.VISIBLE);
                createAdRequest();
                adView.loadAd(adRequest);
                adHeight = adHeight * 2;
            } catch (Exception e) {
                showOperationFailedToast(3);
                Log.e("SHISEN2", "Exception in Ad Creation", e);
                e.printStackTrace();
            }
            // Covers the case where banner setup threw before createAdRequest ran.
            try {
                if (adRequest == null) {
                    createAdRequest();
                }
            } catch (Exception e) {
                showOperationFailedToast(5000);
                Log.e("SHISEN2", "Exception in Ad Creation", e);
                e.printStackTrace();
            }
            try {
                if (adRequest != null) createInterstitial();
            } catch (Exception e) {
                showOperationFailedToast(5001);
                Log.e("SHISEN2", "Exception in Ad Creation", e);
                e.printStackTrace();
            }
        }
    }



    /**
     * Converts the display width to dp for the adaptive banner; for example, 1080 px at density
     * 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Ad width is in device-independent pixels (dp).
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

        return adSize;
    }


    /**
     * Applies the consent result. UNKNOWN keeps ads off and, on a first pass, asks again. Any
     * other status allows ads, personalised unless consent is REQUIRED. When ads are allowed, the
     * banner is created and put on top of the intro layout; if it already exists, only adRequest
     * is rebuilt for the next reload.
     */
    private void actionAdConsentStatus(boolean repeated)
    {
            if (GameConstants.SHOW_LOG) Log.i("SHISEN2","Consent Status =" + String.valueOf(consentInformation.getConsentStatus()));
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
                adsAccepted = false;
                personalizedAdsAccepted = false;
                if (repeated==false) determineAdConsentStatus();
            } else {
                adsAccepted = true;
                if ((consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) ||
                        (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) ) {
                    personalizedAdsAccepted = false;
                } else {
                    personalizedAdsAccepted = true;
                }
            }
            if (adsAccepted) {
                if (adView == null) {
                    createAd();
                    if (adView != null) introLayout.addView(adView, 0);
                } else createAdRequest();
            }

    }

    /**
     * Refreshes the consent information. A settled status, or a case with no form available, is
     * applied at once with repeated set, which stops further rounds. UNKNOWN or REQUIRED with a
     * form available loads the form. A failed update only logs, so ads stay off.
     */
    private void determineAdConsentStatus()
    {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","determining Ad Consent Status");
        // Create a ConsentRequestParameters object.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

                consentInformation = UserMessagingPlatform.getConsentInformation(this);
                consentInformation.requestConsentInfoUpdate(this, params,
                        new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                            @Override
                            public void onConsentInfoUpdateSuccess() {
                                if (GameConstants.SHOW_LOG)
                                    Log.i("SHISEN2", "Consent Info was updated");
                                if ((consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.UNKNOWN ) &&
                                        (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED)) {
                                    actionAdConsentStatus(true);
                                } else if (consentInformation.isConsentFormAvailable()) {
                                    if (GameConstants.SHOW_LOG)
                                        Log.i("SHISEN2", "Consent Info was updated - loading Form");
                                    loadConsentForm(false);
                                } else {
                                    if (GameConstants.SHOW_LOG)
                                        Log.i("SHISEN2", "Consent Info was updated - actioning consent status");
                                    actionAdConsentStatus(true);
                                }
                            }
                        },
                        new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                            @Override
                            public void onConsentInfoUpdateFailure(FormError formError) {
                                // Handle the error.
                                if (GameConstants.SHOW_LOG)
                                    Log.i("SHISEN2", "determineAdConsentStatus - Form Error: " + formError.getMessage());
                            }
                        });

    }

    /**
     * Shows the loaded form when consent is REQUIRED or UNKNOWN, or in any case when mustShow is
     * set. A dismissal with an error loads the form again. A clean dismissal applies the status
     * with repeated false, so an UNKNOWN result starts another round.
     */
    public void loadConsentForm(boolean mustShow) {
        if (GameConstants.SHOW_LOG) Log.i("SHISEN2","loadConsentForm called");
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                // Show the consent form.
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","loadConsentForm - Form loaded. Consent Status="+String.valueOf(consentInformation.getConsentStatus()));
                if ((consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                        ||(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) || mustShow ) {
                    if (GameConstants.SHOW_LOG) Log.i("SHISEN2","loadConsentForm - show the form");
                    consentForm.show(Shisen2.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // The consent form has been dismissed.
                            // On an error the form is loaded again, otherwise the consent status is applied.

                            if (formError != null) {
                                if (GameConstants.SHOW_LOG)
                                    Log.i("SHISEN2", "loadConsentForm - Form dismissed. Show the form again. FormError=" + formError.getMessage());
                                loadConsentForm(false);
                            } else {
                                if (GameConstants.SHOW_LOG)
                                    Log.i("SHISEN2", "loadConsentForm - Form dismissed. Show the form again. FormError is null");
                                actionAdConsentStatus(false);
                            }
                        }
                    });
                }
            }

        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                if (GameConstants.SHOW_LOG) Log.i("SHISEN2","loadConsentForm - Form Error: "+formError.getMessage());
                showOperationFailedToast(1004);
            }
        });

    }
    /**
     * The positive button opens the full version's store page; the negative button has no branch
     * in onClick.
     */
    public void showAdFreeDialog()
    {
        goPaid = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher_round)
                .setTitle(getRString(R.string.getFullVersion))
                .setPositiveButton(getRString(R.string.getNow), this)
                .setNegativeButton(getRString(R.string.noRate), this)
                .setCancelable(false)
                .setMessage(getRString(R.string.whyGet))
                .create();
        if (!isFinishing())
            goPaid.show();
    }

    /**
     * Cannot be cancelled. Accepting opens the store and closes the app; declining reruns the
     * consent check.
     */
    public void showMandatoryAdFreeDialog()
    {
        goMandatoryPaid = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher_round)
                .setTitle(getRString(R.string.getFullVersion))
                .setPositiveButton(getRString(R.string.getNow), this)
                .setNegativeButton(getRString(R.string.stayWithAds), this)
                .setCancelable(false)
                .setMessage(getRString(R.string.whyGetMandatory))
                .create();
        if (!isFinishing())
            goMandatoryPaid.show();
    }

    /**
     * Reloads the banner when it exists, otherwise tries to create it, and does either only while
     * ads are allowed.
     */
    private synchronized void showAd()
    {
        if (okToShowAds()) {
            if (adView!=null) {
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            }
            else createAd();
        }
    }




    /**
     * With false, ads are accepted at once without a consent round, and the banner is created or
     * its request rebuilt; with true, the consent flow decides.
     */
    public void actionAgeVerificationStatus(boolean underAge)
    {
        if (!underAge) {
            adsAccepted = true;
            if (adView == null) {
                createAd();
                if (adView != null) introLayout.addView(adView, 0);
            } else createAdRequest();
        }
        else determineAdConsentStatus();
    }


    /**
     * Returning false leaves key events on the menu bars to their default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Shown only until accepted. Accepting may create the banner and declining closes the app;
     * eulaAccepted is persisted in onPause.
     */
    public void showEula()
    {
        if (!eulaAccepted) {
            eula = new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setTitle(getRString(R.string.eula))
                    .setPositiveButton(getRString(R.string.accept), this)
                    .setNegativeButton(getRString(R.string.decline), this)
                    .setCancelable(false)
                    .setMessage(getRString(R.string.eulaText))
                    .create();
            if (!isFinishing()) {
                eula.show();
            }
        }
    }

}
