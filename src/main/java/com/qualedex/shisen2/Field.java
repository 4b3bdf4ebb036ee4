package com.qualedex.shisen2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;

/**
 * One tile cell; draw is called each frame and returns true while an animation still needs frames.
 */
public class Field
   {
   ///////////////////
   // VARIABLE SECTION
   ///////////////////

   //////////////////////////////////////////////////////////////
   // Logical Field Position
   //////////////////////////////////////////////////////////////
   private int xPos;
   private int yPos;


   //////////////////////////////////////////////////////////////
   // PLAYFIELD DATA
   //////////////////////////////////////////////////////////////
   private int type;


   //////////////////////////////////////////////////////////////
   // ATTRIBUTES
   //////////////////////////////////////////////////////////////
   private boolean selected;

   private boolean highlighted;

   private boolean hintHighlighted;

   private int explosionFrame;

   private int introFrame;

   private int hintFrame;

   private boolean needsRepaint;

   
   ///////////////////
   // METHOD SECTION
   ///////////////////

   public String toString()
      {
      String ts;

      // Two-digit type, so parsing back expects types 0 to 99.
      ts = String.valueOf(this.type);

      // Make sure with 2 digits for easier processing and reading
      if(ts.length() < 2) ts = "0" + ts;

      return(ts);
      }


   public boolean fromString(String string)
      {
      boolean result;

      result = false;

      // Resets all state first, so a failed parse leaves an empty field (type 0).
      this.reset();

      try
         {
         this.setType(Integer.parseInt(string));

         result = true;
         }
      catch(Exception ignore)
         {
         }

      return(result);
      }

   ////////////////////////////////////////////////////////////////////
   // Clear running animations
   ////////////////////////////////////////////////////////////////////
   public void clearAnimations()
      {
      // Cutting an explosion short empties the field, as the explosion would have done on its last
      // frame.
      if(this.inExplosion() == true)
         {
         this.explosionFrame = 0;
                                    
         this.reset();
         }
      
      if(this.inIntro() == true)
         {
         this.introFrame = 0;
         }
      }
      

   ////////////////////////////////////////////////////////////////////
   // Draw the field
   ////////////////////////////////////////////////////////////////////
   public boolean draw(Canvas canvas, 
                       int pieceWidth, 
                       int pieceHeight, 
                       int borderX, 
                       int borderY, 
                       boolean immediate,
                       boolean repaint,
                       GraphicsConstants gConst)
      {
      Drawable work;

      int shiftX;
      int shiftY;

      boolean isAnimating;

      // Only paint when a repaint is pending or forced
      if(this.needsRepaint || repaint)
         {
         //////////////////////////////////////////////////////
         // Paint the background
         //////////////////////////////////////////////////////
         gConst.clear(canvas, pieceWidth, pieceHeight, borderX + this.xPos * pieceWidth, borderY + this.yPos * pieceHeight);

         //////////////////////////////////////////////////////
         // No default shift - later changed during animation
         //////////////////////////////////////////////////////
         shiftX = 0;
         shiftY = 0;
         
         //////////////////////////////////////////////////////
         // Assume an animation is running
         //////////////////////////////////////////////////////
         isAnimating = true;

         //////////////////////////////////////////////////////
         // Animation ongoing
         //////////////////////////////////////////////////////
         if(this.inExplosion() == true)
            {
            //////////////////////////////////////////////////////
            // Decrease the animation step counter
            //////////////////////////////////////////////////////
            this.explosionFrame--; 

            //////////////////////////////////////////////////////
            // Reached 0? - end animation
            //////////////////////////////////////////////////////
            if(this.explosionFrame == 0)
               {
               this.reset();
               }
            //////////////////////////////////////////////////////
            // Animation incomplete? - continue
            //////////////////////////////////////////////////////
            else
               {
               //////////////////////////////////////////////////////
               // Calculate Move to Center so both get hidden
               //////////////////////////////////////////////////////
               shiftX = Math.round(((gConst.animationFrames - this.explosionFrame) * ((pieceWidth / 2.0F) / gConst.animationFrames)));
               shiftY = Math.round(((gConst.animationFrames - this.explosionFrame) * ((pieceHeight / 2.0F) / gConst.animationFrames)));
               }
            }
         //////////////////////////////////////////////////////
         // No explosion running
         //////////////////////////////////////////////////////
         else
            {
            // Intro frames are not used up in immediate mode, so the intro resumes on the next
            // normal draw.
            if((this.inIntro() == true) && (immediate == false))
               {
               //////////////////////////////////////////////////////
               // Decrease the animation step counter
               //////////////////////////////////////////////////////
               this.introFrame--; 

               //////////////////////////////////////////////////////
               // Calculate Move to Border
               //////////////////////////////////////////////////////
               shiftX = Math.round((this.introFrame * ((pieceWidth / 2.0F) / gConst.animationFrames)));
               shiftY = Math.round((this.introFrame * ((pieceHeight / 2.0F) / gConst.animationFrames)));
               }
            //////////////////////////////////////////////////////
            // Is a game hint currently active for this piece?
            //////////////////////////////////////////////////////
            else if(this.inHint() == true)
               {
               //////////////////////////////////////////////////////
               // Decrease the animation step counter
               //////////////////////////////////////////////////////
               this.hintFrame--; 

               //////////////////////////////////////////////////////
               // Calculate Move to Border
               //////////////////////////////////////////////////////
               shiftX = Math.round((this.introFrame * ((pieceWidth / 2.0F) / gConst.animationFrames)));
               shiftY = Math.round((this.introFrame * ((pieceHeight / 2.0F) / gConst.animationFrames)));
               }
            // Normal painting - no movement
            else
               {
               isAnimating = false;
               }
            }
         
         try
            {
            gConst.cPaint.setColor(Color.TRANSPARENT);

            canvas.drawRect(borderX + this.xPos * pieceWidth, borderY + this.yPos * pieceHeight, borderX + (this.xPos+1) * pieceWidth, borderY + (this.yPos+1) * pieceHeight, gConst.cPaint);
            }
         catch(Exception ignore)
            {
            }

         try
            {
            // Type 0 is empty; type n uses tile picture n-1.
            if(this.type > 0)
               {
               //////////////////////////////////////////////////////
               // During game finish paint the field in grey
               //////////////////////////////////////////////////////
               work = gConst.tile_pic[this.type-1];

               work.setBounds(borderX + this.xPos * pieceWidth + shiftX, borderY + this.yPos * pieceHeight + shiftY, borderX + (this.xPos+1) * pieceWidth - shiftX, borderY + (this.yPos+1) * pieceHeight - shiftY);

               if((GameConstants.gameStatus == GameConstants.AFTER_GAME_STATUS) || immediate == true)
                  {
                  work.setColorFilter(new LightingColorFilter(0xFF444444, Color.BLACK));
                  }
               //////////////////////////////////////////////////////
               // During the game ping pong the first field to select in blue
               // Or ping pong the fields with the hint when possible in red
               //////////////////////////////////////////////////////
               else if(this.highlighted == true)
                  {
                  // Blue goes from 50 up by currentLightingFrame*5, for example frame 10 gives
                  // 100.
                  int blueEffect = (gConst.currentLightingFrame * 0x32) / gConst.lightingFrames;

                  blueEffect = (0x32 + blueEffect);

                  work.setColorFilter(new LightingColorFilter(0xFF444444, Color.rgb(0, 0, blueEffect)));
                  }
               else if(this.hintHighlighted == true)
                  {
                  int redEffect = (gConst.currentLightingFrame * 0x32) / gConst.lightingFrames;

                  // Red starts at 200; a lighting frame above 11 would pass 255.
                  redEffect = (0xc8 + redEffect);

                  work.setColorFilter(new LightingColorFilter(0xFF444444, Color.rgb(redEffect, 0, 0)));
                  }
               else
                  {
                  work.setColorFilter(null);
                  }

               work.draw(canvas);
               }

            //////////////////////////////////////////////////////
            // Restore the hint highlight condition if necessary
            //////////////////////////////////////////////////////
            if(this.hintFrame == 0)
               {
               this.hintHighlighted = false;
               }
            
            if(GameConstants.gameStatus == GameConstants.GAME_STATUS)
               {
               if((this.selected == true) && (immediate == false))
                  {
                  work = gConst.tile_halo;
                   
                  work.setBounds(borderX + this.xPos * pieceWidth, borderY + this.yPos * pieceHeight, borderX + (this.xPos+1) * pieceWidth, borderY + (this.yPos+1) * pieceHeight);
   
                  work.draw(canvas);
                  }
               }
            }
         catch(Exception ignore)
            {
            }
         }
      else
         {
         isAnimating = false;
         }

      //////////////////////////////////////////////////////
      // Animation ongoing - paint again in next step
      //////////////////////////////////////////////////////
      this.needsRepaint = isAnimating;

      //////////////////////////////////////////////////////
      // Return value to indicate that animation will continue
      //////////////////////////////////////////////////////
      return(isAnimating);
      }


   ////////////////////////////////////////////////////////////////////
   // Check whether the explosion animation is running
   ////////////////////////////////////////////////////////////////////
   public boolean inExplosion()
      {
      boolean startAnimation;

      startAnimation = false;

      if(this.explosionFrame > 0)
         {
         startAnimation = true;
         }

      return(startAnimation);
      }


   ////////////////////////////////////////////////////////////////////
   // Check whether the intro animation is running
   ////////////////////////////////////////////////////////////////////
   public boolean inIntro()
      {
      boolean startAnimation;

      startAnimation = false;

      if(this.introFrame > 0)
         {
         startAnimation = true;
         }

      return(startAnimation);
      }


   ////////////////////////////////////////////////////////////////////
   // Check whether the hint animation is running
   ////////////////////////////////////////////////////////////////////
   public boolean inHint()
      {
      boolean startAnimation;

      startAnimation = false;

      if(this.hintFrame > 0)
         {
         startAnimation = true;
         }

      return(startAnimation);
      }


   ////////////////////////////////////////////////////////////////////
   // Start the explosion animation with the next paint
   ////////////////////////////////////////////////////////////////////
   public void markToExplode(GraphicsConstants gConst)
      {
      // Set the animation step counter
      this.explosionFrame = gConst.animationFrames;

      // Make sure the explosion is shown
      this.needsRepaint   = true;
      }
      

   ////////////////////////////////////////////////////////////////////
   // Start the intro animation with the next paint
   ////////////////////////////////////////////////////////////////////
   public void markForIntro(GraphicsConstants gConst)
      {
      // Set the animation step counter
      this.introFrame   = gConst.animationFrames;

      // Make sure the intro is shown
      this.needsRepaint = true;
      }


   //////////////////////////////////////////////////////////////
   // Initialization
   //////////////////////////////////////////////////////////////
   public  Field(int x, int y)
      {
      super();

      // Remember the logical position of the field
      this.xPos = x;
      this.yPos = y;

      // Initialize fields
      this.init();
      }


   //////////////////////////////////////////////////////////////
   // Reset animation for game restart
   //////////////////////////////////////////////////////////////
   public void reset()
      {
      // Initialize fields
      this.init();
      }


   //////////////////////////////////////////////////////////////
   // Activate the hint highlighting for the game hint
   //////////////////////////////////////////////////////////////
   public void hintHighlight(GraphicsConstants gConst)
      {
      // Activate the selection
      this.hintHighlighted = true;

      // Determine how long the hint highlight phase lasts
      this.hintFrame      = 10;

      // Make sure the hints are shown immediately
      this.needsRepaint   = true;
      }


   //////////////////////////////////////////////////////////////
   // Activate the highlighting
   //////////////////////////////////////////////////////////////
   public void highlight()
      {
      // Activate the selection
      this.highlighted  = true;

      // Make sure the highlighting is shown immediately
      this.needsRepaint = true;
      }


   //////////////////////////////////////////////////////////////
   // Deactivate the highlighting
   //////////////////////////////////////////////////////////////
   public void downlight()
      {
      this.highlighted  = false;

      // Make sure the change is shown immediately
      this.needsRepaint = true;
      }


   //////////////////////////////////////////////////////////////
   // Highlighting status
   //////////////////////////////////////////////////////////////
   public boolean isHighlighted()
      {
      return(this.highlighted);   
      }


   //////////////////////////////////////////////////////////////
   // Check whether the field is empty
   //////////////////////////////////////////////////////////////
   public boolean isEmpty()
      {
      boolean check;

      check = false;

      // An exploding tile already counts as empty so paths can pass through it during the
      // animation.
      if((this.type == 0) || (this.inExplosion() == true))
         {
         check = true;
         }

      return(check);
      }


   //////////////////////////////////////////////////////////////
   // Initialize all fields - neutral
   //////////////////////////////////////////////////////////////
   public void init()
      {
      this.type      = 0;

      this.selected = false;

      this.highlighted = false;

      this.hintHighlighted = false;

      this.explosionFrame = 0;
      
      this.introFrame = 0;

      this.hintFrame = 0;

      // needsRepaint is set so a reset field is cleared from the screen on the next draw.
      this.needsRepaint = true;   // Make sure the new field is painted
      }


   //////////////////////////////////////////////////////////////
   // Setting the playfield attributes for the current field
   //////////////////////////////////////////////////////////////
   public void setType(int type)
      {
      this.type      = type;

      this.needsRepaint = true;   // Make sure the new field is painted
      }


   //////////////////////////////////////////////////////////////
   // Selection management
   //////////////////////////////////////////////////////////////
   public void select()
      {
      this.selected  = true;

      this.needsRepaint = true;
      }


   public void deselect()
      {
      this.selected     = false;

      this.needsRepaint = true;
      }


   //////////////////////////////////////////////////////////////
   // Retrieve the field attribute
   //////////////////////////////////////////////////////////////
   public int getType()
      {
      return(this.type);   
      }
   }
