package com.qualedex.shisen2;

/**
 * Grid position of a tile, with x and y of -1 and isSet false meaning unset.
 */
public class Coordinates
   {
   ///////////////////
   // VARIABLE SECTION
   ///////////////////

   // Logical Field Position
   private int x;
   private int y;


   // Information that this position is currently used
   private boolean isSet;

   ///////////////////
   // METHOD SECTION
   ///////////////////

   public String toString()
      {
      String xs;
      String ys;

      // Four-digit form XXYY, for example x 3 and y 12 gives "0312"; values above 99 would break
      // the fixed width.
      xs = String.valueOf(this.x);
      ys = String.valueOf(this.y);

      // Make sure with 2 digits for easier processing and reading
      if(xs.length() < 2) xs = "0" + xs;
      if(ys.length() < 2) ys = "0" + ys;

      return(xs + ys);
      }


   public boolean fromString(String string)
      {
      boolean result;

      result = false;

      // Short input clears the position, but a parse error on longer input leaves earlier values
      // and isSet unchanged.
      if(string.length() < 4)
         {
         this.clear();
         }
      else
         {
         try
            {
            this.x = Integer.parseInt(string.substring(0, 2));
            this.y = Integer.parseInt(string.substring(2, 4));

            this.isSet = true;
            result = true;
            }
         catch(Exception ignore)
            {
            }
         }

      return(result);
      }


   //////////////////////////////////////////////////////////////
   // Initialize the logical positions
   //////////////////////////////////////////////////////////////
   public void set(int x, int y)
      {
      this.x = x;
      this.y = y;

      this.isSet = true;
      }


   //////////////////////////////////////////////////////////////
   // Retrieve the logical positions
   //////////////////////////////////////////////////////////////
   public int getX()
      {
      return(this.x);   
      }

   public int getY()
      {
      return(this.y);   
      }


   //////////////////////////////////////////////////////////////
   // Check whether the positions have been set
   //////////////////////////////////////////////////////////////
   public boolean isSet()
      {
      return(this.isSet);   
      }


   //////////////////////////////////////////////////////////////
   // Clear the logical positions
   //////////////////////////////////////////////////////////////
   public void clear()
      {
      this.x     = -1;
      this.y     = -1;
      this.isSet = false;
      }


   //////////////////////////////////////////////////////////////
   // Initialization
   //////////////////////////////////////////////////////////////
   public  Coordinates(int x, int y)
      {
      super();

      // Init the logical position
      this.x = x;
      this.y = y;

      // Indicate that the position has been set
      this.isSet = true;
      }


   public  Coordinates()
      {
      super();

      // Init the logical position
      this.x = -1;
      this.y = -1;

      // Indicate that the position has not been set
      this.isSet = false;
      }
   }
