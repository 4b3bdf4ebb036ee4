/*
 * Holds shared drawing resources and sizes: paints, the 42 tile drawables cut from a tileset
 * image, halo and logo drawables, and text sizes derived from the screen. init allocates the tile
 * arrays and paints, so it must run before loadDefaultTileset or GenerateTilesFromBitmap fills
 * them. freeAll recycles the tile bitmaps before a new set is cut, and releaseAll drops every
 * resource, after which init is needed again. clear erases a rectangle of a canvas to transparent,
 * and drawBitmap draws a bitmap at its own pixel size.
 */
package com.qualedex.shisen2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class GraphicsConstants {
	
	public final Typeface STANDARD_FONT = Typeface.SANS_SERIF;
	public final Typeface BOLD_FONT = Typeface.create("Arial", Typeface.BOLD);
	
	/**
	 * The tileset grid has 9 by 5 = 45 cells, so three cells are not turned into tiles.
	 */
	public final int numberOfTiles = 42;
	public final int lineWidth = 4;
	public int textSize = 14;
	public int highscoreTextSize = 10;
	public final int space = 4;
	public int highscore_padding = 2;
	public final int animationFrames = 5;
	public int currentAnimationFrame = 0;
	public final int lightingFrames = 10;
	public int currentLightingFrame = 0;
	public int lightingDirection = 1;
	public Paint cPaint;
	public Paint cPausePaint;
	public Drawable[] tile_pic;
	public Drawable tile_halo;
	public Drawable logo;
	/**
	 * Bitmaps backing tile_pic, kept so freeAll can recycle them.
	 */
	private Bitmap[] tile_bitmap;
	private Context context;
	private Rect dBSource;
	private Rect dBDest;
	/**
	 * Clip bounds computed by clear; they are fields, and clear is synchronized.
	 */
	int xCap;
	int yCap;
	int xStartCap;
	int yStartCap;
	public boolean paintRequestValid;
	public String tileBitmapUri;
	
	public GraphicsConstants() {
	}

	// draws a bitmap unscaled with its top left corner at the given position
	public void drawBitmap(Canvas canvas, Bitmap bitmap, int xLeft, int yTop, Paint paint) {
		// The two rectangles are allocated on first use and reused by later calls.
		if (dBSource == null) {
			dBSource = new Rect();
			dBDest = new Rect();
		}
		dBSource.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		dBDest.set(xLeft, yTop, xLeft + bitmap.getWidth(), yTop + bitmap.getHeight());
		canvas.drawBitmap(bitmap, dBSource, dBDest, paint);
	}
	
	public int calculateTextSize(float maxWidth, float maxHeight, Paint paint, String text) {
		// The start size is maxHeight rounded after subtracting 0.5, e.g. 20.7 gives 20; the size
		// then drops by 1 until the text width is at most maxWidth.
		int ts = Math.round(maxHeight - 0.5f);
		paint.setTextSize(ts);
		while (paint.measureText(text) > maxWidth) {
			ts--;
			paint.setTextSize(ts);
		}
		return ts;
	}

	public void init(Context a_context, int screenLayout, int width,
			int height, int heightPlayfield) {
		// init paints
		cPaint = new Paint();
		cPausePaint = new Paint();
		
		cPausePaint.setAntiAlias(true);
		cPausePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		cPausePaint.setColor(0xFFFFFFFF);
		cPausePaint.setAlpha(255);
		cPausePaint.setTypeface(STANDARD_FONT);
		// A diagonal gradient from white to grey over 32 px, mirrored so it repeats across larger
		// text.
		cPausePaint.setShader(new LinearGradient(0, 0, 32, 32, 0xFFFFFFFF, 0xFF888888, Shader.TileMode.MIRROR));		
		context = a_context;
		tile_bitmap = new Bitmap[numberOfTiles];
		tile_pic = new BitmapDrawable[numberOfTiles];
		tile_halo = a_context.getResources().getDrawable(R.drawable.tile_halo);
		logo = a_context.getResources().getDrawable(R.drawable.logo);
		// Converts the padding from dp to pixels, rounding half up: 2 dp at density 1.5 gives 3.5,
		// stored as 3.
		highscore_padding = (int) (highscore_padding * a_context.getResources().getDisplayMetrics().density + 0.5f);
		// The landscape branch swaps so height is the shorter side, the other branch so height is
		// the longer side; both size text from that height.
		if (screenLayout == Configuration.ORIENTATION_LANDSCAPE) {
			int swap;
			if (height > width) {
				swap = height;
				height = width;
				width = swap;
			}

			// Example: a 800 by 480 screen in landscape gives height 480 and a text size of 19.2,
			// rounded to 19.
			textSize = Math.round(height / 25f);
			highscoreTextSize = Math.round((height - heightPlayfield - 22 * highscore_padding - textSize) / 14f);
			if (GameConstants.SHOW_LOG)
				Log.i("SHISEN2", "width=" + String.valueOf(width) + " - height=" + String.valueOf(height));
		}
		else {
			int swap;
			if (width > height) {
				swap = height;
				height = width;
				width = swap;
			}
			textSize = Math.round(height / 25f);
			// Example: portrait 480 by 800, playfield height 480, padding 3 and text size 32 give
			// (800 - 480 - 66 - 32) / 14 = 15.86, rounded to 16.
			highscoreTextSize = Math.round((height - heightPlayfield - 22 * highscore_padding - textSize) / 14f);
			if (GameConstants.SHOW_LOG)
				Log.i("SHISEN2", "width=" + String.valueOf(width) + " - height=" + String.valueOf(height));
		}
		if (GameConstants.SHOW_LOG) {
			Log.i("SHISEN2", "HighscoreTextSize=" + String.valueOf(highscoreTextSize) + " - textsize=" + String.valueOf(textSize));
		}		
	}
	
	public void loadDefaultTileset(Context a_context) {
		tileBitmapUri = null;
		GenerateTilesFromBitmap(a_context, null);		
	}
	
	public synchronized void clear(Canvas canvas, int width, int height, int xStart, int yStart) {
		// save and restore keep the clip from affecting later drawing on the canvas.
		canvas.save();
		xStartCap = xStart;
		// The start is capped to the canvas minus one pixel and the exclusive end to the canvas, so
		// the clip never extends past the canvas.
		if (xStartCap >= canvas.getWidth())
			xStartCap = canvas.getWidth() - 1;
		yStartCap = yStart;
		if (yStartCap >= canvas.getHeight())
			yStartCap = canvas.getHeight() - 1;
		xCap = xStart + width;
		if (xCap >= canvas.getWidth())
			xCap = canvas.getWidth();
		yCap = yStart + height;
		if (yCap >= canvas.getHeight())
			yCap = canvas.getHeight();
		canvas.clipRect(xStartCap, yStartCap, xCap, yCap);
		// CLEAR mode sets every pixel in the clip to fully transparent instead of painting a
		// colour over it.
		canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
		canvas.restore();
	}
	
	/**
	 * Drops every resource; init must run again before tiles or paints are used.
	 */
	public void releaseAll() {
		freeAll();
		tile_pic = null;
		tile_bitmap = null;
		tile_halo = null;
		logo = null;
		cPaint = null;
		cPausePaint = null;
		context = null;
		tileBitmapUri = null;
		System.gc();
	}
	
	public void freeAll() {
		try {
			// Indices i * 5 + j cover 0 to 44, and indices 42 and above are skipped; if init has
			// not run, the null arrays throw and the exception is caught and printed.
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 5; j++) {
					int k = i * 5 + j;
					if (k < numberOfTiles) {
						if (tile_bitmap[k] != null) {
							tile_bitmap[k].recycle();
							tile_bitmap[k] = null;
						}
						if (tile_pic[k] != null) {
							tile_pic[k] = null;
						}
					}			
				}
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Cuts the bitmap into 9 columns and 5 rows of equal cells of width / 9 by height / 5, with
	 * leftover pixels ignored.
	 */
	public void GenerateTilesFromBitmap(Context a_context, Bitmap bitmapToUse) {
		// first free current storage
		freeAll();
		// second generate new
		Bitmap bitmap;
		boolean isStandard = false;
		if (bitmapToUse == null) {
			bitmap = BitmapFactory.decodeResource(a_context.getResources(), R.drawable.final_set);
			isStandard = true;
		}
		else
			bitmap = bitmapToUse;
		int width = bitmap.getWidth() / 9;
		int height = bitmap.getHeight() / 5;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 5; j++) {
				int k = 0;
				if (isStandard) {
					// The built-in tileset is numbered row by row and a supplied bitmap column by
					// column: the cell in column 1, row 2 becomes tile 19 here and tile 7 below.
					k = j * 9 + i;
					if (k < numberOfTiles) {
						tile_bitmap[k] = Bitmap.createBitmap(bitmap, i * width, j * height, width, height);
						tile_pic[k] = new BitmapDrawable(a_context.getResources(), tile_bitmap[k]);
					}
				}
				else {
					k = i * 5 + j;
					if (k < numberOfTiles) {
						tile_bitmap[k] = Bitmap.createBitmap(bitmap, i * width, j * height, width, height);
						tile_pic[k] = new BitmapDrawable(a_context.getResources(), tile_bitmap[k]);
					}
				}
			}
		}
		// The source is recycled after slicing, including a bitmap passed in by the caller, which
		// therefore cannot be drawn afterwards.
		bitmap.recycle();
		System.gc();
	}

}
