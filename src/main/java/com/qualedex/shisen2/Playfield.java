/*
 * Runs a tile-matching board inside an Android View: a grid of Field objects where two tiles of
 * equal type are removed when a line with at most two bends joins them through empty cells, which
 * may include one ring of cells outside the board. Touch and key input move a cursor and feed
 * actionClick, which builds a Move, checks the path through inValidLine and its helpers, records
 * the move for undo and marks both tiles to explode. getHint and getNumberOfPossibleMoves scan
 * tile pairs with the same path check. generate shuffles four copies of each type and, when asked,
 * retries until a greedy play-out clears the board. Timing uses a startTime shifted over pauses,
 * and board, undo list, cursor, score and cheat flag are saved to and restored from a Bundle or
 * SharedPreferences as text. onDraw renders through two off-screen bitmaps, advances the shared
 * counters in application.gc and draws the connecting line while fields animate.
 */
package com.qualedex.shisen2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.Random;

/**
 * The board is shared with GameThread, which receives this view as its playfield; only actionClick
 * is synchronized on this view.
 */
public class Playfield extends View implements View.OnKeyListener,
		View.OnFocusChangeListener {

	/**
	 * Indexed [column][row]; init allocates it at MAX_COLUMNS by MAX_ROWS, while the loops here
	 * only visit the first COLUMNS by ROWS cells.
	 */
	public Field[][] playfield;

	private Shisen2 application;
	private Random random = new Random();

	/**
	 * Two full-view off-screen bitmaps: draw renders into buffer 1, that is copied onto a cleared
	 * buffer 2, and buffer 2 is what reaches the screen. onDraw rebuilds both whenever the view
	 * size changes.
	 */
	Bitmap bufferBitmap1 = null;
	Canvas bufferCanvas1 = null;
	Bitmap bufferBitmap2 = null;
	Canvas bufferCanvas2 = null;

	/**
	 * Cursor cell; after a restore it can lie off the board, and focusChange and moveCursor bring
	 * it back onto it.
	 */
	private int selectedFieldX, selectedFieldY;
	/**
	 * startTime is moved forward by each pause so that now minus startTime counts only play time;
	 * pauseTime holds when the last pause began, and is 0 after reset, generate or an unpaused
	 * setScore.
	 */
	private long startTime;
	/**
	 * The score in milliseconds; it is refreshed only when saving during play and when the board
	 * is cleared, and getScore returns it as stored.
	 */
	private long elapsedTime;
	private long pauseTime;

	/**
	 * Set by the first lit hint during play; from then on the status text no longer adds the
	 * high-score notice.
	 */
	private boolean inCheatMode;

	/**
	 * Forces a full repaint on the next onDraw; onDraw clears it only during play or the tutorial.
	 */
	public boolean firstPaint;

	private Move currentMove;
	private List undoList;

	public GameThread gameThread;

	private int fieldWidth, fieldHeight;

	private int fieldXOffset, fieldYOffset;
	private int tileWidth, tileHeight;

	private boolean scoreIsValid;

	private TextView statusMessage;

	Date date;
	long time;

	/**
	 * Path from the last inValidLine call made with store set: up to four points, since a path has
	 * at most two bends, with numberOfLinePoints of them in use. drawLine draws it and sets the
	 * count to 0 once fields stop animating.
	 */
	private int numberOfPossibleMoves;
	private Coordinates[] linePoints;
	private int numberOfLinePoints;

	/**
	 * Size seen by the previous onDraw; a difference means the view was resized.
	 */
	private boolean wasResized;
	private boolean fullPaint;
	private int oldWidth, oldHeight;

	 Paint.FontMetrics fontMetrics;

	/**
	 * Does not run init, so playfield, currentMove, undoList and application stay unset in a view
	 * made this way.
	 */
	public Playfield(Context context) {
		super(context);
		date = new Date();
		time = date.getTime();
		oldWidth = 0;
		oldHeight = 0;
	}

	/**
	 * Seeds the shuffle with the current time, so boards differ between runs. application must be
	 * set before init, because reset writes the welcome text through it.
	 */
	public Playfield(Context context, TextView statusMessage,
			Shisen2 application) {
		super(context);
		date = new Date();
		time = date.getTime();
		random.setSeed(time);
		this.application = application;
		this.statusMessage = statusMessage;
		init();
		oldWidth = 0;
		oldHeight = 0;
	}

	/**
	 * Only raises dropDead; the thread reference is kept, so startThreads can take the same thread
	 * back if it is still alive.
	 */
	public void stopThreads() {
		if (gameThread != null) {
			gameThread.dropDead = true;
		}

		if (GameConstants.SHOW_LOG) {
			Log.i("SHISEN2", "stopThreads() executed");
		}
	}

	/**
	 * Creates and starts a new GameThread when none exists or the old one has ended; a live thread
	 * is reused by clearing dropDead and pointing it at the given app and this view.
	 */
	public void startThreads(Shisen2 app) {
		if (gameThread == null || !gameThread.isAlive()) {
			gameThread = new GameThread(app, app.storage, "shisen2_1.2", app.checkUpdate);
			gameThread.dropDead = false;
			gameThread.setPriority(Thread.NORM_PRIORITY);
			gameThread.app = app;
			gameThread.playfield = this;
			gameThread.start();

		} else {
			if (gameThread != null) {
				gameThread.dropDead = false;
				gameThread.app = app;
				gameThread.playfield = this;
			}
		}
		if (GameConstants.SHOW_LOG) {
			Log.i("SHISEN2", "startThreads() executed");
		}
	}

	/**
	 * Touches count only during play and inside the board rectangle, and a touch while paused
	 * resumes the game instead of selecting. The event is always reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
			float clickX = event.getX();
			float clickY = event.getY();
			requestFocus();
			if (clickX > fieldXOffset
					&& clickX < fieldXOffset + fieldWidth
					&& (clickY > fieldYOffset && clickY < fieldYOffset
							+ fieldHeight)) {
				if (application.isPaused == true) {
					resume();
				} else {
					// Convert to tile units; Math.round(v - 0.5f) acts as a floor here. Example:
					// tileWidth 40 and a touch 95 px right of fieldXOffset gives 2.375, and
					// rounding 1.875 gives column 2.
					float intX = ((clickX - fieldXOffset) / tileWidth);
					float intY = ((clickY - fieldYOffset) / tileHeight);
					// Only the press selects, so moving or lifting the finger does not click
					// again.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (Math.round(intX - 0.5f) >= 0
								&& Math.round(intX - 0.5f) < GameConstants.COLUMNS
								&& Math.round(intY - 0.5f) >= 0
								&& Math.round(intY - 0.5f) < GameConstants.ROWS) {
							moveCursorAbsolute(Math.round(intX - 0.5f),
									Math.round(intY - 0.5f));
							actionClick();
						}
					}
				}
			}
		}
		return true;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		focusChange(hasFocus);
	}

	/**
	 * On gaining focus the cursor is clamped onto the board and shown; on losing it the selection
	 * mark is removed, but only if the cursor lies on the board.
	 */
	public void focusChange(boolean hasFocus) {
		if (hasFocus == true) {
			if (selectedFieldX < 0 || selectedFieldX >= GameConstants.COLUMNS)
				selectedFieldX = 0;
			if (selectedFieldY < 0 || selectedFieldY >= GameConstants.ROWS)
				selectedFieldY = 0;
			playfield[selectedFieldX][selectedFieldY].select();
			application.repaint();
		}
		if (hasFocus == false
				&& (selectedFieldX >= 0 && selectedFieldX < GameConstants.COLUMNS)
				&& (selectedFieldY >= 0 && selectedFieldY < GameConstants.ROWS)) {
			playfield[selectedFieldX][selectedFieldY].deselect();
			application.repaint();
		}
	}

	/**
	 * Turns an absolute cell into a step from the current cursor; cells off the board are ignored.
	 */
	public void moveCursorAbsolute(int movementX, int movementY) {
		if (movementX >= 0 && movementX < GameConstants.COLUMNS && movementY >= 0
				&& movementY < GameConstants.ROWS)
			moveCursor(movementX - selectedFieldX, movementY - selectedFieldY);
	}

	/**
	 * Returns false without moving when the step would pass the top edge while the menu is not on
	 * the left, or the left edge while it is, so the key is reported as unhandled. Any other step
	 * wraps around. moveCursor(0,0) only reselects the current cell and repaints.
	 */
	public boolean moveCursor(int movementX, int movementY) {
		if (selectedFieldY + movementY < 0
				&& application.menuIsLeft() == false)
			return false;
		if (selectedFieldX + movementX < 0 && application.menuIsLeft() == true)
			return false;
		if (selectedFieldX >= 0 && selectedFieldX < GameConstants.COLUMNS
				&& selectedFieldY >= 0 && selectedFieldY < GameConstants.ROWS) {
			playfield[selectedFieldX][selectedFieldY].deselect();
			selectedFieldX += movementX;
			// Wrap: from column 0 a step of -1 lands on COLUMNS - 1, and a step past the last
			// column returns to 0; rows wrap the same way.
			if (selectedFieldX < 0) {
				selectedFieldX = GameConstants.COLUMNS - 1;
			} else if (selectedFieldX >= GameConstants.COLUMNS) {
				selectedFieldX = 0;
			}
			selectedFieldY += movementY;
			if (selectedFieldY < 0) {
				selectedFieldY = GameConstants.ROWS - 1;
			} else if (selectedFieldY >= GameConstants.ROWS) {
				selectedFieldY = 0;
			}
			playfield[selectedFieldX][selectedFieldY].select();
			application.repaint();
		} else {
			selectedFieldX = 0;
			selectedFieldY = 0;
			playfield[selectedFieldX][selectedFieldY].select();
			application.repaint();
		}
		return true;
	}


	// Positions outside the board count as empty so lines may run around the edge
	private boolean playfieldPosEmpty(int x, int y) {
		if (x < 0 || y < 0 || x >= GameConstants.COLUMNS || y >= GameConstants.ROWS)
			return true;
		return playfield[x][y].isEmpty();
	}

	/**
	 * True when both cells share a column or a row and every cell strictly between them is empty;
	 * the end cells themselves are not checked. Cells in different rows and columns give false,
	 * and two equal cells give true.
	 */
	private boolean inStraightLine(int x1, int y1, int x2, int y2) {
		boolean result = false;
		if (x1 == x2) {
			result = true;
			if (y1 < y2) {
				for (int currentY = y1 + 1; currentY < y2; currentY++) {
					if (playfieldPosEmpty(x1, currentY) == false) {
						result = false;
					}
				}
			} else {
				for (int currentY = y2 + 1; currentY < y1; currentY++) {
					if (playfieldPosEmpty(x1, currentY) == false) {
						result = false;
					}
				}
			}
		} else if (y1 == y2) {
			result = true;
			if (x1 < x2) {
				for (int currentX = x1 + 1; currentX < x2; currentX++) {
					if (playfieldPosEmpty(currentX, y1) == false) {
						result = false;
					}
				}
			} else {
				for (int currentX = x2 + 1; currentX < x1; currentX++) {
					if (playfieldPosEmpty(currentX, y1) == false) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Tries an L-shaped path with its corner at (x2, y1) first, only when the cells are not
	 * aligned, and then with its corner at (x1, y2). The corner cell must be empty and both legs
	 * clear. With store set, start, corner and end go into linePoints[0..2], but
	 * numberOfLinePoints is left to the caller.
	 */
	private boolean inOneBendLine(int x1, int y1, int x2, int y2, boolean store) {
		if (x1 != x2 && y1 != y2) {
			if (playfieldPosEmpty(x2, y1) == true) {
				if (inStraightLine(x1, y1, x2, y1) == true
						&& inStraightLine(x2, y1, x2, y2) == true) {
					if (store) {
						linePoints[0] = new Coordinates(x1, y1);
						linePoints[1] = new Coordinates(x2, y1);
						linePoints[2] = new Coordinates(x2, y2);
					}
					return true;
				}
			}
		}
		if (playfieldPosEmpty(x1, y2) == true) {
			if (inStraightLine(x1, y1, x1, y2) == true
					&& inStraightLine(x1, y2, x2, y2) == true) {
				if (store) {
					linePoints[0] = new Coordinates(x1, y1);
					linePoints[1] = new Coordinates(x1, y2);
					linePoints[2] = new Coordinates(x2, y2);
				}
				return true;
			}
		}
		return false;
	}


	// Walks outward from the first tile in each straight direction and tries a one-bend line from every free spot
	private boolean inTwoBendLine(int x1, int y1, int x2, int y2, boolean store) {
		int rangeX, rangeY, currentX, currentY;

		// Only the four axis directions are walked; diagonal combinations are skipped. Each walk
		// stops at the first occupied cell or once it would go more than one cell past the edge,
		// so paths can use the outer ring.
		for (int xDirection = -1; xDirection < 2; xDirection++)
			for (int yDirection = -1; yDirection < 2; yDirection++) {
				if (xDirection != 0 && yDirection != 0)
					continue;
				rangeX = 1;
				rangeY = 1;
				currentX = x1 + (xDirection * rangeX);
				currentY = y1 + (yDirection * rangeY);

				while (currentX >= -1 && currentX <= GameConstants.COLUMNS
						&& currentY >= -1 && currentY <= GameConstants.ROWS
						&& playfieldPosEmpty(currentX, currentY) == true) {
					// The first free cell on the walk that has a one-bend path to the target wins;
					// with store set, that cell, its corner and the target go into
					// linePoints[0..2].
					if (inOneBendLine(currentX, currentY, x2, y2, store) == true) {
						return true;
					}
					rangeX++;
					rangeY++;
					currentX = x1 + (xDirection * rangeX);
					currentY = y1 + (yDirection * rangeY);
				}
			}
		return false;
	}

	/**
	 * Tries zero, one and then two bends, so the simplest kind of path found is the one stored.
	 * With store false it only answers and leaves linePoints and numberOfLinePoints as they were.
	 */
	private boolean inValidLine(int x1, int y1, int x2, int y2, boolean store) {
		
		if (inStraightLine(x1, y1, x2, y2) == true) {
			if (store) {
				numberOfLinePoints = 2;
				linePoints[0] = new Coordinates(x1, y1);
				linePoints[1] = new Coordinates(x2, y2);
			}
			return true;
		}

		if (inOneBendLine(x1, y1, x2, y2, store) == true) {
			if (store) {
				numberOfLinePoints = 3;
			}
			return true;
		}

		if (inTwoBendLine(x1, y1, x2, y2, store) == true) {
			if (store) {
				// Shift the three points of the two-bend search up one slot and put the first tile
				// in front. Example: from tile (3,1), walk cell (3,-1), corner (6,-1) and target
				// (6,2) become (3,1), (3,-1), (6,-1), (6,2).
				linePoints[3] = linePoints[2];
				linePoints[2] = linePoints[1];
				linePoints[1] = linePoints[0];
				linePoints[0] = new Coordinates(x1, y1);
				numberOfLinePoints = 4;

			}
			return true;
		}

		return false;
	}


	/**
	 * Handles one click on the cursor cell. With no first tile pending it stores a non-empty one;
	 * with one pending it checks emptiness, type and path in that order and either completes the
	 * move or drops the choice through downlightAll. Concurrent actionClick calls run one after
	 * the other.
	 */
	public synchronized void actionClick() {
		// A highlighted cell cancels the pending choice instead of being paired with it.
		if (playfield[selectedFieldX][selectedFieldY].isHighlighted() == true) {
			application.setText(statusMessage,
					application.getRString(R.string.useHint));
			playfield[selectedFieldX][selectedFieldY].downlight();
			currentMove.clear();
		} else if (currentMove.firstTileSet() == true) {
			if (playfield[selectedFieldX][selectedFieldY].isEmpty() == true) {
				application.setText(statusMessage,
						application.getRString(R.string.selectNonEmpty));
				downlightAll();
			} else if (playfield[selectedFieldX][selectedFieldY].getType() != currentMove
					.getFirstContent()) {
				application.setText(statusMessage,
						application.getRString(R.string.tilesDontMatch));
				downlightAll();
			} else {
				if (inValidLine(
						currentMove.getFirstTile().getX(),
						currentMove.getFirstTile().getY(), 
						selectedFieldX,	selectedFieldY, true	)) {
					// Order matters: the second tile is stored before the move goes onto the undo
					// list, and both coordinates are read back from currentMove before clear()
					// wipes them.
					currentMove.setSecondTile(selectedFieldX, selectedFieldY,
							playfield[selectedFieldX][selectedFieldY]);
					undoList.addMove(currentMove);
					playfield[currentMove.getFirstTile().getX()][currentMove
							.getFirstTile().getY()].markToExplode(application.gc);
					playfield[currentMove.getSecondTile().getX()][currentMove
							.getSecondTile().getY()].markToExplode(application.gc);
					currentMove.clear();
					// Starts the shared counter at its full length; draw counts it down and, at 0,
					// reselects the cursor and checks for game over.
					application.gc.currentAnimationFrame = application.gc.animationFrames;
					// With all flags false getHint only asks whether any pair can still be joined;
					// when none can, every remaining tile gets a hint highlight.
					if (getHint(false, false, false) == false) {
						for (int i = 0; i < GameConstants.COLUMNS; i++)
							for (int j = 0; j < GameConstants.ROWS; j++)
								if (playfield[i][j].isEmpty() == false)
									playfield[i][j].hintHighlight(application.gc);
						application.setText(statusMessage,
								application.getRString(R.string.noMoreMoves));
					} else {
						// Singular or plural status text depending on the count of joinable pairs.
						numberOfPossibleMoves = getNumberOfPossibleMoves();
						if (numberOfPossibleMoves == 1) {
							application.setText(statusMessage, 
									numberOfPossibleMoves
									+ " " + application.getRString(R.string.movePossible));
						} else {
							application.setText(statusMessage,
									getNumberOfPossibleMoves()
									+ " " + application.getRString(R.string.movesPossible));
						}

					}

				} else {
					application.setText(statusMessage,
							application.getRString(R.string.noValidLine));
					downlightAll();
				}
			}
		} else {
			if (playfield[selectedFieldX][selectedFieldY].isEmpty() == false) {
				currentMove.setFirstTile(selectedFieldX, selectedFieldY,
						playfield[selectedFieldX][selectedFieldY]);
				playfield[selectedFieldX][selectedFieldY].highlight();
				application.setText(statusMessage,
						application.getRString(R.string.findMatchingTile));
			} else {
				application.setText(statusMessage,
						application.getRString(R.string.selectNonEmpty));
			}
		}
		application.repaint();
	}

	/**
	 * Back during play pauses and asks for confirmation; on other screens except the intro it
	 * returns to the intro, and on the intro it stays unhandled. During play, any key while paused
	 * only resumes. Arrow keys return moveCursor's answer, so a step over an edge can stay
	 * unhandled.
	 */
	public boolean actionKeyCode(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GameConstants.gameStatus != GameConstants.INTRO_STATUS) {
				if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
					pause();
					application.showAreYouSure();
				} else
					application.toIntro();
				return true;
			}
		}

		if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
			if (application.isPaused == true) {
				resume();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				return moveCursor(0, 1);
			}

			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				return moveCursor(0, -1);
			}

			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				return moveCursor(-1, 0);
			}

			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return moveCursor(1, 0);
			}

			else if (keyCode == KeyEvent.KEYCODE_ENTER
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				actionClick();
				return true;
			}

			else if (keyCode == KeyEvent.KEYCODE_H) {
				getHint(false, true, true);
				return true;
			}

			else if (keyCode == KeyEvent.KEYCODE_U) {
				undo();
				return true;
			}
			
			else if (keyCode == KeyEvent.KEYCODE_P) {
				pause();
				return true;
			}

		}
		return false;
	}

	/**
	 * Takes focus first if needed, then routes the key; the return value tells Android whether the
	 * key was consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (hasFocus() == false)
				requestFocus();
			return actionKeyCode(keyCode);
		}
		return false;

	}

	/**
	 * Consumes nothing; keys are handled in onKeyDown.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Every field up to the maximum size is allocated once, so any level within MAX_COLUMNS by
	 * MAX_ROWS fits. reset runs last because it uses currentMove, undoList and application.
	 */
	public void init() {
		playfield = new Field[GameConstants.MAX_COLUMNS][GameConstants.MAX_ROWS];
		for (int i = 0; i < GameConstants.MAX_COLUMNS; i++)
			for (int j = 0; j < GameConstants.MAX_ROWS; j++)
				playfield[i][j] = new Field(i, j);
		currentMove = new Move();
		undoList = new List();
		firstPaint = true;
		linePoints = new Coordinates[4];
		numberOfLinePoints = 0;
		reset();
	}

	/**
	 * Scans pairs of equal, non-empty tiles and acts on the first joinable one: lighting stores
	 * its path and highlights both, animation marks both to explode, and drawAfter posts a
	 * repaint. Returns whether such a pair exists.
	 */
	public boolean getHint(boolean animation, boolean lighting, boolean drawAfter) {
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++) {
				if (playfield[i][j].isEmpty() == true)
					continue;
				// The partner scan starts at column i but at row 0, so some pairs are tested from
				// both ends; only a cell paired with itself is skipped.
				for (int k = i; k < GameConstants.COLUMNS; k++)
					for (int l = 0; l < GameConstants.ROWS; l++) {
						if (playfield[k][l].isEmpty() == true
								|| (i == k && j == l))
							continue;
						if (playfield[i][j].getType() == playfield[k][l]
								.getType()) {
							if (inValidLine(i, j, k, l, lighting) == true) {
								if (lighting == true) {
									playfield[i][j].hintHighlight(application.gc);
									playfield[k][l].hintHighlight(application.gc);
									// Sets the shared counter to 10, so draw counts down 10 frames
									// before it reselects the cursor.
									application.gc.currentAnimationFrame = 10;
									if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
										if (inCheatMode == false) {
											application.setText(statusMessage,
													application.getRString(R.string.hintDone)
													+ " - "	+ application.getRString(R.string.highScoreDisabled));
											inCheatMode = true;
										} else {
											application.setText(statusMessage,
												application.getRString(R.string.hintDone));
										}
									}
								}
								if (animation == true) {
									playfield[i][j].markToExplode(application.gc);
									playfield[k][l].markToExplode(application.gc);
								}
								if (drawAfter == true)
									application.postRepaint();
								return true;
							}
						}
					}
			}
		return false;
	}

	/**
	 * Counts joinable pairs. The test k > i, or the same column with a lower row, visits each
	 * unordered pair once, e.g. (0,1)-(0,3) but not (0,3)-(0,1). Paths are checked with store
	 * false, so linePoints stays as it was.
	 */
	public int getNumberOfPossibleMoves() {
		int number = 0;
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++) {
				if (playfield[i][j].isEmpty() == true)
					continue;
				for (int k = i; k < GameConstants.COLUMNS; k++)
					for (int l = 0; l < GameConstants.ROWS; l++) {
						if (k > i || (k == i && l > j)) {
							if (playfield[k][l].isEmpty() == true
									|| (i == k && j == l))
								continue;
							if (playfield[i][j].getType() == playfield[k][l]
									.getType()) {
								if (inValidLine(i, j, k, l, false) == true) {
									number++;
								}
							}
						}
					}
			}
		return number;
	}

	public boolean isInCheatMode() {
		return inCheatMode;
	}

	public boolean scoreIsValid() {
		return scoreIsValid;
	}

	public void invalidateScore() {
		scoreIsValid = false;
	}

	// Plays the board out greedily, then restores the original tiles
	private boolean isSolvable() {
		// Saves only tile types. The loop ends only when getHint finds no pair, so it relies on
		// markToExplode making the pair count as empty. The board counts as solvable when this
		// greedy play-out, always taking the first pair found, empties it. Each field is then
		// reset and given back its type, which clears any other per-field state.
		int[][] savedPlayfield = new int[GameConstants.COLUMNS][GameConstants.ROWS];
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++)
				savedPlayfield[i][j] = playfield[i][j].getType();
		boolean result, resultIsSolvable = false;
		do {
			result = getHint(true, false, false);
		} while (result == true);
		resultIsSolvable = isEmpty();
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++) {
				playfield[i][j].reset();
				playfield[i][j].setType(savedPlayfield[i][j]);
			}
		return resultIsSolvable;
	}

	/**
	 * Starts a fresh game. With solvable set it reshuffles until isSolvable accepts the layout,
	 * which may take several tries; otherwise one shuffle is used. Timing starts only once a
	 * layout is accepted.
	 */
	public void generate(boolean solvable) {
		reset();
		pauseTime = 0;
		int neededRows, neededColumns;
		if (solvable) {
			neededRows = GameConstants.ROWS;
			neededColumns = GameConstants.COLUMNS;
		} else {
			// The unsolvable path always fills a fixed block of level 3's size, 14 by 6, whatever
			// COLUMNS and ROWS are.
			neededColumns = GameConstants.COLUMNS_LEVEL3;
			neededRows = GameConstants.ROWS_LEVEL3;
		}
		boolean generationReady = false;
		while (generationReady != true) {
			int positions[] = new int[neededRows * neededColumns];
			int i, j, k;
			// Four copies of each type from 1 to n/4, e.g. 84 cells hold types 1 to 21; when n is
			// not a multiple of 4 the last slots keep 0.
			for (j = 0; j < ((neededRows * neededColumns) / 4); j++)
				for (k = 0; k < 4; k++)
					positions[j * 4 + k] = j + 1;
			// 10 n swaps of two different random slots; the inner loop needs at least two cells to
			// end.
			for (j = 0; j < (neededRows * neededColumns) * 10; j++) {
				i = Math.abs(random.nextInt() % (neededRows * neededColumns));
				int d = i;
				while (d == i)
					d = Math
							.abs(random.nextInt() % (neededRows * neededColumns));
				int swap = positions[i];
				positions[i] = positions[d];
				positions[d] = swap;
			}
			// Filled column by column, reading position i * neededRows + j.
			for (i = 0; i < neededColumns; i++) {
				for (j = 0; j < neededRows; j++) {
					playfield[i][j].setType(positions[i * neededRows + j]);
					playfield[i][j].markForIntro(application.gc);
				}
			}
			if (solvable) {
				if (isSolvable())
					generationReady = true;
			} else
				generationReady = true;
		}
		startTime = System.currentTimeMillis();
		scoreIsValid = true;
		application.setText(statusMessage,
				application.getRString(R.string.welcomeToShisen));
		firstPaint = true;
	}

	/**
	 * Records when the pause began; a call while already paused is ignored, so the first pause
	 * moment is kept.
	 */
	public void pause() {
		if (application.isPaused == false) {
			application.isPaused = true;
			pauseTime = System.currentTimeMillis();
			if (GameConstants.SHOW_LOG)
				Log.i("SHISEN2", "Pause at time " + String.valueOf(pauseTime));
			application.postRepaint();
		}
	}

	/**
	 * Moves startTime forward by the paused span. Example: start 1000, pause at 5000 and resume at
	 * 8000 give startTime 4000, so at 9000 the elapsed time is 5000.
	 */
	public void resume() {

		if (pauseTime != 0) {
			startTime += System.currentTimeMillis() - pauseTime;
		}
		if (GameConstants.SHOW_LOG)
			Log.i("SHISEN2", "Increase startTime by "
					+ String.valueOf(System.currentTimeMillis() - pauseTime));
		application.isPaused = false;
		firstPaint = true;
		application.postRepaint();
	}

	/**
	 * While paused, the clock stands at the moment the pause began.
	 */
	public long getElapsedTime() {
		if (application.isPaused) {
			return pauseTime - startTime;
		} else
			return System.currentTimeMillis() - startTime;
	}

	public void downlightAll() {
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++)
				playfield[i][j].downlight();
		currentMove.clear();
	}

	public boolean isInAnimation() {
		if (application.gc.currentAnimationFrame > 0)
			return true;
		return false;
	}

	public boolean isEmpty() {
		boolean empty = true;
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++) {
				if (playfield[i][j].isEmpty() == false)
					empty = false;
			}
		return empty;
	}

	public boolean isGameOver() {
		return isEmpty();
	}

	/**
	 * Writes back the tile types of the moves in the undo list and replays their intro animation.
	 */
	public void resetGame() {
		Move tmp;
		while (undoList.getNumberOfElements() > 0) {
			tmp = undoList.getLastMove();
			playfield[tmp.getFirstTile().getX()][tmp.getFirstTile().getY()]
					.setType(tmp.getFirstContent());
			playfield[tmp.getSecondTile().getX()][tmp.getSecondTile().getY()]
					.setType(tmp.getSecondContent());
			playfield[tmp.getFirstTile().getX()][tmp.getFirstTile().getY()]
					.markForIntro(application.gc);
			playfield[tmp.getSecondTile().getX()][tmp.getSecondTile().getY()]
					.markForIntro(application.gc);
		}
		application.repaint();
	}

	/**
	 * Writes back both tile types of the last recorded move and replays their intro animation;
	 * with no recorded move only the status text changes.
	 */
	public void undo() {
		if (undoList.getNumberOfElements() == 0) {
			application.setText(statusMessage,
					application.getRString(R.string.noMoreUndos));
		} else {
			Move tmp;
			tmp = undoList.getLastMove();
			playfield[tmp.getFirstTile().getX()][tmp.getFirstTile().getY()]
					.setType(tmp.getFirstContent());
			playfield[tmp.getSecondTile().getX()][tmp.getSecondTile().getY()]
					.setType(tmp.getSecondContent());
			playfield[tmp.getFirstTile().getX()][tmp.getFirstTile().getY()]
					.markForIntro(application.gc);
			playfield[tmp.getSecondTile().getX()][tmp.getSecondTile().getY()]
					.markForIntro(application.gc);
			application.setText(statusMessage,
					application.getRString(R.string.undoDone));
			application.repaint();
		}
	}

	/**
	 * Clears only the active COLUMNS by ROWS area, then the cursor, timing, pending move, undo
	 * list and flags. Needs application, because it writes the status text.
	 */
	public void reset() {
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++)
				playfield[i][j].reset();
		selectedFieldX = 0;
		selectedFieldY = 0;
		startTime = 0;
		elapsedTime = 0;
		pauseTime = 0;
		currentMove.clear();
		undoList.clearList();
		firstPaint = true;
		inCheatMode = false;
		scoreIsValid = false;
		numberOfLinePoints = 0;
		application.setText(statusMessage,
				application.getRString(R.string.welcomeToShisen));
	}

	/**
	 * An empty fields string is what restoreStateFromPreferences treats as no saved game.
	 */
	public void clearPreferencesState(SharedPreferences.Editor editor) {
		application.setSavedGameAvailable(false);
		editor.putString("fields", "");
		editor.putString("undoList", "");
		editor.putLong("score", 0);
		editor.putInt("selectedFieldX", 0);
		editor.putInt("selectedFieldY", 0);
		editor.putBoolean("cheatmode", false);
	}

	/**
	 * elapsedTime is refreshed only during play; on other screens the stored value, such as the
	 * time frozen when the board was cleared, is saved.
	 */
	public void saveStateToPreferences(SharedPreferences.Editor editor) {
		if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
			elapsedTime = getElapsedTime();
		}
		editor.putInt("level", GameConstants.LEVEL);
		editor.putString("fields", toString());
		application.setSavedGameAvailable(true);
		editor.putString("undoList", undoList.toString());
		editor.putLong("score", getScore());
		editor.putInt("selectedFieldX", selectedFieldX);
		editor.putInt("selectedFieldY", selectedFieldY);
		editor.putBoolean("cheatmode", inCheatMode);
		editor.putBoolean("scoreIsValid", scoreIsValid);
	}

	/**
	 * The level is set before fromString, which checks the length against GameConstants.COLUMNS
	 * and ROWS. On success the stored game is cleared, so a saved game restores once; on a parse
	 * failure the board is reset and false returned. With no stored board it clears the keys and
	 * returns false.
	 */
	public boolean restoreStateFromPreferences(SharedPreferences settings) {
		if (!settings.getString("fields", "").equals("")) {
			GameConstants.setLevel(settings.getInt("level", 1));
			boolean result = fromString(settings.getString("fields", ""));
			setScore(settings.getLong("score", 0));
			selectedFieldX = settings.getInt("selectedFieldX", 0);
			selectedFieldY = settings.getInt("selectedFieldY", 0);
			inCheatMode = settings.getBoolean("cheatmode", false);
			scoreIsValid = settings.getBoolean("scoreIsValid", false);
			undoList.fromString(settings.getString("undoList", ""));
			application.repaint();
			if (result != true) {
				reset();
				return false;
			} else {
				SharedPreferences.Editor editor = settings.edit();
				clearPreferencesState(editor);
				editor.apply();
				return true;
			}
		} else {
			SharedPreferences.Editor editor = settings.edit();
			clearPreferencesState(editor);
			editor.apply();
			return false;
		}
	}

	/**
	 * Same keys as the preferences save, without the level.
	 */
	public Bundle saveState() {
		if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
			elapsedTime = getElapsedTime();
		}
		Bundle bundle = new Bundle();
		bundle.putString("fields", toString());
		bundle.putString("undoList", undoList.toString());
		bundle.putLong("score", getScore());
		bundle.putInt("selectedFieldX", selectedFieldX);
		bundle.putInt("selectedFieldY", selectedFieldY);
		bundle.putBoolean("cheatmode", inCheatMode);
		bundle.putBoolean("scoreIsValid", scoreIsValid);
		return bundle;
	}

	/**
	 * A layout that fails to parse is replaced by a newly generated board without the solvability
	 * check.
	 */
	public void restoreState(Bundle _bundle) {
		reset();
		if (fromString(_bundle.getString("fields")) == true) {
			undoList.fromString(_bundle.getString("undoList"));
			setScore(_bundle.getLong("score"));
			selectedFieldX = _bundle.getInt("selectedFieldX");
			selectedFieldY = _bundle.getInt("selectedFieldY");
			inCheatMode = _bundle.getBoolean("cheatmode", false);
			scoreIsValid = _bundle.getBoolean("scoreIsValid", false);
		} else {
			reset();
			generate(false);
		}
	}

	// Each field is stored as two characters, column by column
	public boolean fromString(String input) {
		// Expects exactly COLUMNS * ROWS * 2 characters, e.g. 168 for 14 by 6. A wrong length, or
		// any field rejecting its two characters, resets the board and returns false.
		boolean result = false;
		if (input.length() == (GameConstants.COLUMNS * GameConstants.ROWS * 2)) {
			result = true;
			int i, j;
			String substr;
			int k = 0;
			for (i = 0; i < GameConstants.COLUMNS; i++)
				for (j = 0; j < GameConstants.ROWS; j++) {
					substr = input.substring(k, k + 2);
					k += 2;
					if (playfield[i][j].fromString(substr) == false)
						result = false;
				}
		} else {
			if (GameConstants.SHOW_LOG)
				Log.i("SHISEN2", "Playfield restore failed. Expected length = "
						+ String.valueOf(GameConstants.COLUMNS * GameConstants.ROWS * 2)
						+ " - found: "
						+ String.valueOf(input.length()));
		}
		firstPaint = true;
		if (result == false)
			reset();
		return result;
	}

	/**
	 * Ends running animations first, so every field writes its settled state; fields are appended
	 * column by column, in the order fromString reads them.
	 */
	public String toString() {
		for (int i = 0; i < GameConstants.COLUMNS; i++) {
			for (int j = 0; j < GameConstants.ROWS; j++)
				playfield[i][j].clearAnimations();
		}
		String result = "";
		for (int i = 0; i < GameConstants.COLUMNS; i++)
			for (int j = 0; j < GameConstants.ROWS; j++)
				result += playfield[i][j].toString();
		return result;
	}

	public long getScore() {
		return elapsedTime;
	}

	/**
	 * Rebuilds startTime so getElapsedTime gives parsedTime again; when paused, pauseTime is set
	 * to now so the stopped clock shows that same value.
	 */
	public void setScore(long parsedTime) {
		elapsedTime = parsedTime;
		startTime = System.currentTimeMillis() - elapsedTime;
		if (application.isPaused) {
			pauseTime = System.currentTimeMillis();
		} else
			pauseTime = 0;
	}
	
	/**
	 * Pads by 5% of the height in landscape or of the width otherwise. With keepAspectRatio it
	 * adds half the spare space on the axis where the board is too small to fill the area.
	 * Example: a 1000 by 500 area and tile totals of 560 by 300 give offsetY (500 - 535) / 2,
	 * clamped to 0, and offsetX (1000 - 933) / 2 = 33.
	 */
	public void setPadding() {
		int landscapePadding = 0;
		if (application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapePadding = Math.round(getHeight() * 0.05f);
		} else {
			landscapePadding = Math.round(getWidth() * 0.05f);
		}
		int width = getWidth() - landscapePadding;
		int height = getHeight() - landscapePadding;
		int tmpX = 0, tmpY = 0;
		if (GameConstants.keepAspectRatio) {
			// Center the board so it keeps the tile pictures' aspect ratio
			float tilesX = GameConstants.COLUMNS * application.gc.tile_pic[0].getIntrinsicWidth();
			float tilesY = GameConstants.ROWS * application.gc.tile_pic[0].getIntrinsicHeight();
			int offsetY = (height - Math.round(tilesY / tilesX * width - 0.5f)) / 2;
			int offsetX = (width - Math.round(tilesX / tilesY * height - 0.5f)) / 2;
			if (offsetY < 0)
				offsetY = 0;
			if (offsetX < 0)
				offsetX = 0;
			tmpX = offsetX;
			tmpY = offsetY;
		}
		setPadding(tmpX + landscapePadding, tmpY  + landscapePadding,
				tmpX + landscapePadding, tmpY + landscapePadding);
	}

	/**
	 * draw paints the board into buffer 1 only when a paint was requested or a full paint is due,
	 * and buffer 1 is then copied onto a cleared buffer 2. Every frame copies buffer 2 to the
	 * screen and overlays the path line, unless a game is paused, which shows only the paused
	 * text. While any field still animates, another repaint is posted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean animationActive = false;
		// A full repaint on the first frame; firstPaint is only cleared during play or the tutorial,
		// so other screens keep repainting fully.
		fullPaint = firstPaint;
		if (firstPaint == true)
			if (GameConstants.gameStatus == GameConstants.GAME_STATUS
					|| GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS)
				firstPaint = false;
		wasResized = false;
		// A size change forces a full paint and drops the old buffers, recycling their bitmaps, so
		// the new ones match the view.
		if (getWidth() != oldWidth || getHeight() != oldHeight) {
			oldWidth = getWidth();
			oldHeight = getHeight();
			fullPaint = true;
			wasResized = true;
		}
		if (wasResized == true) {
			bufferCanvas1 = null;
			if (bufferBitmap1 != null)
				bufferBitmap1.recycle();
			bufferBitmap1 = null;
			bufferCanvas2 = null;
			if (bufferBitmap2 != null)
				bufferBitmap2.recycle();
			bufferBitmap2 = null;
		}
		if (bufferBitmap1 == null) {
			bufferBitmap1 = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			bufferCanvas1 = new Canvas(bufferBitmap1);
			bufferBitmap2 = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			bufferCanvas2 = new Canvas(bufferBitmap2);
		}
		if (application.gc.paintRequestValid || fullPaint) {
			setPadding();
			animationActive = draw(bufferCanvas1, getWidth(), getHeight(),
					getPaddingLeft(), getPaddingTop(), false);
			application.gc.paintRequestValid = false;
			bufferBitmap2.eraseColor(Color.argb(0, 0, 0, 0));
			application.gc.cPaint.setAlpha(255);
			application.gc.drawBitmap(bufferCanvas2, bufferBitmap1, 0, 0,
					application.gc.cPaint);

		}
		if (application.isPaused == false || GameConstants.gameStatus != GameConstants.GAME_STATUS) {
			application.gc.cPaint.setAlpha(255);
			application.gc.drawBitmap(canvas, bufferBitmap2, 0, 0,
					application.gc.cPaint);
			drawLine(canvas, fieldWidth, fieldHeight, fieldXOffset, fieldYOffset, animationActive);
		} else {
			fontMetrics = application.gc.cPausePaint.getFontMetrics();
			application.gc.clear(canvas, getWidth(), getHeight(), 0, 0);
			application.gc.cPausePaint.setTextSize(application.gc.calculateTextSize(
					(fieldWidth * 0.9f), (fieldHeight * 0.9f),
					application.gc.cPausePaint,
					application.getRString(R.string.gamePaused)));
			// ascent is negative, so subtracting ascent plus descent from the height and halving
			// puts the middle of the text at the middle of the view.
			canvas.drawText(application.getRString(R.string.gamePaused),
					(getWidth() - application.gc.cPausePaint
							.measureText(application.getRString(R.string.gamePaused))) / 2,
					(getHeight() - (fontMetrics.ascent + fontMetrics.descent)) / 2,
					application.gc.cPausePaint);
		}
		if (animationActive)
			application.postRepaint();
	}

	/**
	 * Draws red segments between the centers of consecutive path points, (x + 0.5) times the tile
	 * size plus the offset, clamped to the view. Example: tileWidth 40, offset 10 and point x = -1
	 * give -10, clamped to 0, so outer-ring segments run along the edge. Callers pass the width
	 * minus twice the offset, so fw + 2 * fxo is the full width again.
	 */
	public void drawLine(Canvas canvas, int fw, int fh, int fxo, int fyo) {
		application.gc.cPaint.setColor(Color.RED);
		application.gc.cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		application.gc.cPaint.setStrokeWidth(application.gc.lineWidth);
		for (int i = 0; i < numberOfLinePoints - 1; i++) {
			int X, Y, dX, dY;
			X = Math.round((linePoints[i].getX() + 0.5f) * tileWidth
					+ fxo);
			if (X < 0) {
				X = 0;
			} else if (X > (fw + (fxo * 2))) {
				X = fw + (fxo * 2);
			}
			Y = Math.round((linePoints[i].getY() + 0.5f) * tileHeight
					+ fyo);
			if (Y < 0) {
				Y = 0;
			} else if (Y > (fh + (fyo * 2))) {
				Y = fh + (fyo * 2);
			}
			dX = Math.round((linePoints[i + 1].getX() + 0.5f) * tileWidth
					+ fxo);
			if (dX < 0) {
				dX = 0;
			} else if (dX > (fw + (fxo * 2))) {
				dX = fw + (fxo * 2);
			}
			dY = Math.round((linePoints[i + 1].getY() + 0.5f) * tileHeight
					+ fyo);
			if (dY < 0) {
				dY = 0;
			} else if (dY > (fh + (fyo * 2))) {
				dY = fh + (fyo * 2);
			}
			canvas.drawLine(X, Y, dX, dY, application.gc.cPaint);
		}
	}

	/**
	 * While fields animate, the path stays visible and another repaint is posted; afterwards the
	 * path is dropped.
	 */
	public void drawLine(Canvas canvas, int fw, int fh, int fxo, int fyo,
			boolean isInAnimation) {
		if (isInAnimation) {
			if (numberOfLinePoints > 0)
				drawLine(canvas, fw - (fxo * 2), fh - (fyo * 2), fxo, fyo);
			application.postRepaint();
		} else {
			numberOfLinePoints = 0;
		}
	}

	/**
	 * Integer tile sizes come from the inner area, and leftover pixels are split evenly. Example:
	 * fw 1000, fxo 33 and 14 columns give tileWidth 66, 10 spare pixels and fieldXOffset 38.
	 * Returns true when any field's draw returns true, which onDraw treats as an animation still
	 * running.
	 */
	public boolean draw(Canvas parentCanvas, int fw, int fh, int fxo, int fyo,
			boolean singleUpdateMode) {
		if ((fieldWidth != fw) || (fieldHeight != fh)) {
			fullPaint = true;
		}
		if (fullPaint == true) {
			application.gc.clear(parentCanvas, fw, fh, 0, 0);
		}
		// The lighting frame swings between 0 and lightingFrames, one step per draw.
		application.gc.currentLightingFrame += application.gc.lightingDirection;
		if (application.gc.currentLightingFrame >= application.gc.lightingFrames)
			application.gc.lightingDirection = -1;
		if (application.gc.currentLightingFrame <= 0)
			application.gc.lightingDirection = 1;
		boolean result = false;
		tileWidth = (fw - 2 * fxo) / GameConstants.COLUMNS;
		tileHeight = (fh - 2 * fyo) / GameConstants.ROWS;
		fieldWidth = fw;
		fieldHeight = fh;
		fieldXOffset = fxo + ((fw - 2 * fxo) - (GameConstants.COLUMNS * tileWidth)) / 2;
		fieldYOffset = fyo + ((fh - 2 * fyo) - (GameConstants.ROWS * tileHeight)) / 2;
		for (int i = 0; i < GameConstants.COLUMNS; i++) {
			// Each column is drawn from its bottom row to its top row, so upper rows paint last.
			for (int j = GameConstants.ROWS - 1; j >= 0; j--) {
				if (playfield[i][j].draw(parentCanvas, tileWidth,
						tileHeight, fieldXOffset, fieldYOffset,
						singleUpdateMode, fullPaint, application.gc)
						|| result == true) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		// Counts the shared counter down once per draw. At 0 the cursor is reselected, and an
		// empty board during play freezes the score and moves on to the after-game screen.
		if (application.gc.currentAnimationFrame > 0) {
			application.gc.currentAnimationFrame--;
			if (application.gc.currentAnimationFrame == 0) {
				moveCursor(0, 0);
				if (isGameOver() == true
						&& GameConstants.gameStatus == GameConstants.GAME_STATUS) {
					elapsedTime = getElapsedTime();
					application.toAfterGame();
				}
			}
		}
		return result;
	}
}
