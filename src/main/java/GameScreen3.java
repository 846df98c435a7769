/*
 * Draws the game's screen furniture and effects on a MIDP Graphics context: an animated character
 * built from sprite parts, framed panels, a dialog box, outlined labels and buttons, score, timer
 * and progress bars, and pooled burst, splash, particle and flash animations. Most drawing goes
 * through the wrapper methods, which add offsetX and offsetY so that a 176x204 layout sits
 * centred. Callers that want placement against the screen edges subtract the offset beforehand.
 * All state is static, so animation timers, the laid-out text caches and the effect slot arrays
 * persist between frames and advance one step per draw or update call. updateOffsets must run
 * before drawing, and the burst and particle pools must be created by their init methods before
 * use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3 {
   /**
    * Source rectangles {x, y, width, height} in image 7. Row 0 is the marker drawn above the
    * dialog once it has scrolled, and row 1 is the marker drawn below it while more text remains.
    */
   private static int[][] arrowFrames = new int[][]{{0, 0, 14, 10}, {0, 10, 14, 10}};
   /**
    * Centring offsets set by updateOffsets and added by the wrapper draw methods. Passing a
    * coordinate such as 0 - offsetX to a wrapper cancels the offset and places the item in raw
    * screen coordinates.
    */
   public static int offsetX = 0;
   public static int offsetY = 0;
   /**
    * Diameter of the dialog circle: 0 after resetDialog, then growing by 20 per drawDialog call up
    * to 120.
    */
   private static int circleSize = 0;
   public static boolean hasMoreText = false;
   /**
    * Index of the first text line the dialog shows, passed to drawTextBox; any value above zero
    * also draws the upper scroll marker.
    */
   public static int dialogFirstLine = 0;
   /**
    * Scratch value used by drawTimeBar. It holds the blink half-period while blinking, or the
    * minutes and then the seconds while formatting.
    */
   private static int timePart;
   /**
    * Blink phase for the timer text; while it is negative the text is hidden.
    */
   private static int timeBlinkCounter = 0;
   /**
    * Shared scratch buffer for setScore, setCounterText and drawTimeBar; each of them clears it
    * before use.
    */
   private static StringBuffer textBuffer = new StringBuffer();
   private static String scoreText = new String();
   /**
    * Score at which setScore starts the sparkle animation beside the score.
    */
   public static int starTarget = 0;
   /**
    * Sparkle animation tick: -1 means idle, and drawScore shows one pattern step per two ticks.
    */
   private static int sparkleFrame = -1;
   /**
    * Sparkle rings, one per step, with each point stored as {dx, dy, starting spark frame}
    * relative to the sparkle centre. The two empty rings are steps on which nothing new appears.
    */
   private static final byte[][][] sparklePattern = new byte[][][]{{{0, 0, 1}}, new byte[0][], {{-12, -7, 1}, {-16, 8, 1}, {16, -5, 1}, {19, 5, 1}}, {{1, -1, 2}}, new byte[0][], {{-14, 4, 2}, {1, 5, 1}}, {{-10, -2, 0}, {19, -6, 0}}, {{6, -4, 0}, {-14, 4, 0}}, {{22, 4, 0}}};
   /**
    * Text shown by drawRemaining and drawLevelAt, built by setCounterText.
    */
   public static String counterText = new String();
   public static int shownLevel = 0;
   /**
    * Glyph widths for each line, measured in font 8 by setLines and kept parallel to lines.
    */
   private static int[][] lineCharWidths;
   private static byte[][] lines;
   /**
    * Cached label glyphs and their font-8 widths for labelTextId. drawLabel and drawButton lay the
    * label out again only when the requested text id differs.
    */
   private static byte[] labelText;
   private static int[] labelCharWidths;
   /**
    * labelWidth is the full label width with neighbouring glyphs overlapping by one pixel.
    * labelInnerWidth is the width up to the start of the last glyph, plus half the font-9 widths
    * of the first and last glyphs; it sizes buttons.
    */
   private static int labelWidth;
   private static int labelInnerWidth;
   /**
    * Text id the label cache was built for; -1 means nothing has been laid out yet.
    */
   private static int labelTextId = -1;
   public static String caption = "";
   public static int targetScore = 0;
   public static int daysAway = 0;
   /**
    * Nine-slot burst pool holding, for each slot, a frame tick, an in-use flag and an {x, y}
    * centre. initBursts allocates it and freeBursts releases it.
    */
   private static byte[] burstFrames;
   private static boolean[] burstActive;
   private static int[][] burstPositions;
   private static byte splashFrame = 0;
   /**
    * Particle pool indexed [slot][ring][point][value]. Each slot holds its own copy of a pattern,
    * because updateParticles changes the copies.
    */
   private static byte[][][][] particles;
   private static int[][] particleOrigins;
   /**
    * Number of rings revealed in each slot; it starts at -1, so the first update reveals nothing.
    */
   private static byte[] particleSteps;
   private static boolean[] particleActive;
   /**
    * Flash animation tick; 999 keeps drawFlash idle until startFlash resets it to 0.
    */
   private static int flashFrame = 999;
   private static int flashX = 0;
   private static int flashY = 0;
   /**
    * Spark frames in image 109 as {srcX, width, height}, all taken from source row 0. A spark
    * index of 3 or more means the spark has burnt out.
    */
   private static final byte[][] sparkFrames = new byte[][]{{0, 13, 13}, {0, 13, 13}, {13, 5, 5}};
   /**
    * Burst frames in image 106 as {srcX, srcY, width, height, dy}, where dy shifts the centre
    * vertically so that frames of different sizes line up.
    */
   private static final short[][] burstFrameRects = new short[][]{{0, 27, 13, 13, 0}, {13, 15, 45, 37, 0}, {58, 15, 44, 43, 3}, {102, 7, 47, 52, -1}, {149, 0, 49, 67, 0}};
   /**
    * Splash frames in image 107, with the same layout as burstFrameRects.
    */
   private static final short[][] splashFrameRects = new short[][]{{0, 37, 13, 13, 11}, {13, 15, 51, 46, 5}, {64, 10, 50, 45, -1}, {114, 5, 46, 47, -5}, {160, 0, 50, 66, 0}};
   /**
    * Flash frames in image 108 as {srcX, srcY, width, height}, growing from 54x53 to 68x64.
    */
   private static int[][] flashFrameRects = new int[][]{{0, 5, 54, 53}, {54, 3, 56, 57}, {110, 2, 64, 60}, {174, 0, 68, 64}};
   /**
    * Medal pieces in image 80 as {srcX, srcY, width, height}. Row 3 is the extra piece drawn
    * beside every type other than 2.
    */
   private static final byte[][] medalRects = new byte[][]{{20, 5, 27, 28}, {47, 0, 29, 33}, {73, 0, 44, 33}, {0, 12, 20, 20}};
   /**
    * Digit glyphs in image 74 as {srcX, width} for the digits 1 to 9, all 11 pixels tall.
    */
   private static final byte[][] digitRects = new byte[][]{{0, 6}, {6, 8}, {14, 8}, {22, 9}, {31, 9}, {40, 8}, {48, 8}, {56, 8}, {64, 9}};
   /**
    * Soft-key icons in image 2 as {srcX, width, height}, chosen by key index.
    */
   private static int[][] softKeyRects = new int[][]{{0, 13, 11}, {13, 11, 10}, {24, 14, 9}, {38, 13, 14}, {51, 9, 10}, {60, 9, 10}};
   /**
    * Screen fill colours for drawFrame, chosen by colour index. The first equals the panel fill
    * colour and the second the dialog border colour.
    */
   public static int[] backgroundColors;
   /**
    * Character sprite rows as {srcX, srcY, width, height, dx, dy, imageId, anchor}. A row is
    * chosen by part + variant + frame, and rows whose image id is -1 are skipped.
    */
   private static int[][] characterParts;
   /**
    * Accessory rows for parts 6 to 9, in the same layout: the first table serves variant 0 and the
    * second serves variant 12.
    */
   private static int[][] accessoryParts;
   private static int[][] accessoryPartsAlt;
   /**
    * Counts drawCharacterAt calls, and every character timer below is measured against it. Because
    * it is shared, the dialog portrait and the main character advance on one clock.
    */
   private static int animTick;
   /**
    * Blink period in ticks, 8 to 12; -1 asks for a new random period.
    */
   private static int blinkDelay;
   /**
    * Look and twitch timers stored as {period, start tick}; -1 in slot 0 asks for a new period.
    */
   private static int[] lookTimer;
   private static int[] twitchTimer;
   /**
    * Body pose hold in ticks, 1 to 300; the hold modulo 3 also picks the pose. Only slot 0 is
    * read.
    */
   private static int[] poseTimer;
   /**
    * Idle accessory hold, 400 to 600 ticks; the hold modulo 3 picks part 4, part 5 or no part.
    */
   private static int idleDelay;
   /**
    * Row offset into characterParts for parts 0 to 5, and the key that selects the accessory
    * table.
    */
   public static int characterVariant;

   static {
      int[] unusedRect = new int[]{0, 0, 4, 4};
      int[][] unusedLayout = new int[][]{{0, 57, 121, 101, 40, 7, 6, 176, 187, 110}, {38, 158, 83, 29, 40, -40, -12, 176, 187, 110}, {69, 0, 52, 57, 40, -14, -75, 176, 187, 110}, {3, 0, 52, 57, 20, -7, 9, 0, 0, 110}, {107, 0, 112, 116, 40, 0, 0, 176, 187, 111}, {62, 47, 44, 69, 24, 0, 0, 176, 30, 111}, {0, 54, 62, 62, 36, 0, 0, 0, 187, 111}, {0, 0, 67, 36, 20, 0, 0, 0, 45, 111}};
      int[] unusedZeros = new int[]{0, 0, 0, 0, 0};
      int[] unusedOnes = new int[]{1, 1, 1, 1, 1};
      int[] unusedSigns = new int[]{1, -1, 1, -1, 1};
      int[] unusedSignsInverted = new int[]{-1, 1, -1, 1, -1};
      backgroundColors = new int[]{15919842, 2827570};
      characterParts = new int[][]{{90, 20, 47, 83, 0, 0, 20, 36}, {0, 22, 16, 81, 0, 0, 20, 40}, {17, 22, 43, 81, 0, 0, 20, 40}, {60, 0, 29, 103, 0, 0, 20, 40}, {1, 0, 22, 19, 16, -18, 20, 36}, {23, 0, 22, 19, 16, -18, 20, 36}, {82, 0, 50, 104, 0, 0, 22, 36}, {0, 27, 15, 77, 0, 0, 22, 40}, {16, 27, 38, 77, 0, 0, 22, 40}, {54, 0, 27, 104, 0, 0, 22, 40}, {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}, {90, 3, 57, 85, 0, 0, 23, 36}, {42, 12, 8, 76, 0, 0, 23, 40}, {0, 12, 40, 76, 0, 0, 23, 40}, {51, 0, 38, 88, 0, 0, 23, 40}, {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}, {92, 5, 57, 84, 0, 0, 25, 36}, {81, 12, 10, 77, 0, 0, 25, 40}, {39, 12, 41, 77, 0, 0, 25, 40}, {0, 0, 38, 89, 0, 0, 25, 40}, {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}};
      accessoryParts = new int[][]{{5, 0, 59, 67, -12, -83, 21, 36}, {0, 79, 21, 13, 1, -85, 21, 36}, {22, 68, 37, 11, -8, -103, 21, 36}, {22, 80, 37, 12, -8, -101, 21, 36}};
      accessoryPartsAlt = new int[][]{{39, 0, 58, 73, -8, -82, 24, 36}, {0, 44, 25, 21, 4, -81, 24, 36}, {0, 18, 38, 12, -3, -107, 24, 36}, {0, 31, 38, 12, -3, -107, 24, 36}};
      animTick = 0;
      blinkDelay = -1;
      lookTimer = new int[]{-1, -1};
      twitchTimer = new int[]{-1, -1};
      poseTimer = new int[]{-1, -1};
      idleDelay = -1;
      characterVariant = 0;
   }

   public static void drawCharacter(Graphics graphics, int frame, int clipMode, int shiftX, boolean blink, boolean animateBody, boolean animateIdle) {
      // The base passed here is offsetX + 10 and offsetY + 6, and drawRegion adds the offset
      // again, so the body lands at about screenWidth - 39 + dx and screenHeight - 17 + dy. For
      // example, a 240x320 screen gives offsets 32 and 58, so x = 127 + 42 + 32 = 201, which is
      // 240 - 39.
      drawCharacterAt(graphics, frame, clipMode, shiftX, blink, true, animateBody, animateIdle, offsetX + 10, offsetY + 6, characterVariant);
   }

   /**
    * Draws the character in layers, each later part over the earlier ones, and advances one
    * animation tick per call. The blink, look, twitch, pose and idle parts each run off a random
    * period from Config.random, kept in the static timers, so calling this once per frame drives
    * the animation. clipMode 0 installs its own clip, while any other value keeps the caller's
    * clip. The clip is reset to full screen on return.
    */
   public static void drawCharacterAt(Graphics graphics, int frame, int clipMode, int shiftX, boolean blink, boolean animateHead, boolean animateBody, boolean animateIdle, int baseX, int baseY, int variant) {
      if (clipMode == 0) {
         // A clip height of 179 + 2*offsetY works out to screenHeight - 25 when the height centres
         // evenly, for example 295 on a 320-pixel screen.
         graphics.setClip(0, 0, Config.screenWidth, 179 + (offsetY << 1));
      }

      ++animTick;
      drawCharacterPart(graphics, 0, shiftX, frame, baseX, baseY, variant);
      drawCharacterPart(graphics, 6, shiftX, frame, baseX, baseY, variant);
      if (blink) {
         if (blinkDelay == -1) {
            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is 0 to 4 and
            // the period is 8 to 12 ticks. The same idiom bounds every timer below.
            blinkDelay = 8 + (Config.random.nextInt() & Integer.MAX_VALUE) % 5;
         }

         // Part 7 shows for a single tick, when the tick lands on a multiple of the period, and a
         // fresh period is then drawn for the next blink.
         if (animTick % blinkDelay == 0) {
            drawCharacterPart(graphics, 7, shiftX, frame, baseX, baseY, variant);
            blinkDelay = -1;
         }
      }

      if (animateHead) {
         if (lookTimer[0] == -1) {
            lookTimer[0] = 50 + (Config.random.nextInt() & Integer.MAX_VALUE) % 41;
            // Recording animTick - 1 as the start makes the phase begin at 1 on this tick rather
            // than 0, so the timer is not reset at once.
            lookTimer[1] = animTick - 1;
         }

         if (twitchTimer[0] == -1) {
            twitchTimer[0] = 20 + (Config.random.nextInt() & Integer.MAX_VALUE) % 11;
            twitchTimer[1] = animTick - 1;
         }

         // Part 8 is drawn for phases 21 up to period - 1. With period 60 started at tick 99,
         // ticks 100 to 119 show no part 8, ticks 120 to 158 show it, and tick 159 reaches phase 0
         // and requests a new period.
         if ((animTick - lookTimer[1]) % lookTimer[0] > 20) {
            drawCharacterPart(graphics, 8, shiftX, frame, baseX, baseY, variant);
         }

         if ((animTick - lookTimer[1]) % lookTimer[0] == 0) {
            lookTimer[0] = -1;
         }

         // The twitch part shows for the single tick that ends each 20 to 30 tick period.
         if ((animTick - twitchTimer[1]) % twitchTimer[0] == 0) {
            drawCharacterPart(graphics, 9, shiftX, frame, baseX, baseY, variant);
            twitchTimer[0] = -1;
         }
      }

      if (animateBody) {
         if (poseTimer[0] == -1) {
            poseTimer[0] = 1 + (Config.random.nextInt() & Integer.MAX_VALUE) % 300;
         }

         // Exactly one of parts 1, 2 and 3 is drawn, chosen by the hold modulo 3; for example, a
         // hold of 100 leaves remainder 1 and draws part 2.
         if (poseTimer[0] % 3 == 0) {
            drawCharacterPart(graphics, 1, shiftX, frame, baseX, baseY, variant);
         }

         if (poseTimer[0] % 3 == 1) {
            drawCharacterPart(graphics, 2, shiftX, frame, baseX, baseY, variant);
         }

         if (poseTimer[0] % 3 == 2) {
            drawCharacterPart(graphics, 3, shiftX, frame, baseX, baseY, variant);
         }

         // The pose ends on the first tick that is a multiple of the hold, so the first hold can
         // be shorter than its value.
         if (animTick % poseTimer[0] == 0) {
            poseTimer[0] = -1;
         }
      } else {
         // Without animateBody, the next animated pose choice is fixed at 90, which gives the body
         // pose drawn with part 1 and a 90-tick hold.
         if (!ConfigFlags.panelVisible) {
            poseTimer[0] = 90;
         }

         drawCharacterPart(graphics, 1, shiftX, frame, baseX, baseY, variant);
      }

      if (animateIdle) {
         if (idleDelay == -1) {
            // The idle period is 400 to 600 ticks. Remainder 2 draws nothing, so roughly a third
            // of periods show no idle part.
            idleDelay = 400 + (Config.random.nextInt() & Integer.MAX_VALUE) % 201;
         }

         if (idleDelay % 3 == 0) {
            drawCharacterPart(graphics, 4, shiftX, frame, baseX, baseY, variant);
         }

         if (idleDelay % 3 == 1) {
            drawCharacterPart(graphics, 5, shiftX, frame, baseX, baseY, variant);
         }

         if (animTick % idleDelay == 0) {
            idleDelay = -1;
         }
      }

      resetClip(graphics);
   }

   // Parts from 6 on are accessories that only exist for variants 0 and 12.
   private static void drawCharacterPart(Graphics graphics, int part, int shiftX, int frame, int baseX, int baseY, int variant) {
      // Accessory parts 6 to 9 map to rows 0 to 3 of the table for the variant; any other variant
      // returns without drawing.
      if (part >= 6) {
         switch(variant) {
         case 0:
            drawRegion(graphics, Sprites.getImage(accessoryParts[part - 6][6]), accessoryParts[part - 6][0], accessoryParts[part - 6][1], accessoryParts[part - 6][2], accessoryParts[part - 6][3], 0, accessoryParts[part - 6][4] + 127 + shiftX + baseX, accessoryParts[part - 6][5] + 204 - 23 + baseY, accessoryParts[part - 6][7]);
            return;
         default:
            return;
         case 12:
            drawRegion(graphics, Sprites.getImage(accessoryPartsAlt[part - 6][6]), accessoryPartsAlt[part - 6][0], accessoryPartsAlt[part - 6][1], accessoryPartsAlt[part - 6][2], accessoryPartsAlt[part - 6][3], 0, accessoryPartsAlt[part - 6][4] + 127 + shiftX + baseX, accessoryPartsAlt[part - 6][5] + 204 - 23 + baseY, accessoryPartsAlt[part - 6][7]);
         }
      } else if (characterParts[part + variant + frame][6] != -1) {
         // For parts 0 to 5 the row is part + variant + frame; part 1 with variant 12 and frame 0,
         // for example, reads row 13. Each part is placed at dx + 127 + shiftX + baseX and dy +
         // 181 + baseY, using its row's own image and anchor.
         drawRegion(graphics, Sprites.getImage(characterParts[part + variant + frame][6]), characterParts[part + variant + frame][0], characterParts[part + variant + frame][1], characterParts[part + variant + frame][2], characterParts[part + variant + frame][3], 0, characterParts[part + variant + frame][4] + 127 + shiftX + baseX, characterParts[part + variant + frame][5] + 204 - 23 + baseY, characterParts[part + variant + frame][7]);
      }

   }

   /**
    * The variant must keep part + variant + frame inside characterParts; 0, 6, 12 and 18 each
    * start one of the four six-row groups.
    */
   public static void setCharacterVariant(int variant) {
      characterVariant = variant;
      Sprites.releaseCharacterImages(false, false);
   }

   // Centres the 176x204 layout on the screen.
   public static void updateOffsets() {
      // The shift applies after the subtraction, so this halves the spare space: a 240x320 screen
      // gives offsetX 32 and offsetY 58. Screens smaller than the layout give negative offsets.
      offsetX = Config.screenWidth - 176 >> 1;
      offsetY = Config.screenHeight - 204 >> 1;
   }

   public static void setClip(Graphics graphics, int x, int y, int width, int height) {
      // The clip rectangle is given in layout coordinates, and only its position is offset.
      graphics.setClip(x + offsetX, y + offsetY, width, height);
   }

   public static void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
   }

   public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x + offsetX, y + offsetY, width, height);
   }

   public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
   }

   public static void drawImage(Image image, int x, int y, int anchor, Graphics graphics) {
      graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
   }

   // The transform argument is ignored; regions are always drawn untransformed.
   public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      graphics.drawRegion(image, srcX, srcY, width, height, 0, x + offsetX, y + offsetY, anchor);
   }

   // Repeats a tile horizontally over the given length and returns the x where it ends.
   public static int tileHorizontal(Graphics graphics, Image image, int srcX, int srcY, int tileWidth, int tileHeight, int x, int y, int length, int anchor) {
      // Centre and right anchors are first turned into a left edge, so the tiles can be laid from
      // left to right. HCENTER with length 120, for example, moves x back by 60.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= length >> 1;
         anchor ^= Graphics.HCENTER;
         anchor |= Graphics.LEFT;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= length;
         anchor ^= Graphics.RIGHT;
         anchor |= Graphics.LEFT;
      }

      // Whole tiles are drawn first, then one cropped tile for the remainder. With tileWidth 50
      // and length 120, tiles land at x and x + 50, a 20-wide piece goes at x + 100, and the
      // method returns x + 120.
      for(; tileWidth <= length; length -= tileWidth) {
         drawRegion(graphics, image, srcX, srcY, tileWidth, tileHeight, 0, x, y, anchor);
         x += tileWidth;
      }

      if (length > 0) {
         drawRegion(graphics, image, srcX, srcY, length, tileHeight, 0, x, y, anchor);
      }

      // The result is in the same layout coordinates as x, so a caller can butt a cap against the
      // end of the strip.
      return x + length;
   }

   // Repeats a tile vertically over the given length and returns the y where it ends.
   public static int tileVertical(Graphics graphics, Image image, int srcX, int srcY, int tileWidth, int tileHeight, int x, int y, int length, int anchor) {
      // Works like tileHorizontal but along y. Centre and bottom anchors become a top edge, whole
      // tiles are stacked downwards, and the remainder is drawn cropped to its height.
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= length >> 1;
         anchor ^= Graphics.VCENTER;
         anchor |= Graphics.TOP;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= length;
         anchor ^= Graphics.BOTTOM;
         anchor |= Graphics.TOP;
      }

      for(; tileHeight <= length; length -= tileHeight) {
         drawRegion(graphics, image, srcX, srcY, tileWidth, tileHeight, 0, x, y, anchor);
         y += tileHeight;
      }

      if (length > 0) {
         drawRegion(graphics, image, srcX, srcY, tileWidth, length, 0, x, y, anchor);
      }

      return y + length;
   }

   public static boolean drawTextBox(Graphics graphics, int textId, int x, int y, int width, int height, int firstLine, int anchor) {
      // Returns whatever Config.drawTextBox reports; drawDialog takes false to mean text remains
      // below.
      boolean result = Config.drawTextBox(graphics, textId, x + offsetX, y + offsetY, width, height, firstLine, anchor);
      resetClip(graphics);
      return result;
   }

   public static void drawText(Graphics graphics, int textId, int x, int y, int anchor) {
      Config.drawText(graphics, textId, x + offsetX, y + offsetY, anchor);
      resetClip(graphics);
   }

   public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      Config.drawString(graphics, text, x + offsetX, y + offsetY, anchor);
      resetClip(graphics);
   }

   public static void drawEncoded(Graphics graphics, byte[] glyphs, int x, int y) {
      Config.drawGlyphText(graphics, glyphs, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.VCENTER);
      resetClip(graphics);
   }

   public static void drawNumber(Graphics graphics, int number, int x, int y, int anchor) {
      Config.drawNumber(graphics, number, x + offsetX, y + offsetY, anchor);
      resetClip(graphics);
   }

   /**
    * Draws a framed panel of the given outer size, using corners and edges from image 72 and sides
    * from image 73. The anchor is first reduced to a top-left corner.
    */
   public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }

      // The four 9x12 corners are anchored to the panel's outer edges, so the right and bottom
      // ones need no subtraction of width or height.
      drawRegion(graphics, Sprites.getImage(72), 61, 0, 9, 12, 0, x + width, y, Graphics.TOP | Graphics.RIGHT);
      drawRegion(graphics, Sprites.getImage(72), 61, 13, 9, 12, 0, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
      drawRegion(graphics, Sprites.getImage(72), 0, 0, 9, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, Sprites.getImage(72), 0, 13, 9, 12, 0, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
      // The 3-pixel-wide side strips fill the height between the corners, height - 24; a 100x60
      // panel, for example, gets 36-pixel sides.
      tileVertical(graphics, Sprites.getImage(73), 0, 0, 3, 45, x, y + 12, height - 24, Graphics.TOP | Graphics.LEFT);
      tileVertical(graphics, Sprites.getImage(73), 4, 0, 3, 45, x + width, y + 12, height - 24, Graphics.TOP | Graphics.RIGHT);
      // The interior is filled between the side strips.
      graphics.setColor(15919842);
      fillRect(graphics, x + 3, y + 12, width - 6, height - 24);
      // The top and bottom edges span the space between the corners, width - 18. For width 100
      // that is 82 pixels: one 50-pixel tile plus a 32-pixel piece.
      x += 9;
      width -= 18;
      tileHorizontal(graphics, Sprites.getImage(72), 10, 13, 50, 12, x, y + height, width, Graphics.BOTTOM | Graphics.LEFT);
      tileHorizontal(graphics, Sprites.getImage(72), 10, 0, 50, 12, x, y, width, Graphics.TOP | Graphics.LEFT);
   }

   public static void initBursts() {
      // Creates nine inactive slots; addBurst and drawBursts need these arrays, so this must run
      // first.
      burstFrames = new byte[9];
      burstActive = new boolean[9];
      burstPositions = new int[9][2];
   }

   public static void freeBursts() {
      burstFrames = null;
      burstActive = null;
      burstPositions = null;
   }

   public static void addBurst(int x, int y, byte kind) {
      // Takes the first free slot; when all nine slots are busy, the burst is dropped.
      for(byte slot = 0; slot < burstActive.length; ++slot) {
         if (!burstActive[slot]) {
            burstActive[slot] = true;
            burstFrames[slot] = 0;
            burstPositions[slot][0] = x;
            burstPositions[slot][1] = y;
            break;
         }
      }

   }

   public static void drawBursts(Graphics graphics) {
      for(byte slot = 0; slot < burstActive.length; ++slot) {
         if (burstActive[slot]) {
            // Each frame rect is held for two calls (tick >> 1), and its dy shifts the centre.
            if (burstFrames[slot] >= 0) {
               drawRegion(graphics, Sprites.getImage(106), burstFrameRects[burstFrames[slot] >> 1][0], burstFrameRects[burstFrames[slot] >> 1][1], burstFrameRects[burstFrames[slot] >> 1][2], burstFrameRects[burstFrames[slot] >> 1][3], 0, burstPositions[slot][0], burstPositions[slot][1] + burstFrameRects[burstFrames[slot] >> 1][4], Graphics.HCENTER | Graphics.VCENTER);
            }

            // Five rects at two calls each means the slot frees itself after its tenth draw.
            if (++burstFrames[slot] >= burstFrameRects.length << 1) {
               burstActive[slot] = false;
            }
         }
      }

   }

   public static void resetSplash() {
      splashFrame = 0;
   }

   public static void drawSplash(Graphics graphics) {
      // Plays once after each resetSplash: ten calls, two per frame, centred at layout (67, 120 +
      // dy), and nothing is drawn after that.
      if (splashFrame < splashFrameRects.length << 1) {
         drawRegion(graphics, Sprites.getImage(107), splashFrameRects[splashFrame >> 1][0], splashFrameRects[splashFrame >> 1][1], splashFrameRects[splashFrame >> 1][2], splashFrameRects[splashFrame >> 1][3], 0, 67, 120 + splashFrameRects[splashFrame >> 1][4], Graphics.HCENTER | Graphics.VCENTER);
         ++splashFrame;
      }

   }

   public static void initParticles(byte count) {
      // Creates count inactive slots; this must run before addParticles, updateParticles and
      // drawParticles.
      particles = new byte[count][][][];
      particleOrigins = new int[count][2];
      particleSteps = new byte[count];
      particleActive = new boolean[count];
   }

   public static void freeParticles() {
      particles = null;
      particleOrigins = null;
      particleSteps = null;
      particleActive = null;
   }

   public static void startFlash(int x, int y) {
      flashX = x;
      flashY = y;
      flashFrame = 0;
   }

   public static void addParticles(byte[][][] pattern, int x, int y) {
      for(byte slot = 0; slot < particleActive.length; ++slot) {
         if (!particleActive[slot]) {
            // The pattern is copied down to each point, so the caller's pattern, which may be a
            // shared constant, keeps its starting values.
            particles[slot] = new byte[pattern.length][][];

            for(byte ring = 0; ring < pattern.length; ++ring) {
               particles[slot][ring] = new byte[pattern[ring].length][];

               for(byte point = 0; point < pattern[ring].length; ++point) {
                  particles[slot][ring][point] = new byte[pattern[ring][point].length];
                  System.arraycopy(pattern[ring][point], 0, particles[slot][ring][point], 0, pattern[ring][point].length);
               }
            }

            particleOrigins[slot][0] = x;
            particleOrigins[slot][1] = y;
            // With -1, the first updateParticles call only moves the counter to 0, and the second
            // call still reveals no ring.
            particleSteps[slot] = -1;
            particleActive[slot] = true;
            break;
         }
      }

   }

   /**
    * Advances each active slot by one step: it moves or ages each point in the rings already
    * revealed, then reveals one more ring. A slot is freed once every ring has been revealed and
    * every point's spark index has passed the last spark frame.
    */
   public static void updateParticles() {
      for(byte slot = 0; slot < particleActive.length; ++slot) {
         if (particleActive[slot]) {
            // Finishing is considered only once the step counter exceeds the ring count, and it is
            // cancelled if any point is still visible. For two rings the step runs -1, 0, 1, 2, 3
            // and stays at 3 until the slot frees.
            boolean finished = particleSteps[slot] > particles[slot].length;
            if (particleSteps[slot] >= 0) {
               for(byte ring = 0; ring < particleSteps[slot] && ring < particles[slot].length; ++ring) {
                  for(byte point = 0; point < particles[slot][ring].length; ++point) {
                     // Points with five entries first move by their step for a number of frames.
                     if (particles[slot][ring][point].length == 5 && particles[slot][ring][point][4] > 0) {
                        // A five-entry point is {dx, dy, spark, step, moves}; only dx changes, and
                        // dy stays fixed.
                        particles[slot][ring][point][0] += particles[slot][ring][point][3];
                        particles[slot][ring][point][4]--;
                     } else {
                        // Once a point has no moves left, its spark index climbs by one per
                        // update: 0, 1, 2, after which 3 and above are invisible.
                        particles[slot][ring][point][2]++;
                     }

                     if (finished && particles[slot][ring][point][2] < sparkFrames.length) {
                        finished = false;
                     }
                  }
               }
            }

            if (finished) {
               particleActive[slot] = false;
            } else if (particleSteps[slot] <= particles[slot].length) {
               particleSteps[slot]++;
            }
         }
      }

   }

   /**
    * Draws only revealed rings, and only the points whose spark index is below 3, each at the slot
    * origin plus the point's offset.
    */
   public static void drawParticles(Graphics graphics) {
      for(byte slot = 0; slot < particleActive.length; ++slot) {
         if (particleActive[slot]) {
            for(byte ring = 0; ring < particleSteps[slot] && ring < particles[slot].length; ++ring) {
               for(byte point = 0; point < particles[slot][ring].length; ++point) {
                  if (particles[slot][ring][point][2] < sparkFrames.length) {
                     drawRegion(graphics, Sprites.getImage(109), sparkFrames[particles[slot][ring][point][2]][0], 0, sparkFrames[particles[slot][ring][point][2]][1], sparkFrames[particles[slot][ring][point][2]][2], 0, particleOrigins[slot][0] + particles[slot][ring][point][0], particleOrigins[slot][1] + particles[slot][ring][point][1], Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            }
         }
      }

   }

   public static void drawFlash(Graphics graphics) {
      // After startFlash, the first rect is drawn on ticks 0, 3, 6 and 9. From tick 4 the index
      // (tick - 3) / 2 runs 0, 1, 1, 2, 2, 3, 3. Java division truncates, so ticks 0 to 2 give -1
      // or 0. At tick 11 the index reaches 4, drawing stops and the tick stays at 11.
      if (flashFrame % 3 == 0 && (flashFrame - 3) / 2 < 4) {
         drawRegion(graphics, Sprites.getImage(108), flashFrameRects[0][0], flashFrameRects[0][1], flashFrameRects[0][2], flashFrameRects[0][3], 0, flashX, flashY, 0);
      }

      if (flashFrame > 3 && (flashFrame - 3) / 2 < 4) {
         // Subtracting half the size difference keeps the centre fixed. Rect 1 is 56x57 against
         // 54x53, so it is drawn 1 pixel left and 2 pixels up. Anchor 0 means top-left in MIDP.
         drawRegion(graphics, Sprites.getImage(108), flashFrameRects[(flashFrame - 3) / 2][0], flashFrameRects[(flashFrame - 3) / 2][1], flashFrameRects[(flashFrame - 3) / 2][2], flashFrameRects[(flashFrame - 3) / 2][3], 0, flashX - (flashFrameRects[(flashFrame - 3) / 2][2] - flashFrameRects[0][2]) / 2, flashY - (flashFrameRects[(flashFrame - 3) / 2][3] - flashFrameRects[0][3]) / 2, 0);
      }

      if ((flashFrame - 3) / 2 < 4) {
         ++flashFrame;
      }

   }

   public static void drawIcon(Graphics graphics, int imageId, byte frame, byte backgroundId, int x, int y, int anchor) {
      // The icon is a 50x50 cell from a horizontal strip (frame 2, for example, starts at x 100),
      // drawn over the background image with the same anchor.
      drawImage(Sprites.getImage(backgroundId), x, y, anchor, graphics);
      drawRegion(graphics, Sprites.getImage(imageId), frame * 50, 0, 50, 50, 0, x, y, anchor);
   }

   public static void drawMedal(Graphics graphics, int x, int y, byte type) {
      drawImage(Sprites.getImage(79), x, y, Graphics.TOP | Graphics.LEFT, graphics);
      // Type 2 is centred on the base at (25, 25). Other types place the row-3 piece at x + 6 and
      // the type piece at x + 20 (row 3's width), both with their bottoms at y + 40.
      if (type == 2) {
         drawRegion(graphics, Sprites.getImage(80), medalRects[type][0], medalRects[type][1], medalRects[type][2], medalRects[type][3], 0, x + 25, y + 25, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         drawRegion(graphics, Sprites.getImage(80), medalRects[3][0], medalRects[3][1], medalRects[3][2], medalRects[3][3], 0, x + 6, y + 40, Graphics.BOTTOM | Graphics.LEFT);
         drawRegion(graphics, Sprites.getImage(80), medalRects[type][0], medalRects[type][1], medalRects[type][2], medalRects[type][3], 0, x + medalRects[3][2], y + 40, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   public static void drawProgressBar(Graphics graphics, int value, int max) {
      // drawImage adds offsetY again, so the bar's screen y is 190 + 2*offsetY, about screenHeight
      // - 14; x stays in layout coordinates.
      drawImage(Sprites.getImage(76), 43, 190 + offsetY, Graphics.TOP | Graphics.LEFT, graphics);
      // The fill width is a whole percentage scaled to 87 pixels: value 30 of max 40 gives 75
      // percent and 65 pixels. max must be non-zero, and a width of 0 draws nothing.
      if (87 * (value * 100 / max) / 100 > 0) {
         drawRegion(graphics, Sprites.getImage(78), 0, 0, 87 * (value * 100 / max) / 100, 10, 0, 44, 191 + offsetY, Graphics.TOP | Graphics.LEFT);
      }

   }

   public static void loadFonts() {
      // Loads fonts 7, 6 and 4, which the timer and the score, remaining and level text select.
      Config.loadFont(7, -1);
      Config.loadFont(6, -1);
      Config.loadFont(4, -1);
   }

   public static void freeFonts() {
      Config.unloadFont(7, -1);
      Config.unloadFont(6, -1);
      Config.unloadFont(4, -1);
   }

   public static void drawTimeBar(Graphics graphics, int time, int maxTime) {
      // Time is in milliseconds, since the text below divides by 1000 and 60000. Clamping keeps
      // the fill between 0 and 87 pixels.
      if (time < 0) {
         time = 0;
      } else if (time > maxTime) {
         time = maxTime;
      }

      drawImage(Sprites.getImage(77), 43, 190 + offsetY, Graphics.TOP | Graphics.LEFT, graphics);
      if (87 * (time * 100 / maxTime) / 100 > 0) {
         drawRegion(graphics, Sprites.getImage(78), 0, 0, 87 * (time * 100 / maxTime) / 100, 10, 0, 44, 191 + offsetY, Graphics.TOP | Graphics.LEFT);
      }

      // Under ten seconds the time text blinks.
      if (time < 10000 && --timeBlinkCounter < 0) {
         // Blink trace from a counter of 0 at 9000 ms: timePart is 5, and the counter falls from
         // -1 to -6 with the text hidden. It then jumps to 5 and counts from 4 down to 0 with the
         // text shown. That makes timePart + 1 hidden calls and timePart shown calls, so the blink
         // quickens as time runs out.
         timePart = time / 2000 + 1;
         if (timeBlinkCounter < -timePart) {
            timeBlinkCounter = timePart;
         }

         return;
      }

      selectFont(7, -1, -2);
      // At a minute or more the text is m:ss. For 125000 ms the minutes are 2 and the seconds
      // (125000 - 120000) / 1000 = 5, padded to 05, giving 2:05; below a minute only whole seconds
      // are drawn.
      if (time > 59999) {
         timePart = time / 60000;
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(timePart);
         textBuffer.append(":");
         if ((timePart = (time - timePart * 60000) / 1000) < 10) {
            textBuffer.append("0");
         }

         textBuffer.append(timePart);
         drawString(graphics, textBuffer.toString(), 62, 192 + offsetY, Graphics.TOP | Graphics.HCENTER);
      } else {
         drawNumber(graphics, time / 1000, 62, 192 + offsetY, Graphics.TOP | Graphics.HCENTER);
      }

   }

   public static void setScore(int score) {
      // Reaching the target starts the sparkle only if it is idle, so repeated calls at or above
      // the target do not restart it; dropping below the target cancels it.
      if (score >= starTarget) {
         if (sparkleFrame < 0) {
            sparkleFrame = 0;
         }
      } else {
         sparkleFrame = -1;
      }

      textBuffer.delete(0, textBuffer.length());

      // Writes one value per divisor from 1000 down to 1, giving at least four zero-padded digits:
      // 42 becomes 0042, and 12345 gives 12 then 3, 4 and 5, so 12345.
      for(short divisor = 1000; divisor >= 1; divisor = (short)(divisor / 10)) {
         textBuffer.append((short)(score / divisor));
         score -= score / divisor * divisor;
      }

      scoreText = textBuffer.toString();
   }

   public static void drawScore(Graphics graphics) {
      // Font 6 is used for the label and font 4 for the value. Both are right-aligned at 176 +
      // offsetX with y values of 5 and 18 minus offsetY, so after the wrapper's offset they land
      // at the screen's right edge, 5 and 18 pixels from its top.
      selectFontDefaultColor(6);
      drawText(graphics, 38, 176 + offsetX, 5 - offsetY, Graphics.VCENTER | Graphics.RIGHT);
      selectFontDefaultColor(4);
      drawString(graphics, scoreText, 176 + offsetX, 18 - offsetY, Graphics.VCENTER | Graphics.RIGHT);
      if (sparkleFrame >= 0) {
         byte step;
         // Each pattern step lasts two calls. finished starts at 1 only once the step has passed
         // the last ring.
         int finished = (step = (byte)(sparkleFrame >> 1)) >= sparklePattern.length ? 1 : 0;

         for(byte ring = 0; ring <= step && ring < sparklePattern.length; ++ring) {
            for(byte point = 0; point < sparklePattern[ring].length; ++point) {
               int frame;
               // A ring's points age by one spark frame per step after the ring appears: ring 8,
               // starting at frame 0, shows frames 0, 1 and 2 on steps 8, 9 and 10 and is gone
               // from step 11. With every ring burnt out, step 11 draws nothing and sparkleFrame
               // stays at 22.
               if ((frame = sparklePattern[ring][point][2] + (step - ring)) < sparkFrames.length) {
                  drawRegion(graphics, Sprites.getImage(109), sparkFrames[frame][0], 0, sparkFrames[frame][1], sparkFrames[frame][2], 0, 152 + offsetX + sparklePattern[ring][point][0], 18 - offsetY + sparklePattern[ring][point][1], Graphics.HCENTER | Graphics.VCENTER);
                  finished = 0;
               }
            }
         }

         // During step 1 the second burst frame is also drawn at the sparkle centre, 152 +
         // offsetX, which is about 24 pixels in from the screen's right edge.
         if (step == 1) {
            drawRegion(graphics, Sprites.getImage(106), burstFrameRects[1][0], burstFrameRects[1][1], burstFrameRects[1][2], burstFrameRects[1][3], 0, 152 + offsetX, 18 - offsetY + burstFrameRects[1][4], Graphics.HCENTER | Graphics.VCENTER);
            finished = 0;
         }

         // Once every point has run past the spark frames, sparkleFrame is held where it is so the
         // animation stays finished without growing further while the score remains at target.
         if (finished == 0) {
            ++sparkleFrame;
         }
      }

   }

   /**
    * Fonts 6 and 4 are the ones that drawScore, drawRemaining and drawLevelAt select.
    */
   public static void cacheScoreFonts() {
      Config.cacheFont(6);
      Config.cacheFont(4);
   }

   public static void uncacheScoreFonts() {
      Config.uncacheFont(6);
      Config.uncacheFont(4);
   }

   /**
    * Same scheme as drawScore but with text id 100, one pixel further left, and the label and
    * value at screen y 10 and 20.
    */
   public static void drawRemaining(Graphics graphics) {
      selectFontDefaultColor(6);
      drawText(graphics, 100, 175 + offsetX, 10 - offsetY, Graphics.VCENTER | Graphics.RIGHT);
      selectFontDefaultColor(4);
      drawString(graphics, counterText, 175 + offsetX, 20 - offsetY, Graphics.VCENTER | Graphics.RIGHT);
   }

   /**
    * Writes two digits with zero padding, so 7 becomes 07. Values of 100 or more keep their
    * leading digits: 123 gives 12 then 3. The divisor reaches 0 after 1, which ends the loop.
    */
   public static void setCounterText(byte value) {
      textBuffer.delete(0, textBuffer.length());

      for(byte divisor = 10; divisor >= 1; divisor = (byte)(divisor / 10)) {
         textBuffer.append((short)(value / divisor));
         value = (byte)(value - value / divisor * divisor);
      }

      counterText = textBuffer.toString();
   }

   public static void drawLevel(Graphics graphics) {
      // Default placement, with the label and the value both centred at layout x 120.
      drawLevelAt(graphics, 120, 120, 18);
   }

   /**
    * The x values are in layout coordinates, while the y values have offsetY subtracted and so are
    * measured from the screen top.
    */
   public static void drawLevelAt(Graphics graphics, int labelX, int textX, int textY) {
      selectFontDefaultColor(6);
      drawText(graphics, 37, labelX, 5 - offsetY, Graphics.HCENTER | Graphics.VCENTER);
      selectFontDefaultColor(4);
      drawString(graphics, counterText, textX, textY - offsetY, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Converts each text id to prepared glyph bytes and measures each glyph alone in font 8. Font 8
    * is selected first so the widths match what drawLines draws in that font.
    */
   public static void setLines(int[] textIds) {
      lines = new byte[textIds.length][];
      lineCharWidths = new int[textIds.length][];
      selectFontDefaultColor(8);

      for(byte line = 0; line < textIds.length; ++line) {
         lines[line] = Config.prepareText(Config.getString(textIds[line]));
         lineCharWidths[line] = new int[lines[line].length];

         for(byte i = 0; i < lineCharWidths[line].length; ++i) {
            lineCharWidths[line][i] = Config.glyphWidth(lines[line], i, i);
         }
      }

   }

   public static void drawLines(Graphics graphics) {
      // Lines are 10 pixels apart and centred on y 7: three lines give y -3, so the rows sit at
      // -3, 7 and 17.
      int y = 7 - (lines.length - 1) * 10 / 2;
      // First pass: font-9 glyphs, each centred on the cell its font-8 glyph will occupy. These
      // coordinates go straight to Config.drawGlyphs without offsetX or offsetY, so they are
      // screen coordinates.
      selectFontDefaultColor(9);

      for(byte line = 0; line < lines.length; ++line) {
         int x = 5;

         for(byte i = 0; i < lines[line].length; ++i) {
            Config.drawGlyphs(graphics, lines[line], x + lineCharWidths[line][i] / 2, y + line * 10, i, i, Graphics.TOP | Graphics.HCENTER);
            // Neighbouring glyphs overlap by one pixel.
            x += lineCharWidths[line][i] - 1;
         }
      }

      // The second pass draws font 8 two pixels higher, left-aligned in the same cells.
      y -= 2;
      selectFontDefaultColor(8);

      for(byte line = 0; line < lines.length; ++line) {
         int x = 5;

         for(byte i = 0; i < lines[line].length; ++i) {
            Config.drawGlyphs(graphics, lines[line], x, y + line * 10, i, i, Graphics.TOP | Graphics.LEFT);
            x += lineCharWidths[line][i] - 1;
         }
      }

      resetClip(graphics);
   }

   /**
    * Builds the label cache for labelTextId, measuring widths in font 8. labelWidth adds width - 1
    * for every glyph but the last, which counts in full: widths 6, 7 and 5 give an inner width of
    * 11 before the last glyph and a labelWidth of 16.
    */
   private static void layoutLabel() {
      labelCharWidths = new int[(labelText = Config.prepareText(Config.getString(labelTextId))).length];
      labelWidth = 0;
      labelInnerWidth = 0;
      selectFontDefaultColor(8);

      for(byte i = 0; i < labelCharWidths.length; ++i) {
         labelCharWidths[i] = Config.glyphWidth(labelText, i, i);
         if (i == labelCharWidths.length - 1) {
            labelInnerWidth = labelWidth;
            labelWidth += labelCharWidths[i];
         } else {
            labelWidth += labelCharWidths[i] - 1;
         }
      }

      byte last = (byte)(labelText.length - 1);
      selectFontDefaultColor(9);
      // Adds half the font-9 widths of the first and last glyphs, which leaves font 9 selected
      // when this method returns.
      labelInnerWidth += (Config.glyphWidth(labelText, 0, 0) + Config.glyphWidth(labelText, last, last)) / 2;
   }

   public static void drawLabel(Graphics graphics, int textId, int x, int y, int anchor) {
      // Layout must happen before the anchor uses labelWidth and before the loops below, which
      // index labelText and labelCharWidths; with labelTextId still -1 and no prior layout those
      // arrays are null.
      if (labelTextId != textId) {
         labelTextId = textId;
         layoutLabel();
      }

      // The label width is the font-8 width. The anchor's horizontal bits are applied here and
      // then stripped, so each glyph can be anchored within its own cell.
      if ((anchor & Graphics.HCENTER) > 0) {
         x -= labelWidth / 2;
      } else if ((anchor & Graphics.RIGHT) > 0) {
         x -= labelWidth;
      }

      // Clears the horizontal anchor bits.
      anchor = anchor ^ Graphics.LEFT & anchor ^ Graphics.RIGHT & anchor ^ Graphics.HCENTER & anchor;

      int charX = x;
      selectFontDefaultColor(9);

      // Font-9 pass, with each glyph centred on its font-8 cell as in drawLines; unlike drawLines,
      // the offsets are added here.
      for(byte i = 0; i < labelText.length; ++i) {
         Config.drawGlyphs(graphics, labelText, charX + labelCharWidths[i] / 2 + offsetX, y + offsetY, i, i, anchor | Graphics.HCENTER);
         charX += labelCharWidths[i] - 1;
      }

      // The font-8 pass moves 2 pixels down for a bottom anchor and 2 pixels up for a top anchor;
      // a vertically centred label keeps the same y.
      if ((anchor & Graphics.BOTTOM) > 0) {
         y += 2;
      } else if ((anchor & Graphics.TOP) > 0) {
         y -= 2;
      }

      charX = x;
      selectFontDefaultColor(8);

      for(byte i = 0; i < labelText.length; ++i) {
         Config.drawGlyphs(graphics, labelText, charX + offsetX, y + offsetY, i, i, anchor | Graphics.LEFT);
         charX += labelCharWidths[i] - 1;
      }

      resetClip(graphics);
   }

   /**
    * The button is labelInnerWidth + 32 wide: an 8-pixel cap from image 97 at each end, with a
    * 37-pixel slice tiled between them. With labelInnerWidth 40 the width is 72, the middle is 56
    * (one tile plus 19), and the right cap starts at x + 64.
    */
   public static void drawButton(Graphics graphics, int textId, int x, int y, int anchor) {
      // Laying out first makes the width known, and the drawLabel call below then finds the same
      // id already cached.
      if (labelTextId != textId) {
         labelTextId = textId;
         layoutLabel();
      }

      if ((anchor & Graphics.HCENTER) > 0) {
         x -= (labelInnerWidth + 32) / 2;
      } else if ((anchor & Graphics.RIGHT) > 0) {
         x -= labelInnerWidth + 32;
      }

      int left = x;
      anchor = anchor ^ Graphics.LEFT & anchor ^ Graphics.RIGHT & anchor ^ Graphics.HCENTER & anchor;
      drawRegion(graphics, Sprites.getImage(97), 0, 0, 8, 27, 0, x, y, anchor | Graphics.LEFT);
      x += 8;
      int right = tileHorizontal(graphics, Sprites.getImage(97), 9, 0, 37, 27, x, y, labelInnerWidth + 32 - 8 - 8, anchor | Graphics.LEFT);
      drawRegion(graphics, Sprites.getImage(97), 47, 0, 8, 27, 0, right, y, anchor | Graphics.LEFT);
      // Reduces y to the top of the 27-pixel button, so the label can be centred at y + 13
      // whatever the vertical anchor.
      if ((anchor & Graphics.VCENTER) > 0) {
         y -= 13;
      } else if ((anchor & Graphics.BOTTOM) > 0) {
         y -= 27;
      }

      // The label is centred on the button's midpoint, left + (32 + labelInnerWidth) / 2.
      drawLabel(graphics, textId, left + (32 + labelInnerWidth >> 1), y + 13, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Draws one digit centred in a 16x16 box, with the optional image 75 behind it; the anchor is
    * first reduced to the box's top-left corner.
    */
   public static void drawDigitBadge(Graphics graphics, int digit, int x, int y, int anchor, boolean withBackground) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= 8;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= 16;
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         y -= 8;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= 16;
      }

      if (withBackground) {
         drawImage(Sprites.getImage(75), x, y, Graphics.TOP | Graphics.LEFT, graphics);
      }

      // Digits 1 to 9 map to rows 0 to 8, so digit must lie in that range.
      --digit;
      drawRegion(graphics, Sprites.getImage(74), digitRects[digit][0], 0, digitRects[digit][1], 11, 0, x + 8, y + 8, Graphics.HCENTER | Graphics.VCENTER);
   }

   public static void drawFrame(Graphics graphics, int colorIndex) {
      drawFrameImage(graphics, Sprites.getImage(36), colorIndex);
   }

   /**
    * Fills the screen with the chosen colour, then builds a 29-pixel top bar and a 17-pixel bottom
    * bar. Each bar has an 81-pixel left cap, an 84-pixel right cap and a 9-pixel slice tiled over
    * screenWidth - 165 between them. Subtracting the offsets puts everything in screen
    * coordinates; a 240-pixel screen tiles 75 pixels, eight slices plus 3.
    */
   public static void drawFrameImage(Graphics graphics, Image image, int colorIndex) {
      graphics.setColor(backgroundColors[colorIndex]);
      graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
      tileHorizontal(graphics, image, 82, 0, 9, 29, 81 - offsetX, 0 - offsetY, Config.screenWidth - 165, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, image, 0, 0, 81, 29, 0, 0 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, image, 92, 0, 84, 29, 0, Config.screenWidth - 84 - offsetX, 0 - offsetY, Graphics.TOP | Graphics.LEFT);
      tileHorizontal(graphics, image, 82, 30, 9, 17, 81 - offsetX, Config.screenHeight - offsetY, Config.screenWidth - 165, Graphics.BOTTOM | Graphics.LEFT);
      drawRegion(graphics, image, 0, 30, 81, 17, 0, 0 - offsetX, Config.screenHeight - offsetY, Graphics.BOTTOM | Graphics.LEFT);
      drawRegion(graphics, image, 92, 30, 84, 17, 0, Config.screenWidth - offsetX, Config.screenHeight - offsetY, Graphics.BOTTOM | Graphics.RIGHT);
   }

   public static void drawSoftKeys(Graphics graphics, byte leftKey, byte rightKey) {
      // A key of -1 leaves that side empty. Icons are centred 11 pixels in from each side and 8
      // pixels above the bottom, in screen coordinates.
      if (leftKey != -1) {
         drawRegion(graphics, Sprites.getImage(2), softKeyRects[leftKey][0], 0, softKeyRects[leftKey][1], softKeyRects[leftKey][2], 0, 11 - offsetX, Config.screenHeight - 8 - offsetY, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (rightKey != -1) {
         drawRegion(graphics, Sprites.getImage(2), softKeyRects[rightKey][0], 0, softKeyRects[rightKey][1], softKeyRects[rightKey][2], 0, Config.screenWidth - 11 - offsetX, Config.screenHeight - 8 - offsetY, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public static void drawSoftKeyCorners(Graphics graphics) {
      // Redraws only the 30-pixel outer ends of the bottom bar, the area under the soft-key icons.
      drawRegion(graphics, Sprites.getImage(36), 0, 30, 30, 17, 0, 0 - offsetX, Config.screenHeight - offsetY, Graphics.BOTTOM | Graphics.LEFT);
      drawRegion(graphics, Sprites.getImage(36), 146, 30, 30, 17, 0, Config.screenWidth - offsetX, Config.screenHeight - offsetY, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Restarts the circle growth and scrolls back to the first line.
    */
   public static void resetDialog() {
      circleSize = 0;
      dialogFirstLine = 0;
   }

   public static void drawDialog(Graphics graphics, int textId) {
      graphics.setColor(230, 209, 170);
      fillRect(graphics, 6, 41, 163, 69);
      setClip(graphics, 6, 41, 163, 69);
      graphics.setColor(249, 238, 239);
      // The arc's bounding box keeps its bottom-right corner at layout (105, 125) and grows up and
      // to the left, clipped to the panel; six calls after a reset it reaches 120.
      graphics.fillArc(105 - circleSize + offsetX, 125 - circleSize + offsetY, circleSize, circleSize, 0, 360);
      if (circleSize < 120) {
         circleSize += 20;
      }

      selectFont(0, 0, -2);
      // The text and portrait appear only once the circle is full; hasMoreText is set when the text
      // box reports it could not draw all remaining text.
      if (circleSize == 120) {
         drawImage(Sprites.getImage(29), 100, 89, Graphics.BOTTOM | Graphics.LEFT, graphics);
         hasMoreText = !drawTextBox(graphics, textId, 10, 40, 80, 69, dialogFirstLine, Graphics.TOP | Graphics.LEFT);
      }

      // The scroll markers sit just above and below the panel, at layout y 31 and 110. Until the
      // circle is full again, hasMoreText keeps its value from the previous call.
      if (dialogFirstLine > 0) {
         drawRegion(graphics, Sprites.getImage(7), arrowFrames[0][0], arrowFrames[0][1], arrowFrames[0][2], arrowFrames[0][3], 0, 5, 31, Graphics.TOP | Graphics.LEFT);
      }

      if (hasMoreText) {
         drawRegion(graphics, Sprites.getImage(7), arrowFrames[1][0], arrowFrames[1][1], arrowFrames[1][2], arrowFrames[1][3], 0, 5, 110, Graphics.TOP | Graphics.LEFT);
      }

      // The portrait is clipped to the right part of the panel and drawn with clipMode 1, so that
      // clip stays in force. Only the head animation runs, and it shares the main character's tick
      // and timers; drawCharacterAt resets the clip afterwards.
      setClip(graphics, 97, 42, 70, 68);
      drawCharacterAt(graphics, 0, 1, 0, false, true, false, false, -3, 5, characterVariant);
      resetClip(graphics);
      graphics.setColor(2827570);
      // The border outline and four 3x3 corner pieces come from image 30. drawRect takes raw
      // coordinates, so the offsets are added by hand here.
      graphics.drawRect(5 + offsetX, 40 + offsetY, 165, 71);
      drawRegion(graphics, Sprites.getImage(30), 0, 0, 3, 3, 0, 5, 40, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, Sprites.getImage(30), 4, 0, 3, 3, 0, 167, 40, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, Sprites.getImage(30), 4, 4, 3, 3, 0, 167, 108, Graphics.TOP | Graphics.LEFT);
      drawRegion(graphics, Sprites.getImage(30), 0, 4, 3, 3, 0, 5, 108, Graphics.TOP | Graphics.LEFT);
      resetClip(graphics);
   }

   /**
    * Fonts 4, 6, 8 and 9 take variant Sprites.lastSelection - 1, and every other font gets -1. The
    * colour is the font's default from Config.fontColors.
    */
   public static void selectFontDefaultColor(int font) {
      switch(font) {
      case 4:
      case 6:
      case 8:
      case 9:
         Config.setFont(font, Sprites.lastSelection - 1, Config.fontColors[font]);
         return;
      default:
         Config.setFont(font, -1, Config.fontColors[font]);
      }
   }

   // A color of -2 selects the font's default color.
   public static void selectFontColor(int font, int color) {
      if (color == -2) {
         color = Config.fontColors[font];
      }

      switch(font) {
      case 4:
      case 6:
      case 8:
      case 9:
         Config.setFont(font, Sprites.lastSelection - 1, color);
         return;
      default:
         Config.setFont(font, -1, color);
      }
   }

   /**
    * For fonts 4, 6, 8 and 9, the variant argument is ignored in favour of Sprites.lastSelection -
    * 1.
    */
   public static void selectFont(int font, int variant, int color) {
      if (color == -2) {
         color = Config.fontColors[font];
      }

      switch(font) {
      case 4:
      case 6:
      case 8:
      case 9:
         Config.setFont(font, Sprites.lastSelection - 1, color);
         return;
      default:
         Config.setFont(font, variant, color);
      }
   }
}
