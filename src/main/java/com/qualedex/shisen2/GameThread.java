/*
 * Runs a background loop that wakes about every 100 ms and, depending on GameConstants.gameStatus,
 * updates on-screen text, auto-plays the tutorial, or rotates intro highscore pages. The pass
 * counter secondsRun times these steps, and currentText remembers what was last written so text is
 * only rewritten when it changes. To leave tutorial or after-game, the loop does not switch status
 * itself: it sets GameConstants.desiredGameStatus and posts the shared ChangeStatus runnable
 * through app.outerLayout, which then calls the app's transition. The loop runs until dropDead is
 * set, and playfield must be assigned before the tutorial, after-game or game status is reached.
 */
package com.qualedex.shisen2;

import com.prilelix.framework.Storage;

public class GameThread extends Thread {

	/**
	 * Read by the loop in tutorial, after-game and game status; it is not set in this class.
	 */
	public Playfield playfield;
	/**
	 * Volatile so a stop request written by another thread is seen by the loop, which checks it
	 * once per pass; a tutorial pass can sleep about 2.1 s before the check comes round.
	 */
	public volatile boolean dropDead = false;
	public Shisen2 app;	
	/**
	 * Index 0 to 5 of the intro highscore page last refreshed; it starts at 0, so the first intro
	 * window does not refresh page 1 unless another value was stored first.
	 */
	public int lastHighscoreDialogDisplayed;
	/**
	 * Created on first run and reused for every post, so all posts share one instance.
	 */
	private ChangeStatus changeStatus;
	/**
	 * Counts loop passes, not seconds: each pass sleeps 100 ms, so the 30-pass windows below last
	 * about 3 s plus work time.
	 */
	private int secondsRun = 0;
	/**
	 * Code of the text last written: -1 none, 100 to 102 after-game messages, 200 hint, 201
	 * paused, 1000 plus whole seconds for the game timer.
	 */
	private int currentText;
	private boolean checkUpdate;
	public Storage storage;
	private String appName;
	
	GameThread(Shisen2 app, Storage storage, String appName, boolean checkUpdate) {
		super();
		this.storage = storage;
		this.appName = appName;
		this.app = app;
		this.checkUpdate = checkUpdate;
		currentText = -1;
	}
	
	/**
	 * Restarts the timing windows and forces the next text to be written;
	 * lastHighscoreDialogDisplayed is left as it is.
	 */
	public void reset() {
		secondsRun = 0;
		currentText = -1;
	}

	
	public void run() {  

		// The version request runs on this thread before the loop, and the flag is cleared first,
		// so it happens at most once per instance.
		if (checkUpdate) {
			checkUpdate = false;
			storage.getVersion(appName);
		}
		if (changeStatus == null)
			changeStatus = new ChangeStatus();
		currentText = -1;
		while (!dropDead) {			
			// The request flag is cleared before fetching, so one request leads to one fetch.
			if (app.reloadAdUrls) {
				app.reloadAdUrls = false;
				storage.getAdUrls(appName);
			}
			app.adjustMenuTextSize();
			try {
	    		sleep(100);
	    	} catch (InterruptedException e) {
	    	}
			secondsRun++;
			// tutorial: play hints automatically
			if (GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS) {				
				if (GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS) {
					// Each tutorial pass makes two hint calls, first with false then with true as
					// the first argument, and sleeps 1 s after each unless the board is empty;
					// status is read again before each step so a change during a sleep stops the
					// sequence.
					playfield.getHint(false, true, true);
					if (playfield.isEmpty()) {
						// When the tutorial board is cleared, the thread asks for a return to
						// the intro through ChangeStatus instead of switching status directly from
						// this thread.
						GameConstants.desiredGameStatus = GameConstants.INTRO_STATUS;
						app.outerLayout.post(changeStatus);
					}
					else {
						try {
				    		sleep(1000);
				    	} catch (InterruptedException e) {
				    	}
					}
				}
				if (GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS) {
					playfield.getHint(true, true, true);
					if (playfield.isEmpty()) {
						GameConstants.desiredGameStatus = GameConstants.INTRO_STATUS;
						app.outerLayout.post(changeStatus);
					}
					else {
						try {
				    		sleep(1000);
				    	} catch (InterruptedException e) {
				    	}
					}
				}
				if (GameConstants.gameStatus == GameConstants.TUTORIAL_STATUS) {
					// The counter goes up once per completed tutorial pass and selects text k
					// after the k-th pass; at 19 it returns to 0, so the 20th pass shows text 1
					// again.
					GameConstants.tutorialMoves++;
					if (GameConstants.tutorialMoves == 1)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText1));
					else if (GameConstants.tutorialMoves == 2)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText2));
					else if (GameConstants.tutorialMoves == 3)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText3));
					else if (GameConstants.tutorialMoves == 4)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText4));
					else if (GameConstants.tutorialMoves == 5)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText5));
					else if (GameConstants.tutorialMoves == 6)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText6));
					else if (GameConstants.tutorialMoves == 7)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText7));
					else if (GameConstants.tutorialMoves == 8)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText8));
					else if (GameConstants.tutorialMoves == 9)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText9));
					else if (GameConstants.tutorialMoves == 10)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText10));
					else if (GameConstants.tutorialMoves == 11)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText11));
					else if (GameConstants.tutorialMoves == 12)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText12));
					else if (GameConstants.tutorialMoves == 13)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText13));
					else if (GameConstants.tutorialMoves == 14)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText14));
					else if (GameConstants.tutorialMoves == 15)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText15));
					else if (GameConstants.tutorialMoves == 16)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText16));
					else if (GameConstants.tutorialMoves == 17)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText17));
					else if (GameConstants.tutorialMoves == 18)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText18));
					else if (GameConstants.tutorialMoves == 19)
						app.setText(app.infoTextView, app.getRString(R.string.tutorialText19));
					if (GameConstants.tutorialMoves >= 19)
						GameConstants.tutorialMoves = 0;
				}				

			}
			else if (GameConstants.gameStatus == GameConstants.INTRO_STATUS) {
				// The intro cycles through six highscore pages, one every 30 ticks.
				// lastHighscoreDialogDisplayed makes sure each page is refreshed only once per
				// window. After 180 ticks secondsRun restarts the cycle.
				if (secondsRun < 30) {
					// Example: at secondsRun 45 the second branch runs, refreshes page 2 and
					// stores 1, so passes 46 to 59 skip the refresh.
					if (lastHighscoreDialogDisplayed != 0) {
						app.highscoreLayout.refreshTexts(1);
						lastHighscoreDialogDisplayed = 0;
						app.setText(app.introTextView, app.getRString(R.string.welcomeToShisen));
					}
				}
				else if (secondsRun < 60) {
					if (lastHighscoreDialogDisplayed != 1) {
						app.highscoreLayout.refreshTexts(2);
						lastHighscoreDialogDisplayed = 1;
						app.setText(app.introTextView, app.getRString(R.string.selectNewGame));
					}
				}
				else if (secondsRun < 90) {
					if (lastHighscoreDialogDisplayed != 2) {
						app.highscoreLayout.refreshTexts(3);
						lastHighscoreDialogDisplayed = 2;
						app.setText(app.introTextView, app.getRString(R.string.welcomeToShisen));
					}
				}
				else if (secondsRun < 120) {
					if (lastHighscoreDialogDisplayed != 3) {
						app.highscoreLayout.refreshTexts(4);
						lastHighscoreDialogDisplayed = 3;
						app.setText(app.introTextView, app.getRString(R.string.selectNewGame));
					}
				}
				else if (secondsRun < 150) {
					if (lastHighscoreDialogDisplayed != 4) {
						app.highscoreLayout.refreshTexts(5);					
						lastHighscoreDialogDisplayed = 4;
						app.setText(app.introTextView, app.getRString(R.string.selectNewGame));
					}
				}
				else if (secondsRun < 180) {
					if (lastHighscoreDialogDisplayed != 5) {
						app.highscoreLayout.refreshTexts(6);					
						lastHighscoreDialogDisplayed = 5;
						app.setText(app.introTextView, app.getRString(R.string.selectNewGame));
					}
				}
				else {
					// The next pass increments this to 1, so the cycle starts again in the first
					// window.
					secondsRun = 0;
				}
			}
			else if (GameConstants.gameStatus == GameConstants.AFTER_GAME_STATUS) {
				// The windows count from the last reset(); if secondsRun is already 90 or more
				// when this status starts, the three messages are skipped.
				if (secondsRun < 30) {
					if (currentText != 100) {
						app.setText(app.introTextView, app.getRString(R.string.yourFinalTime) + ": "
							+ GameConstants.timeToString(playfield.getScore()));
						currentText = 100;
					}
				}				
				else if (secondsRun < 60) {
					if (currentText != 101) {
						app.setText(app.introTextView, app.getRString(R.string.moreGames));
						currentText = 101;
					}
				}				
				else if (secondsRun < 90) {
					if (currentText != 102) {
						app.setText(app.introTextView, app.getRString(R.string.selectNewGame));
						currentText = 102;
					}
				}				
				else { 
					// From pass 90 on, ChangeStatus is posted on every pass while the name is
					// entered and the status is still after-game.
					if (app.nameEntered) {
						GameConstants.desiredGameStatus = GameConstants.INTRO_STATUS;
						app.outerLayout.post(changeStatus);
					}
				}
			}
			else if (GameConstants.gameStatus == GameConstants.GAME_STATUS) {
				// Cheat mode has priority over pause, and pause over the running timer.
				if (playfield.isInCheatMode()) {
					if (currentText != 200) {
						app.setText(app.scoreTextView, app.getRString(R.string.hint));
						currentText = 200;
					}
				}
				else if (app.isPaused) {
					if (currentText != 201) {
						app.setText(app.scoreTextView, app.getRString(R.string.paused));
						currentText = 201;
					}
				}
				else {
					// Example: 65,400 ms elapsed divides to 65, giving code 1065, so the timer
					// text is rewritten once per second; the 1000 offset keeps it apart from codes
					// 200 and 201.
					if (currentText != 1000 + Math.round(playfield.getElapsedTime() / 1000l)) {
						app.setText(app.scoreTextView, GameConstants.timeToString(playfield.getElapsedTime()));
						currentText = 1000 + Math.round(playfield.getElapsedTime() / 1000l);
					}
				}
			}
		}
	} 
	
	/**
	 * Applies a requested status change when run from the post queue, calling the transition only
	 * if the desired status differs from the current one.
	 */
	class ChangeStatus implements Runnable {
		
		public ChangeStatus() {

		}

		public void run() {
        	if (GameConstants.desiredGameStatus != GameConstants.gameStatus) {
        		if (GameConstants.desiredGameStatus == GameConstants.AFTER_GAME_STATUS) {
        			app.toAfterGame();
        		}
        		else if (GameConstants.desiredGameStatus == GameConstants.INTRO_STATUS) {
        			app.toIntro();
        		}
    			// Setting desired back to the current status makes further posts without a new
    			// request do nothing.
    			GameConstants.desiredGameStatus = GameConstants.gameStatus;
        	}
       }
	           	
    }

}
