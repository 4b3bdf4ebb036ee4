/*
 * Shows one level's highscore table as a white header line above two side-by-side columns, player
 * names on the left and formatted times on the right, with one row per highscore rank. The
 * constructor builds every view once and fills it for the given level. Later, refreshTexts posts a
 * shared Runnable to the application's outer layout, so realRefreshTexts runs on the UI thread and
 * refills the header and rows for another level. Before each text is set, measureText squeezes its
 * horizontal scale until the text fits the view's current width.
 */
package com.prilelix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualedex.shisen2.GameConstants;
import com.qualedex.shisen2.R;
import com.qualedex.shisen2.Shisen2;

/**
 * This class draws the highscore texts.
 */
public class HighscoreLayout extends LinearLayout {
	/**
	 * Highscore table read by (level, rank) for both the player name and the time.
	 */
	private Highscore highscore;
	/**
	 * Parallel to scoreView: index i holds rank i; both arrays are sized once in the constructor
	 * and reused by every refresh.
	 */
	private TextView[] nameView;
	private TextView[] scoreView;
	private LinearLayout innerLayout;
	private LinearLayout namesLayout;
	private LinearLayout scoreLayout;
	private TextView headerText;
	/**
	 * Single reused Runnable, created on the first refreshTexts call.
	 */
	private UpdateText refresh;
	/**
	 * Scratch paint reused by every measureText call; scale keeps the last computed result.
	 */
	private Paint cPaint;
	private float scale;
	private Shisen2 application;
	
	/** packs the refresh task into a runnable to call in the ui-thread */
	class UpdateText implements Runnable{
		int level = 0;
		@Override
		public void run() {
			realRefreshTexts(level);
		}
	}
	
	/** starts refresh task in the ui-thread, reason is to refresh the
	 * textview-sizes as soon as possible.
	 * 
	 * @param level The 1-based level whose highscores are shown.
	 */
	public void refreshTexts(int level) {
		// Because one Runnable is shared, two refreshTexts calls made before the posted task runs
		// both display the level from the later call.
		if (refresh == null)
			refresh = new UpdateText();
		refresh.level = level;
		// Posting queues the work on the UI thread's message queue, so callers on any thread can
		// request a refresh.
		application.outerLayout.post(refresh);
	}
	
	/** measures if the text fits horizontally in the view and calculates
	 * the horizontal text scale accordingly.
	 * 
	 * @param theView the view to get the layout width from
	 * @param theText the text to calculate the width for.
	 * @return the calculated text scale.
	 */
	private float measureText(TextView theView, String theText) {
		if (cPaint == null)
			cPaint = new Paint();
		// The typeface and size are copied from the view so the measurement matches how it draws;
		// scaleX is reset to 1 because the paint still holds the squeeze from the previous call.
		cPaint.setTypeface(theView.getTypeface());
		cPaint.setTextSize(theView.getTextSize());
		cPaint.setTextScaleX(1f);
		scale = 1f;
		// Shrinks in 0.05 steps until the text fits or the scale falls below 0.5, so the result is
		// at most one step below 0.5. Example: a 150 px text with 100 px free needs about 0.67, so
		// the loop stops at 0.65. Before layout the view width is 0, and any non-empty text falls
		// to the lowest scale.
		while ((scale >= 0.5f) &&
			(cPaint.measureText(theText) > theView.getWidth() - theView.getPaddingLeft() - theView.getPaddingRight())) {
			scale -= 0.05f;
			cPaint.setTextScaleX(scale);
		}
		return scale;
	}
	
	/** real refresh task that has to be called from ui-thread */
	private void realRefreshTexts(int level) {
		// level is passed 1-based, the highscore table is 0-based
		level--;
		// The header string is measured and then set. measureText only changes its own paint, so
		// applying the scale before the text is harmless.
		headerText.setTextScaleX(measureText(headerText, application.getRString(R.string.topTimes) + " " + levelText(level)));
		headerText.setText(application.getRString(R.string.topTimes)+ " " + levelText(level));
		// The loop bound must not exceed the array length fixed in the constructor, or nameView[i]
		// goes out of range.
		for (int i=0; i<highscore.getNumberOfScores(); i++) {
			nameView[i].setTextScaleX(measureText(nameView[i],highscore.getName(level, i)));
			nameView[i].setText(highscore.getName(level, i));
			// The time is formatted with GameConstants.timeToString both for measuring and for
			// display, so the scale fits the exact string shown.
			scoreView[i].setTextScaleX(measureText(scoreView[i], GameConstants.timeToString(highscore.getScore(level, i))));

			scoreView[i].setText(GameConstants.timeToString(highscore.getScore(level, i)));
		}
	}
	
	/**
	 * sets the heading text.
	 *  
	 * @param theText the complete text to draw.
	 */
	public void setHeaderText(String theText) {
		// Delegates to the application's text helper without running measureText, so the header
		// keeps the scale from the last refresh.
		application.setText(headerText, theText);
	}
	
	/**
	 * Here level is used directly as the table index, without the decrement that realRefreshTexts
	 * applies to the 1-based value from refreshTexts.
	 */
	public HighscoreLayout(Context context, Highscore theHighscore, int level, Shisen2 app) {
		super(context);
		application = app;
		highscore = theHighscore;
		// main layout manager
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.empty_background);

		// level printed as part of the header
		headerText = new TextView(context);
		headerText.setTypeface(application.gc.STANDARD_FONT);
		headerText.setIncludeFontPadding(false);
		headerText.setFocusable(false);
		headerText.setClickable(false);
		headerText.setText(application.getRString(R.string.topTimes));
		headerText.setTextColor(Color.WHITE);
		// The params passed to addView below replace these, so the header's weight is 0.5 rather
		// than 1.0.
		headerText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		headerText.setPadding(application.gc.space, application.gc.space, application.gc.space, application.gc.space);
		headerText.setGravity(Gravity.CENTER);
		headerText.setBackgroundResource(R.color.empty_background);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, application.gc.highscoreTextSize);
		// With wrap_content heights, leftover vertical space is shared by weight: 0.5 for the
		// header against 20 for the table, giving the table almost all of it.
		addView(headerText, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 0.5f));
		// text layout under the header, contains highscore lines
		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(HORIZONTAL);
		innerLayout.setBackgroundDrawable(application.introBitmapDrawable);
			// names-layout
			namesLayout = new LinearLayout(context);
			namesLayout.setOrientation(VERTICAL);
			namesLayout.setBackgroundResource(R.color.empty_background);
			namesLayout.setGravity(Gravity.LEFT);
			// The names and score columns each get weight 1, so they split the leftover width
			// equally.
			innerLayout.addView(namesLayout, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1.0f));
			// score-layout
			scoreLayout = new LinearLayout(context);
			scoreLayout.setOrientation(VERTICAL);
			scoreLayout.setBackgroundResource(R.color.empty_background);
			scoreLayout.setGravity(Gravity.RIGHT);
			innerLayout.addView(scoreLayout, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1.0f));
			// text-views
			nameView = new TextView[highscore.getNumberOfScores()];
			scoreView = new TextView[highscore.getNumberOfScores()];
			for (int i=0; i<highscore.getNumberOfScores(); i++) {
				// name
				nameView[i] = new TextView(context);
				nameView[i].setTypeface(application.gc.STANDARD_FONT);
				nameView[i].setIncludeFontPadding(false);
				nameView[i].setFocusable(false);
				nameView[i].setClickable(false);
				nameView[i].setText(highscore.getName(level, i));
				nameView[i].setTextColor(Color.WHITE);
				nameView[i].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 1.0f));
				nameView[i].setPadding(application.gc.highscore_padding, application.gc.highscore_padding, application.gc.highscore_padding, application.gc.highscore_padding);
				nameView[i].setGravity(Gravity.LEFT);
				nameView[i].setBackgroundResource(R.color.shaded_background);
				nameView[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, application.gc.textSize);
				// The gradient runs from opaque white to gray over a 32-pixel diagonal and mirrors
				// to repeat across the text. The paint shader sets the glyph colour in place of
				// the plain text colour.
				nameView[i].getPaint().setShader(new LinearGradient(0, 0, 32, 32, 0xFFFFFFFF, 0xFF888888, Shader.TileMode.MIRROR));
				namesLayout.addView(nameView[i], new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 1));
				// score
				scoreView[i] = new TextView(context);
				scoreView[i].setTypeface(application.gc.STANDARD_FONT);
				scoreView[i].setIncludeFontPadding(false);
				scoreView[i].setFocusable(false);
				scoreView[i].setClickable(false);
				scoreView[i].setText(GameConstants.timeToString(highscore.getScore(level, i)));
				scoreView[i].setTextColor(Color.WHITE);
				scoreView[i].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 1.0f));
				scoreView[i].setPadding(application.gc.highscore_padding, application.gc.highscore_padding, application.gc.highscore_padding, application.gc.highscore_padding);
				scoreView[i].setGravity(Gravity.RIGHT);
				scoreView[i].setBackgroundResource(R.color.shaded_background);
				scoreView[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, application.gc.textSize);
				scoreView[i].getPaint().setShader(new LinearGradient(0, 0, 32, 32, 0xFFFFFFFF, 0xFF888888, Shader.TileMode.MIRROR));
				scoreLayout.addView(scoreView[i], new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 1));
			}
			addView(innerLayout, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 20f));
	}
	
	/**
	 * Maps a 0-based level index to its board-size label; for example, 2 gives "14x6". Any other
	 * index gives an empty string, which leaves the header ending in a space.
	 */
	public String levelText(int level) {
		switch (level) {
		case 0:
			return "8x6";
		case 1:
			return "10x8";
		case 2:
			return "14x6";
		case 3:
			return "14x8";
		case 4:
			return "18x8";
		case 5:
			return "20x8";
		default:
			return "";
		}
	}
	
}
