/*
 * Holds the ad, publisher, target and download URLs, the newest known app version and the ad split
 * count. It loads them from stored preferences, using defaults that depend on whether play
 * services and a browser are available, and refreshes them from a remote script. Each of
 * getVersion, getAdUrls and transmitSolution fills key/value arrays and starts a StorageThread,
 * which calls connect on a background thread. connect encodes the pairs into a query string, reads
 * the reply line by line and writes any marked values straight into this object's fields. The
 * thread then either asks the app to load the internal ad or, when the reported version is above
 * the installed version code, posts the update dialog to the UI.
 */
package com.prilelix.framework;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.qualedex.shisen2.Shisen2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class Storage
   {
   ///////////////////
   // VARIABLE SECTION
   ///////////////////

   public boolean playServicesAvailable;

   /**
    * Together with playServicesAvailable, this picks which default constant each getDefault method
    * returns, and it is sent with the version request.
    */
   public boolean browserAvailable;

   public String publisher;

   public String adUrl;

   public String targetUrl;

   public String downloadUrl;

   /**
    * Stays -1 until a stored preference or a server reply supplies a value; an installed version
    * code of 0 or more is never below -1, so no update dialog is shown.
    */
   public int version = -1;

   private Shisen2 app;

   /**
    * Read from the system property gamestudio.homeUrl, with the literal as fallback; connect uses
    * it as the base of every request, and it is the publisher default without play services.
    */
   private static  final  String HOME_URL = System.getProperty("gamestudio.homeUrl", "https://www.game-studio.example");

   private static  final  String DEFAULT_PUBLISHER = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";


   private static  final  String DEFAULT_PUBLISHER_TV = "https://play.google.com/store/apps/details?id=com.prilelix.bimaru";


   private static  final  String DEFAULT_NO_PLAY_AD_URL = "https://www.game-studio.example/gameofthedayad/";

   private static  final  String DEFAULT_AD_URL = "https://www.game-studio.example/generalad/";

   private static  final  String DEFAULT_DOWNLOAD_URL = "https://www.game-studio.example/gameofthedayad/game.apk";

   private static  final  String DEFAULT_TARGET_URL ="https://play.google.com/store/apps/dev?id=DEVELOPER_ID";


   private static  final  String DEFAULT_TARGET_URL_TV = "https://play.google.com/store/apps/details?id=com.prilelix.bimaru";



   /**
    * Upper bound for the random sequence sent by getAdUrls, so each draw falls in the range from 0
    * up to adSplit - 1; with 0 the sequence is always sent as "0.0".
    */
   public int adSplit = 0;

   /**
    * Each request pair of arrays is sized to maxVariables, but only the first count entries are
    * filled and encoded.
    */
   private String [] versionKeys;
   private String [] versionValues;

   private String [] adKeys;
   private String [] adValues;

   private String [] solutionKeys;
   private String [] solutionValues;

   private int versionCount;
   private int adCount;
   private int solutionCount;

   private int maxVariables = 30;

   ///////////////////
   // METHOD SECTION
   ///////////////////
   public  String getDefaultPublisher()
      {
      // Three outcomes: play services with a browser gives DEFAULT_PUBLISHER, play services
      // without a browser gives DEFAULT_PUBLISHER_TV, and no play services gives HOME_URL.
      String pUrl = "";

      if(playServicesAvailable == true)
         {
         if(browserAvailable == true)
            {
            pUrl = DEFAULT_PUBLISHER;
            }
         else
            {
            pUrl = DEFAULT_PUBLISHER_TV;
            }
         }
      else
         {
         pUrl = HOME_URL;
         }

      return (pUrl);
      }


   public  String getDefaultTargetURL()
      {
      // Without play services the target falls back to the direct download link instead of a store
      // page.
      String pUrl = "";

      if(playServicesAvailable == true)
         {
         if(browserAvailable == true)
            {
            pUrl = DEFAULT_TARGET_URL;
            }
         else
            {
            pUrl = DEFAULT_TARGET_URL_TV;
            }
         }
      else
         {
         pUrl = DEFAULT_DOWNLOAD_URL;
         }

      return(pUrl);
      }


   public  String getDefaultAdURL()
      {
      String pUrl = "";

      if(playServicesAvailable == true)
         {
         pUrl = DEFAULT_AD_URL;
         }
      else
         {
         pUrl = DEFAULT_NO_PLAY_AD_URL;
         }

      return(pUrl);
      }


   public void restoreState(Bundle savedInstanceState)
      {
      // A null bundle sets both flags to false, overwriting whatever the constructor received.
      if(savedInstanceState != null)
         {
         this.playServicesAvailable = savedInstanceState.getBoolean("playServicesAvailable", false);

         this.browserAvailable = savedInstanceState.getBoolean("browserAvailable", false);
         }
      else
         {
         this.playServicesAvailable = false;
         this.browserAvailable      = false;
         }
      }


   public Bundle saveState()
      {
      // Uses the same keys that restoreState reads, so the two must change together.
      Bundle savedInstanceState = new Bundle();

      savedInstanceState.putBoolean("playServicesAvailable", this.playServicesAvailable);

      savedInstanceState.putBoolean("browserAvailable", this.browserAvailable);

      return (savedInstanceState);
      }


   public void retrievePreferences(SharedPreferences preferences)
      {
      // The string defaults are computed from the current flags at the moment of the call, so the
      // flags must be set first; downloadUrl always defaults to the same constant.
      this.version = 	preferences.getInt("VERSION", -1);
      this.adSplit = 	preferences.getInt("ADSPLIT", 0);

      this.publisher = 	preferences.getString("PUBLISHER", getDefaultPublisher());

      this.adUrl = 	preferences.getString("adUrl", getDefaultAdURL());
      this.targetUrl = 	preferences.getString("targetUrl", getDefaultTargetURL());
      this.downloadUrl =  preferences.getString("downloadUrl", DEFAULT_DOWNLOAD_URL);

      }


   public void storePreferences(SharedPreferences.Editor editor)
      {
      // The keys must match retrievePreferences; this method never applies or commits the editor,
      // so the caller has to.
      editor.putInt("VERSION", version);
      editor.putInt("ADSPLIT", adSplit);

      editor.putString("PUBLISHER", publisher);

      editor.putString("adUrl", adUrl);
      editor.putString("targetUrl", targetUrl);
      editor.putString("downloadUrl", downloadUrl);

      }






   public Storage(Shisen2 app, 
                  boolean playServicesAvailable,
                  boolean browserAvailable)
      {
      super();

      this.app = app;

      this.playServicesAvailable = playServicesAvailable;

      this.browserAvailable      = browserAvailable;

      // Counts stay 0 until the first request of each kind fills its arrays.
      this.versionCount  = 0;

      this.adCount       = 0;

      this.solutionCount = 0;
      }


   public void getVersion(String identifier)
      {
      int counter;

      Log.i("GAMESTUDIO", "Checking for version updates");

      // Must equal the number of pairs filled below; connect encodes only this many, so a pair
      // added without raising it is never sent.
      this.versionCount = 4;

      counter = 0;

      this.versionKeys   = new String[this.maxVariables];
      this.versionValues = new String[this.maxVariables];

      versionKeys[counter]     = "f_request";
      versionValues[counter++] = "get_version";

      versionKeys[counter]     = "f_game";
      versionValues[counter++] = identifier;

      versionKeys[counter]     = "f_browseravailable";
      versionValues[counter++] = String.valueOf(this.browserAvailable);

      versionKeys[counter]     = "f_playservicesavailable";
      versionValues[counter++] = String.valueOf(this.playServicesAvailable);

      // Each call allocates fresh arrays, so a thread started earlier keeps its own request even
      // if this method runs again before it finishes.
      StorageThread thread = new StorageThread(this.versionKeys, this.versionValues, this.versionCount);

      thread.setPriority(Thread.NORM_PRIORITY);

      // Must be set before start, because run reads the flags to choose what follows the request.
      thread.getVersion = true;

      thread.start();
      }


   public void getAdUrls(String identifier)
      {
      int counter;

      Log.i("GAMESTUDIO", "Get the internal ad url");

      this.adCount = 3;

      counter = 0;

      this.adKeys   = new String[this.maxVariables];
      this.adValues = new String[this.maxVariables];

      adKeys[counter]     = "f_request";
      adValues[counter++] = "get_internal_ad";

      adKeys[counter]     = "f_game";
      adValues[counter++] = identifier;

      adKeys[counter]     = "f_sequence";
      // For example, with adSplit 4 and a random value of 0.73, 0.73 × 4 = 2.92, which floors to
      // 2.0, and String.valueOf sends "2.0".
      adValues[counter++] = String.valueOf(Math.floor((Math.random()*(Math.floor(this.adSplit)))));

      StorageThread thread = new StorageThread(this.adKeys, this.adValues, this.adCount);

      thread.setPriority(Thread.NORM_PRIORITY);

      thread.getAdURLs = true;

      thread.start();
      }


   public void transmitSolution(String gameName, String levelName, String playfield, String score)
      {
      int counter;

      Log.i("GAMESTUDIO", "Storing solved level");

      this.solutionCount = 5;

      counter = 0;

      this.solutionKeys   = new String[this.maxVariables];
      this.solutionValues = new String[this.maxVariables];

      solutionKeys[counter]     = "f_request";
      solutionValues[counter++] = "store_level";

      solutionKeys[counter]     = "f_game";
      solutionValues[counter++] = gameName;

      solutionKeys[counter]     = "f_level";
      solutionValues[counter++] = levelName;

      solutionKeys[counter]     = "f_playfield";
      solutionValues[counter++] = playfield;

      solutionKeys[counter]     = "f_score";
      solutionValues[counter++] = score;

      StorageThread thread = new StorageThread(this.solutionKeys, this.solutionValues, this.solutionCount);

      thread.setPriority(Thread.NORM_PRIORITY);

      // For a stored level, run only makes the request; no callback follows, although connect
      // still copies any marked values from the reply into the fields.
      thread.storeLevel = true;

      thread.start();
      }


   private String buildString(String [] keys, String [] values, int counter)
      {
      String paramString;

      paramString = "";

      try 
         {
         // With the pairs f_request=get_version and f_game=x, the loop yields
         // "f_request=get_version&f_game=x"; "&" is placed only between pairs.
         for(int i = 0; i < counter; i++)
            {
            if(i != 0)
               {
               paramString += "&";
               }

            paramString += URLEncoder.encode(keys[i], "UTF-8") + "=" + URLEncoder.encode(values[i], "UTF-8");
            }
         }
      catch(Exception e)
         {
         // When encoding throws, for example on a null value, the pairs encoded so far are
         // returned and the request goes out with only those.
         Log.i("GAMESTUDIO", "***********************");
         Log.i("GAMESTUDIO", "* URL ENCODING FAILED *");
         Log.i("GAMESTUDIO", "***********************");

         e.printStackTrace();
         }

      return(paramString);
      }


   private String connect(String [] keys, String [] values, int counter)
      {
      URL url;
      HttpsURLConnection urlConnection;

      String returnString;

      BufferedReader reader;

      String line;

      int start;
      int end;

      // Stays "failure" unless some reply line contains "success"; a later line can never change
      // it back.
      returnString = "failure";

      try
         {
         url = new URL(HOME_URL + "/load_save6.php?" + buildString(keys, values, counter)); 

         urlConnection = (HttpsURLConnection)url.openConnection();

         urlConnection.setDoInput(true);
         urlConnection.setDoOutput(true);
         urlConnection.setUseCaches(false);

         urlConnection.setRequestProperty("Content-Type", "application/w-www-form-urlencoded");

         // Getting the input stream sends the request; an error status or network failure throws,
         // which skips all parsing and leaves every field unchanged.
         reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

         while((line = reader.readLine()) != null) 
            {
            Log.i("GAMESTUDIO", "String returns: " + line);

            if(line.contains("success")) 
               {
               returnString = "success";
               }

            // Each value sits between its marker and ENDOF plus that marker; for
            // "VERSION57ENDOFVERSION", start is 0 and end is 9, and skipping the 7 marker letters
            // gives substring(7, 9) = "57".
            start = line.indexOf("ADSPLIT");
            end   = line.indexOf("ENDOFADSPLIT");

            if((start != -1) && (end != -1))
               {
               // A non-numeric value makes Integer.valueOf throw, which leaves the loop, so
               // markers on later lines are not read.
               this.adSplit = Integer.valueOf(line.substring(start+7, end));
               }

            start = line.indexOf("VERSION");
            end   = line.indexOf("ENDOFVERSION");

            if((start != -1) && (end != -1))
               {
               this.version = Integer.valueOf(line.substring(start+7, end));
               }

            // The offset 9 is the length of PUBLISHER; the ADURL, TARGETURL and DOWNLOADURL blocks
            // below skip 5, 9 and 11 letters in the same way.
            start = line.indexOf("PUBLISHER");
            end   = line.indexOf("ENDOFPUBLISHER");

            if((start != -1) && (end != -1))
               {
               // URL values arrive percent-encoded and are decoded as UTF-8 before being stored.
               this.publisher = URLDecoder.decode(line.substring(start+9, end), "UTF-8");
               }

            start = line.indexOf("ADURL");
            end   = line.indexOf("ENDOFADURL");

            if((start != -1) && (end != -1))
               {
               this.adUrl = URLDecoder.decode(line.substring(start+5, end), "UTF-8");
               }

            start = line.indexOf("TARGETURL");
            end   = line.indexOf("ENDOFTARGETURL");

            if((start != -1) && (end != -1))
               {
               this.targetUrl = URLDecoder.decode(line.substring(start+9, end), "UTF-8");
               }

            start = line.indexOf("DOWNLOADURL");
            end   = line.indexOf("ENDOFDOWNLOADURL");

            if((start != -1) && (end != -1))
               {
               this.downloadUrl = URLDecoder.decode(line.substring(start+11, end), "UTF-8");
               }

            }
         }
      catch(Exception e)
         {
         Log.i("GAMESTUDIO", "***********************************");
         Log.i("GAMESTUDIO", "* Could not get the response data *");
         Log.i("GAMESTUDIO", "***********************************");

         e.printStackTrace();
         }

      return(returnString);
      }


   /**
    * Wraps the dialog call in a Runnable so it can be posted to a view and run on the UI thread.
    */
   class ShowUpdateDialog implements Runnable
      {
      public void run()
         {
         Storage.this.app.showUpdateDialog();
         }
      }


   public class StorageThread extends Thread
      {
      private String [] keys;

      private String [] values;

      private int counter;

      /**
       * run checks getAdURLs before getVersion, so if both are set only the ad follow-up happens.
       */
      public boolean getVersion = false;

      public boolean getAdURLs  = false;

      public boolean storeLevel = false;


      ///////////////////////////////////////////////////////////////////////////////////
      // Initialization
      ///////////////////////////////////////////////////////////////////////////////////
      StorageThread(String[] keys, String[] values, int counter)
         {
         super();

         this.keys    = keys;
         this.values  = values;
         this.counter = counter;
         }


      ///////////////////////////////////////////////////////////////////////////////////
      // Main process
      ///////////////////////////////////////////////////////////////////////////////////
      public void run()
         {
         PackageInfo pInfo;
         boolean showDialog;

         // With no flag set, the thread ends without sending anything.
         if((this.getVersion == true) || (this.getAdURLs == true) || (this.storeLevel == true))
            {

            connect(this.keys, this.values, this.counter);

            if(this.getAdURLs == true)
               {
               // Index 2 holds the f_sequence value filled by getAdUrls.
               Log.i("GAMESTUDIO", "Sequence=" + this.values[2]);
               Log.i("GAMESTUDIO", "adUrl=" + adUrl);

               app.outerLoadInternalAd();
               }
            else if(this.getVersion == true)
               {
               try
                  {
                  pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);

                  Log.i("GAMESTUDIO", "versionCode=" + String.valueOf(pInfo.versionCode) + " / StorageVersion=" + String.valueOf(version));

                  // For example, an installed version code of 56 with a reported version of 57
                  // shows the dialog; 57 against 57 does not.
                  if(pInfo.versionCode < version)
                     {
                     showDialog = true;
                     }
                  else
                     {
                     showDialog = false;
                     }

                  if(showDialog == true)
                     {
                     ShowUpdateDialog showUpdateDialog = new ShowUpdateDialog();

                     // Posting to the layout runs the dialog on the UI thread instead of this
                     // background thread.
                     app.outerLayout.post(showUpdateDialog);
                     }

                  }
               catch (Exception e)
                  {
                  }
               }
            }
         }
      }
   }
