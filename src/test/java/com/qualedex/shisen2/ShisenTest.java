package com.qualedex.shisen2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts Shisen2 as Android does and drives it as a user would: buttons, dialog entries, touches
 * and keys. The game thread runs in real time, so steps wait a little and then run what it
 * posted to the main looper. Text fitting needs real text measures, so graphics are native.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShisenTest {
    ActivityController<Shisen2> controller;
    Shisen2 app;

    /**
     * setup() takes the activity through create, start, resume and visible. The 200 ms then lets
     * the game thread post its first work and the main looper run it.
     */
    Shisen2 start() {
        controller = Robolectric.buildActivity(Shisen2.class).setup();
        app = controller.get();
        run(200);
        return app;
    }

    /** Stops the running activity as Android does and starts it afresh. */
    Shisen2 restart() {
        stop();
        return start();
    }

    /**
     * Runs after each test and also from restart(). The null check makes a second call do nothing.
     */
    @After
    public void stop() {
        if (controller == null) return;
        // The thread is taken before destroy, so it can still be joined afterwards.
        GameThread thread = board().gameThread;
        controller.pause().stop().destroy();
        controller = null;
        try {
            // The join is bounded so that a game thread that does not end cannot hang the run.
            if (thread != null) thread.join(3000);
        } catch (InterruptedException ignore) {
        }
    }

    /** Lets the game thread run for the given time, and the main looper's clock with it. */
    static void run(long millis) {
        // Each round runs the due main-looper tasks, sleeps 50 ms of real time for the game
        // thread, then moves the looper clock 50 ms so delayed posts come due. There are millis /
        // 50 + 1 rounds, so run(0) still does one round and run(200) does five, about 250 ms.
        for (long t = 0; t <= millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignore) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the condition holds, at most the given time, for what the game thread does. */
    static void until(BooleanSupplier done, long millis) {
        // The condition is checked before each 50 ms round. Running out of time does not fail, so
        // callers assert afterwards. The closing run(100) lets work posted after the condition
        // settle.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 50) run(0);
        run(100);
    }

    /** What Shisen2 keeps with getPreferences, readable before it starts and after it stops. */
    static SharedPreferences preferences() {
        // Activity.getPreferences names its file after the activity's local class name, here
        // "Shisen2". Going through the application means no activity is needed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Shisen2", Context.MODE_PRIVATE);
    }

    /**
     * Finds only fields declared by the owner's own runtime class, not by its superclasses. A
     * missing field fails the test through an AssertionError.
     */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Playfield board() {
        return (Playfield) field(app, "playfield");
    }

    void click(int id) {
        app.findViewById(id).performClick();
        run(100);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void choose(Dialog listDialog, int position) {
        ListView list = (ListView) field(listDialog, "listView");
        // No row view is passed; the position also serves as the row id.
        list.performItemClick(null, position, position);
        run(100);
    }

    Dialog ageDialog() {
        // Null where no age check is shown, as on a TV.
        return (Dialog) field(app.ageVerification, "verification");
    }

    static String message() {
        // Throws if the latest dialog is not an AlertDialog.
        return shadowOf((AlertDialog) dialog()).getMessage().toString();
    }

    static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        run(100);
    }

    void key(int keyCode) {
        // Only the key-down event is sent, with no key-up.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run(100);
    }

    String info() {
        return app.infoTextView.getText().toString();
    }

    Playfield newGame(int level) {
        click(R.id.button_new_game);
        // The level is the row position in the new-game list.
        choose(dialog(), level);
        return board();
    }

    /** Empties the board, then puts tiles given as x, y, type triples. */
    void lay(int... tiles) {
        // Every cell is reset first, so only the given tiles remain. For example, lay(0, 0, 5, 1,
        // 0, 5) leaves two type-5 tiles at (0, 0) and (1, 0). A length that is not a multiple of
        // three throws.
        Playfield board = board();
        for (int i = 0; i < GameConstants.COLUMNS; i++)
            for (int j = 0; j < GameConstants.ROWS; j++)
                board.playfield[i][j].reset();
        for (int k = 0; k < tiles.length; k += 3)
            board.playfield[tiles[k]][tiles[k + 1]].setType(tiles[k + 2]);
    }

    int type(int x, int y) {
        return board().playfield[x][y].getType();
    }

    /** Draws the screen once, as Android does on each frame. */
    void paint() {
        View screen = app.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of 0, so the decor view must already be
        // laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        run(0);
    }

    void tap(int x, int y) {
        paint();
        Playfield board = board();
        // Aims at the cell's centre: with an offset of 10, a tile width of 40 and x = 2, px = 10 +
        // 2.5 * 40 = 110. The fields must hold ints for these casts.
        float px = (int) field(board, "fieldXOffset") + (x + 0.5f) * (int) field(board, "tileWidth");
        float py = (int) field(board, "fieldYOffset") + (y + 0.5f) * (int) field(board, "tileHeight");
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and place, so the board gets a tap, not a drag.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
        run(100);
    }

    /** Taps a pair and lets its removal animation run out, which ends a cleared game. */
    void removePair(int x1, int y1, int x2, int y2) {
        tap(x1, y1);
        tap(x2, y2);
        // Each paint also runs one 50 ms round, so twelve frames give the animation about 600 ms.
        for (int i = 0; i < 12; i++) paint();
    }
}
