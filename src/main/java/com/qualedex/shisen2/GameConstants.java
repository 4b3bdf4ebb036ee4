/*
 * Holds app-wide constants and shared mutable static state: game status codes, layout and menu
 * settings, permission request codes, high-score settings, and the current level with its board
 * size. setLevel keeps LEVEL, COLUMNS and ROWS consistent with each other, and timeToString
 * formats a millisecond duration as hours, minutes and seconds. Because the non-final fields are
 * static, every reader sees the same values; Field.draw, for instance, compares gameStatus against
 * the status codes here.
 */
package com.qualedex.shisen2;

public class GameConstants
   {
   ////////////////////////////////////////////////////////////////////////////////////
   // General Game Information
   ////////////////////////////////////////////////////////////////////////////////////
   public static final  String LOG_NAME                  = "SHISEN2";
   public static        boolean SHOW_LOG                 = true;
   public static final  boolean DEMO                     = false;

                        
   ////////////////////////////////////////////////////////////////////////////////////
   // Game Mechanic Parameters
   ////////////////////////////////////////////////////////////////////////////////////
   public static final  String HIGHSCORE_FILE            = "qualedex_shisen2_highscores2.txt";
   public static final  int NUMBER_OF_HIGHSCORES         = 10;
   public static final  int SHOW_RATING_AFTER            = 10;
   public static final  int MAX_HIGHSCORE_NAME_LENGTH    = 30;


   ////////////////////////////////////////////////////////////////////////////////////
   // Special News Management
   ////////////////////////////////////////////////////////////////////////////////////
   public static final  int CURRENT_NEWS                 = 8;


   ////////////////////////////////////////////////////////////////////////////////////
   // Permission management
   ////////////////////////////////////////////////////////////////////////////////////
   public static final  int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
   /**
    * The request codes are distinct, so the permission result callback can tell which request it
    * is answering.
    */
   public static final  int MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES = 2;


   ////////////////////////////////////////////////////////////////////////////////////
   // Layout Management
   ////////////////////////////////////////////////////////////////////////////////////
   public static final  int MENU_LEFT                    = 1;
   /**
    * MENU_ORIENTATION starts as MENU_TOP and should hold one of these two values.
    */
   public static final  int MENU_TOP                     = 0;

   public static        int MENU_ORIENTATION             = MENU_TOP;

   public static        int GAME_LAYOUT                  = 1;
   public static        int INTERSTITIAL_LAYOUT          = 4;
   public static        int INTRO_LAYOUT                 = 2;


   ////////////////////////////////////////////////////////////////////////////////////
   // Game State Management
   ////////////////////////////////////////////////////////////////////////////////////
   public static final int GAME_STATUS                   = 3;
   public static final int AFTER_GAME_STATUS             = 4;
   public static final int AFTER_GAME_STATUS2            = 5;
   public static final int INTRO_STATUS                  = 2;
   public static final int TUTORIAL_STATUS               = 12;
   public static final int INTERSTITIAL_STATUS           = 10;

   
   ////////////////////////////////////////////////////////////////////////////////////
   // Level Adjustment
   ////////////////////////////////////////////////////////////////////////////////////
   public static final  int COLUMNS_LEVEL1               = 8;
   public static final  int ROWS_LEVEL1                  = 6;


   public static final  int COLUMNS_LEVEL2               = 10;
   public static final  int ROWS_LEVEL2                  = 8;


   public static final  int COLUMNS_LEVEL3               = 14;
   public static final  int ROWS_LEVEL3                  = 6;


   public static final  int COLUMNS_LEVEL4               = 14;
   public static final  int ROWS_LEVEL4                  = 8;


   public static final  int COLUMNS_LEVEL5               = 18;
   public static final  int ROWS_LEVEL5                  = 8;


   public static final  int COLUMNS_LEVEL6               = 20;
   public static final  int ROWS_LEVEL6                  = 8;


   /**
    * Must equal the highest case in setLevel, since that method rejects any level above it.
    */
   public static final  int MAX_LEVEL                    = 6;


   ////////////////////////////////////////////////////////////////////////////////////
   // Tutorial Information
   ////////////////////////////////////////////////////////////////////////////////////
   public static        int tutorialMoves                = 0;


   ////////////////////////////////////////////////////////////////////////////////////
   // Game State Management
   ////////////////////////////////////////////////////////////////////////////////////
   public static        int gameStatus;

   public static        int desiredGameStatus;
   
   /**
    * The starting level must match the starting COLUMNS and ROWS, so these three change together.
    */
   public static        int LEVEL                        = 3;
   public static        int COLUMNS                      = COLUMNS_LEVEL3;
   public static        int ROWS                         = ROWS_LEVEL3;
   /**
    * These equal the level 6 board, the widest and tallest of all the levels.
    */
   public static        int MAX_COLUMNS                  = 20;
   public static        int MAX_ROWS                     = 8;

   
   public static        boolean keepAspectRatio          = true;

   
   ////////////////////////////////////////////////////////////////////////////////////
   // Support functions
   ////////////////////////////////////////////////////////////////////////////////////
   private static String padTwoDigits(long n) 
      {
      // 7 becomes "07", while 12 stays "12".
      return((n < 10) ? ("0" + n) : String.valueOf(n));
      }

   
   // return time in Hours:Minutes:Seconds
   public static String timeToString(long time)
      {
      long secondsTotal;
      long seconds;
      long minutes;
      long hours;

      // For example, 3725000 ms gives 3725 s, so hours = 1, minutes = 62 % 60 = 2 and seconds = 5,
      // which yields "01:02:05".
      secondsTotal  = time / 1000;

      // Hours do not wrap at 24 and can run past two digits, as in "100:00:00".
      hours         = secondsTotal / 3600;
      minutes       = (secondsTotal / 60) % 60;
      seconds       = secondsTotal % 60;

      return(padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds));
      }


   public static void setLevel(int newLevel)
      {
      // A level outside 1 to MAX_LEVEL is ignored, leaving LEVEL, COLUMNS and ROWS unchanged.
      if((newLevel >= 1) && (newLevel <= MAX_LEVEL))
         {
         LEVEL = newLevel;

         switch(newLevel)
            {
            case 1:
               GameConstants.COLUMNS = COLUMNS_LEVEL1;
               GameConstants.ROWS    = ROWS_LEVEL1;

               break;
            case 2:
               GameConstants.COLUMNS = COLUMNS_LEVEL2;
               GameConstants.ROWS    = ROWS_LEVEL2;

               break;
            case 3:
               GameConstants.COLUMNS = COLUMNS_LEVEL3;
               GameConstants.ROWS    = ROWS_LEVEL3;

               break;
            case 4:
               GameConstants.COLUMNS = COLUMNS_LEVEL4;
               GameConstants.ROWS    = ROWS_LEVEL4;

               break;
            case 5:
               GameConstants.COLUMNS = COLUMNS_LEVEL5;
               GameConstants.ROWS    = ROWS_LEVEL5;

               break;
            case 6:
               GameConstants.COLUMNS = COLUMNS_LEVEL6;
               GameConstants.ROWS    = ROWS_LEVEL6;

               break;
            }
         }
      }
   }
