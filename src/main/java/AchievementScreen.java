/*
 * Keeps 25 unlock flags for an award map, works out from a score and four rows of values which
 * awards have just been earned, and draws the map with a view that glides to the award in focus.
 * Every setupSlot slot must run, in increasing order, before startStage, update, onKey or render,
 * because they read the sprites, positions, font, timeline and canvas it loads. updateActions and
 * selectCommand set flags, stage and the award codes that callers read back through
 * getPendingActions and getLastCommand. startStage then lays out the text for stage, update moves
 * the view toward positions[stage] and reports when the screen should close, and writeFlags and
 * readFlags store the flags in one fixed order.
 */
import javax.microedition.lcdui.Graphics;

public final class AchievementScreen {
   /**
    * Screen stored by the last setupSlot slot; update reads its state and saves through it when a
    * quit is requested.
    */
   private static DcChallengeScreen canvas;
   /**
    * Flags 0 to 2 are set together on a full reset and 3 to 6 follow score thresholds. 7–9, 10–12,
    * 13–15 and 16–18 are four row groups, where the lowest index of each triple is set by every
    * level and the highest only by level 1. 19 to 21 are the combined awards and 22 to 24 the
    * one-time commands.
    */
   private static boolean[] flags = new boolean[25];
   /**
    * Up to two award codes queued by updateActions; -1 marks an empty slot, and a further award in
    * the same call overwrites slot 1.
    */
   private static int[] pendingActions = new int[]{-1, -1};
   /**
    * Item code unlocked by the latest selectCommand, or -1 when that call unlocked nothing.
    */
   private static int lastCommand = -1;
   /**
    * Indexed by stage, so this length of 12 is the wrap bound in onKey and sizes the title cache.
    */
   public static final int[] titleKeys = new int[]{190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201};
   /**
    * Filled lazily, one stage at a time, by layoutText; clearText drops it so the strings are
    * fetched again.
    */
   private static String[] titleCache;
   public static final int[] hintKeys = new int[]{202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213};
   private static String[] hintCache;
   /**
    * Parallel to itemCodes: render draws sprites[i] for flags[i], and entries 0 to 2 serve as the
    * placeholders for locked entries.
    */
   private static AnimationPlayer[] sprites;
   /**
    * One code per flag; the same index selects the sprite loaded in setupSlot and the award code
    * queued when that flag is earned.
    */
   public static final int[] itemCodes = new int[]{262316, 262313, 262289, 262292, 262296, 262308, 262297, 262300, 262311, 262305, 262291, 262307, 262294, 262309, 262288, 262314, 262318, 262315, 262301, 262290, 262303, 262319, 262306, 262299, 262293};
   /**
    * Set by onKey on the quit key and acted on by the next update; startStage clears it.
    */
   private static boolean quitRequested;
   private static AnimationPlayer background;
   private static AnimationPlayer mapLayer;
   private static AnimationPlayer hudLeft;
   private static AnimationPlayer hudRight;
   /**
    * One [x, y] row per frame rectangle of mapLayer. The row index matches the stage value set
    * when the corresponding award is earned, which is what lets update glide to positions[stage].
    */
   private static int[][] positions;
   /**
    * Taken from the marker sprite in setupSlot and used by layoutText to place the focus point and
    * the text block.
    */
   private static int bottomMargin;
   private static int topMargin;
   private static PageView timeline;
   private static Font2 font;
   /**
    * Award in focus, from 0 to 11; it selects the title, hint, animated sprite and map position.
    */
   public static int stage = 0;
   /**
    * Map point currently under the focus point; update moves it toward positions[stage].
    */
   private static int viewX;
   private static int viewY;
   private static String[] wrappedLines;
   /**
    * Screen point where map point (viewX, viewY) is drawn; render shifts the whole map by target
    * minus view.
    */
   private static int targetX;
   private static int targetY;
   private static int textX;
   private static int textY;
   private static int menuY;
   private static int textWidth;
   private static int textHeight;
   /**
    * Milliseconds gathered since the last view step; reset to 0 at each step.
    */
   private static int frameTicks;

   public static boolean[] getFlags() {
      return flags;
   }

   public static int[] getPendingActions() {
      return pendingActions;
   }

   /**
    * Callers empty a slot once they have handled its award; index must be 0 or 1.
    */
   public static void clearPendingAction(int index) {
      pendingActions[index] = -1;
   }

   public static int getLastCommand() {
      return lastCommand;
   }

   public static void resetStage() {
      stage = 0;
   }

   /**
    * One slot per item sprite plus 12 others: 12 + 25 = 37, so setupSlot is run for slots 0 to 36.
    */
   public static final int getSpriteCount() {
      return 12 + itemCodes.length;
   }

   // Loads one resource per call; slot numbers run from 0 to getSpriteCount() - 1.
   public static final void setupSlot(int slot, Font2 newFont, DcChallengeScreen newCanvas) {
      Resources resources = Resources.getInstance();
      int count = itemCodes.length;
      // Order matters: slot 0 allocates the array that slots 1 to 25 fill, and slot count + 7
      // reads the frames of mapLayer loaded in slot count + 4.
      if(slot == 0) {
         sprites = new AnimationPlayer[count];
      } else if(slot >= 1 && slot <= count) {
         sprites[slot - 1] = resources.getAnimation(itemCodes[slot - 1]);
      } else if(slot == count + 1) {
         font = newFont;
      } else if(slot == count + 2) {
         hudLeft = resources.getAnimation(196773);
      } else if(slot == count + 3) {
         hudRight = resources.getAnimation(196857);
      } else if(slot == count + 4) {
         mapLayer = resources.getAnimation(262312);
      } else if(slot == count + 5) {
         // nothing to load for this slot
      } else if(slot == count + 6) {
         background = new AnimationPlayer(196897);
      } else if(slot == count + 7) {
         Rect[] frames;
         // Copies the x and y of each mapLayer frame, one row per frame.
         positions = new int[(frames = mapLayer.getCurrentFrames()).length][2];

         for(int i = 0; i < frames.length; ++i) {
            positions[i][0] = frames[i].x;
            positions[i][1] = frames[i].y;
         }
      } else if(slot == count + 8) {
         new AnimationPlayer();
         // Only measurements of this marker are kept: the height of its first frame becomes
         // topMargin and its anchor Y becomes bottomMargin.
         AnimationPlayer marker = new AnimationPlayer(ResourceText.getSprite(262321, false), false);
         Rect[] frames = marker.getCurrentFrames();
         topMargin = frames[0].height;
         bottomMargin = marker.getAnchorY();
      } else if(slot == count + 9) {
         // startStage, update and onKey all call into the timeline; it covers the screen above the
         // soft keys.
         timeline = new PageView();
         timeline.init(0, 5, 3);
         timeline.settings[1] = 5;
         timeline.setLayout(2);
         timeline.setBounds(0, 0, Display.getWidth(), Display.getHeight() - Display.getSoftKeyHeight());
      } else if(slot == count + 10) {
         // nothing to load for this slot
      } else if(slot == count + 11) {
         // Last slot; update dereferences canvas once a quit is requested.
         canvas = newCanvas;
      }

   }

   /**
    * Clears group one's levels; unlike the other group resets, it sets flags[3], the first score
    * flag, to true rather than false.
    */
   private static void resetGroupOne() {
      flags[3] = true;
      flags[7] = false;
      flags[8] = false;
      flags[9] = false;
   }

   private static void resetGroupTwo() {
      flags[4] = false;
      flags[10] = false;
      flags[11] = false;
      flags[12] = false;
   }

   private static void resetGroupThree() {
      flags[5] = false;
      flags[13] = false;
      flags[14] = false;
      flags[15] = false;
   }

   private static void resetGroupFour() {
      flags[6] = false;
      flags[16] = false;
      flags[17] = false;
      flags[18] = false;
   }

   /**
    * Level 1 sets flags 7 to 9, level 2 sets 7 and 8 and clears 9, and level 3 sets only 7 and
    * clears 8 and 9; any other level changes nothing. Stage 1 selects group one's map position and
    * text.
    */
   private static void selectGroupOne(int level) {
      if(level == 1) {
         flags[9] = true;
         flags[8] = true;
         flags[7] = true;
         stage = 1;
      } else if(level == 2) {
         flags[9] = false;
         flags[8] = true;
         flags[7] = true;
         stage = 1;
      } else if(level == 3) {
         flags[9] = false;
         flags[8] = false;
         flags[7] = true;
         stage = 1;
      }

   }

   /**
    * Same pattern on flags 10 to 12, with stage 3.
    */
   private static void selectGroupTwo(int level) {
      if(level == 1) {
         flags[12] = true;
         flags[11] = true;
         flags[10] = true;
         stage = 3;
      } else if(level == 2) {
         flags[12] = false;
         flags[11] = true;
         flags[10] = true;
         stage = 3;
      } else if(level == 3) {
         flags[12] = false;
         flags[11] = false;
         flags[10] = true;
         stage = 3;
      }

   }

   /**
    * Same pattern on flags 13 to 15, with stage 5.
    */
   private static void selectGroupThree(int level) {
      if(level == 1) {
         flags[15] = true;
         flags[14] = true;
         flags[13] = true;
         stage = 5;
      } else if(level == 2) {
         flags[15] = false;
         flags[14] = true;
         flags[13] = true;
         stage = 5;
      } else if(level == 3) {
         flags[15] = false;
         flags[14] = false;
         flags[13] = true;
         stage = 5;
      }

   }

   /**
    * Same pattern on flags 16 to 18, with stage 7.
    */
   private static void selectGroupFour(int level) {
      if(level == 1) {
         flags[18] = true;
         flags[17] = true;
         flags[16] = true;
         stage = 7;
      } else if(level == 2) {
         flags[18] = false;
         flags[17] = true;
         flags[16] = true;
         stage = 7;
      } else if(level == 3) {
         flags[18] = false;
         flags[17] = false;
         flags[16] = true;
         stage = 7;
      }

   }

   /**
    * Commands 0, 1 and 2 unlock flags 22, 23 and 24 once each; a repeat or any other command
    * leaves lastCommand at -1 and stage unchanged. Example: the first selectCommand(1) sets
    * lastCommand to itemCodes[23] and stage to 9.
    */
   public static void selectCommand(int command) {
      lastCommand = -1;
      if(command == 0) {
         if(!flags[22]) {
            lastCommand = itemCodes[22];
            flags[22] = true;
            stage = 8;
         }
      } else if(command == 1) {
         if(!flags[23]) {
            lastCommand = itemCodes[23];
            flags[23] = true;
            stage = 9;
         }
      } else if(command == 2 && !flags[24]) {
         lastCommand = itemCodes[24];
         flags[24] = true;
         stage = 10;
      }

   }

   /**
    * Clears the queue, then checks the score thresholds, each row group and the combined awards in
    * that order, queueing each step's award. stage ends at the value set by the last award found,
    * and a null row resets its group's level flags.
    */
   public static void updateActions(int[] firstRow, int[] secondRow, int[] thirdRow, int[] fourthRow, int score) {
      pendingActions[0] = -1;
      pendingActions[1] = -1;
      int award = -1;
      // score thresholds unlock flags 3 to 6
      if(score >= 0) {
         // Only a threshold crossed upward earns an award; dropping below clears the flag so it
         // can be earned again. Example: with flags 3 to 6 clear, score 35 sets flags 3, 4 and 5
         // and leaves award = itemCodes[5] and stage = 4, from the last threshold crossed.
         if(!flags[3]) {
            flags[3] = true;
            award = itemCodes[3];
            stage = 0;
         }
      } else {
         flags[3] = false;
      }

      if(score >= 10) {
         if(!flags[4]) {
            flags[4] = true;
            award = itemCodes[4];
            stage = 2;
         }
      } else {
         flags[4] = false;
      }

      if(score >= 30) {
         if(!flags[5]) {
            flags[5] = true;
            award = itemCodes[5];
            stage = 4;
         }
      } else {
         flags[5] = false;
      }

      if(score >= 50) {
         if(!flags[6]) {
            flags[6] = true;
            award = itemCodes[6];
            stage = 6;
         }
      } else {
         flags[6] = false;
      }

      if(award != -1) {
         if(pendingActions[0] == -1) {
            pendingActions[0] = award;
         } else {
            pendingActions[1] = award;
         }
      }

      // each row can earn level 1 (all 5), level 2 (only 3 to 5) or level 3 (no 0 from the first 1 or 2)
      checkFirst: {
         // Every exit sets award. A break that unlocks a level keeps its item code, and every
         // other path, including a null or empty row, ends with award = -1.
         if(firstRow != null) {
            // A pass that gets past the first two tests always ends in a break at the level 3
            // tests, so a non-empty row is judged in a single pass.
            for(int i = 0; i < firstRow.length; ++i) {
               // Level 1 scan: starting at a 5, every later entry up to the last must also be 5.
               // On a mismatch i jumps to that entry and j is pushed past the end to stop the
               // inner loop, so the level 2 test starts at the first non-5. Example: {5,5,5,5,5}
               // with flags 7 to 9 clear reaches j = 4 and awards itemCodes[9].
               if(!flags[9] && firstRow[i] == 5) {
                  for(int j = i + 1; j < firstRow.length; ++j) {
                     if(firstRow[j] == 5) {
                        if(j == firstRow.length - 1) {
                           selectGroupOne(1);
                           award = itemCodes[9];
                           break checkFirst;
                        }
                     } else {
                        i = j;
                        j = firstRow.length;
                     }
                  }
               }

               // Level 2: every value from entry i to the end is 3, 4 or 5. Example: {5,5,3,4,5}
               // leaves the level 1 scan with i = 2, and j runs from 2 to 4 with no mismatch, so
               // group one gets level 2 and award itemCodes[8].
               if(!flags[8] && (firstRow[i] == 3 || firstRow[i] == 4)) {
                  for(int j = i; j < firstRow.length; ++j) {
                     if(firstRow[j] != 3 && firstRow[j] != 4 && firstRow[j] != 5) {
                        i = j;
                        j = firstRow.length;
                     } else if(j == firstRow.length - 1) {
                        selectGroupOne(2);
                        award = itemCodes[8];
                        break checkFirst;
                     }
                  }
               }

               // Any earlier level of this group blocks level 3, because each selectGroupOne level
               // sets flags[7].
               if(flags[7]) {
                  award = -1;
                  break checkFirst;
               }

               // Level 3 needs the entry at i to be 1 or 2 and no 0 from there to the end.
               // Example: {2,1,3,4,5} passes, while {1,3,0} fails at j = 2.
               if(firstRow[i] != 1 && firstRow[i] != 2) {
                  award = -1;
                  break checkFirst;
               }

               for(int j = i; j < firstRow.length; ++j) {
                  if(firstRow[j] == 0) {
                     award = -1;
                     break checkFirst;
                  }

                  if(j == firstRow.length - 1) {
                     selectGroupOne(3);
                     award = itemCodes[7];
                     break checkFirst;
                  }
               }
            }
         } else {
            resetGroupOne();
         }

         // Reached only when the row is null or empty, so nothing is queued for this group.
         award = -1;
      }

      // Slot 0 takes the first award of this call; any later one goes to slot 1, replacing
      // whatever was queued there earlier in the call.
      if(award != -1) {
         if(pendingActions[0] == -1) {
            pendingActions[0] = award;
         } else {
            pendingActions[1] = award;
         }
      }

      checkSecond: {
         // Same tests as group one, on flags 10 to 12 with stage 3; only the flag indexes, item
         // codes and stage differ.
         if(secondRow != null) {
            for(int i = 0; i < secondRow.length; ++i) {
               if(!flags[12] && secondRow[i] == 5) {
                  for(int j = i + 1; j < secondRow.length; ++j) {
                     if(secondRow[j] == 5) {
                        if(j == secondRow.length - 1) {
                           selectGroupTwo(1);
                           award = itemCodes[12];
                           break checkSecond;
                        }
                     } else {
                        i = j;
                        j = secondRow.length;
                     }
                  }
               }

               if(!flags[11] && (secondRow[i] == 3 || secondRow[i] == 4)) {
                  for(int j = i; j < secondRow.length; ++j) {
                     if(secondRow[j] != 3 && secondRow[j] != 4 && secondRow[j] != 5) {
                        i = j;
                        j = secondRow.length;
                     } else if(j == secondRow.length - 1) {
                        selectGroupTwo(2);
                        award = itemCodes[11];
                        break checkSecond;
                     }
                  }
               }

               if(flags[10]) {
                  award = -1;
                  break checkSecond;
               }

               if(secondRow[i] != 1 && secondRow[i] != 2) {
                  award = -1;
                  break checkSecond;
               }

               for(int j = i; j < secondRow.length; ++j) {
                  if(secondRow[j] == 0) {
                     award = -1;
                     break checkSecond;
                  }

                  if(j == secondRow.length - 1) {
                     selectGroupTwo(3);
                     award = itemCodes[10];
                     break checkSecond;
                  }
               }
            }
         } else {
            resetGroupTwo();
         }

         award = -1;
      }

      if(award != -1) {
         if(pendingActions[0] == -1) {
            pendingActions[0] = award;
         } else {
            pendingActions[1] = award;
         }
      }

      checkThird: {
         // Same tests again, on flags 13 to 15 with stage 5.
         if(thirdRow != null) {
            for(int i = 0; i < thirdRow.length; ++i) {
               if(!flags[15] && thirdRow[i] == 5) {
                  for(int j = i + 1; j < thirdRow.length; ++j) {
                     if(thirdRow[j] == 5) {
                        if(j == thirdRow.length - 1) {
                           selectGroupThree(1);
                           award = itemCodes[15];
                           break checkThird;
                        }
                     } else {
                        i = j;
                        j = thirdRow.length;
                     }
                  }
               }

               if(!flags[14] && (thirdRow[i] == 3 || thirdRow[i] == 4)) {
                  for(int j = i; j < thirdRow.length; ++j) {
                     if(thirdRow[j] != 3 && thirdRow[j] != 4 && thirdRow[j] != 5) {
                        i = j;
                        j = thirdRow.length;
                     } else if(j == thirdRow.length - 1) {
                        selectGroupThree(2);
                        award = itemCodes[14];
                        break checkThird;
                     }
                  }
               }

               if(flags[13]) {
                  award = -1;
                  break checkThird;
               }

               if(thirdRow[i] != 1 && thirdRow[i] != 2) {
                  award = -1;
                  break checkThird;
               }

               for(int j = i; j < thirdRow.length; ++j) {
                  if(thirdRow[j] == 0) {
                     award = -1;
                     break checkThird;
                  }

                  if(j == thirdRow.length - 1) {
                     selectGroupThree(3);
                     award = itemCodes[13];
                     break checkThird;
                  }
               }
            }
         } else {
            resetGroupThree();
         }

         award = -1;
      }

      if(award != -1) {
         if(pendingActions[0] == -1) {
            pendingActions[0] = award;
         } else {
            pendingActions[1] = award;
         }
      }

      checkFourth: {
         // Same tests again, on flags 16 to 18 with stage 7.
         if(fourthRow != null) {
            for(int i = 0; i < fourthRow.length; ++i) {
               if(!flags[18] && fourthRow[i] == 5) {
                  for(int j = i + 1; j < fourthRow.length; ++j) {
                     if(fourthRow[j] == 5) {
                        if(j == fourthRow.length - 1) {
                           selectGroupFour(1);
                           award = itemCodes[18];
                           break checkFourth;
                        }
                     } else {
                        i = j;
                        j = fourthRow.length;
                     }
                  }
               }

               if(!flags[17] && (fourthRow[i] == 3 || fourthRow[i] == 4)) {
                  for(int j = i; j < fourthRow.length; ++j) {
                     if(fourthRow[j] != 3 && fourthRow[j] != 4 && fourthRow[j] != 5) {
                        i = j;
                        j = fourthRow.length;
                     } else if(j == fourthRow.length - 1) {
                        selectGroupFour(2);
                        award = itemCodes[17];
                        break checkFourth;
                     }
                  }
               }

               if(flags[16]) {
                  award = -1;
                  break checkFourth;
               }

               if(fourthRow[i] != 1 && fourthRow[i] != 2) {
                  award = -1;
                  break checkFourth;
               }

               for(int j = i; j < fourthRow.length; ++j) {
                  if(fourthRow[j] == 0) {
                     award = -1;
                     break checkFourth;
                  }

                  if(j == fourthRow.length - 1) {
                     selectGroupFour(3);
                     award = itemCodes[16];
                     break checkFourth;
                  }
               }
            }
         } else {
            resetGroupFour();
         }

         award = -1;
      }

      if(award != -1) {
         if(pendingActions[0] == -1) {
            pendingActions[0] = award;
         } else {
            pendingActions[1] = award;
         }
      }

      // the same level reached in all four rows earns a combined award
      award = -1;
      // The three checks run in order and each one overrides award, so only the highest newly
      // reached combined award is queued. Each also sets the lower combined flags and clears the
      // higher ones. Example: all four groups at level 1 with flags 19 to 21 clear pass all three
      // checks, set flags 19 to 21 and queue only itemCodes[21].
      if(flags[7] && flags[10] && flags[13] && flags[16] && !flags[19]) {
         flags[19] = true;
         flags[20] = false;
         flags[21] = false;
         stage = 11;
         award = itemCodes[19];
      }

      if(flags[8] && flags[11] && flags[14] && flags[17] && !flags[20]) {
         flags[19] = true;
         flags[20] = true;
         flags[21] = false;
         stage = 11;
         award = itemCodes[20];
      }

      if(flags[9] && flags[12] && flags[15] && flags[18] && !flags[21]) {
         flags[19] = true;
         flags[20] = true;
         flags[21] = true;
         stage = 11;
         award = itemCodes[21];
      }

      if(award != -1) {
         if(pendingActions[0] == -1) {
            pendingActions[0] = award;
         } else {
            pendingActions[1] = award;
         }
      }

   }

   /**
    * Needs every setupSlot slot done, since it uses timeline, positions and font. The view starts
    * at positions[0] and update then glides it to positions[newStage]; newStage must lie from 0 to
    * 11 to index the string tables.
    */
   public static final void startStage(int newStage) {
      quitRequested = false;
      stage = newStage;
      timeline.reset();
      viewX = positions[0][0];
      viewY = positions[0][1];
      layoutText();
   }

   /**
    * Text is the stage's title, the two characters backslash and n, and its hint, wrapped to the
    * screen width. The block is then narrowed to its widest line plus two line heights and placed
    * vertically from topMargin.
    */
   private static final void layoutText() {
      int screenWidth = Display.getWidth();
      int centerX = screenWidth >> 1;
      int screenHeight = Display.getHeight();
      int lineHeight = font.getHeight();
      textWidth = screenWidth;
      StringBuffer buffer = new StringBuffer();
      int index = stage;
      if(titleCache == null) {
         titleCache = new String[titleKeys.length];
      }

      if(titleCache[index] == null) {
         titleCache[index] = Display.getString(titleKeys[index]);
      }

      buffer.append(titleCache[index]).append("\\n");
      index = stage;
      if(hintCache == null) {
         hintCache = new String[hintKeys.length];
      }

      if(hintCache[index] == null) {
         hintCache[index] = Display.getString(hintKeys[index]);
      }

      buffer.append(hintCache[index]);
      String text = buffer.toString();
      wrappedLines = PageView.wrapText(text, font, textWidth);
      int maxWidth = 0;

      for(int i = 0; i < wrappedLines.length; ++i) {
         int lineWidth;
         // Example: with a 240-pixel screen, 12-pixel lines and a widest line of 150 pixels, the
         // padded width is 174, which then replaces textWidth.
         if((lineWidth = font.stringWidth(wrappedLines[i]) + lineHeight + lineHeight) > maxWidth) {
            maxWidth = lineWidth;
         }
      }

      if(maxWidth < textWidth) {
         textWidth = maxWidth;
      }

      textHeight = lineHeight * wrappedLines.length;
      // Example: screen height 320, topMargin 40 and three 12-pixel lines give textHeight 36, gap
      // (320 - 40 - 36) / 3 = 81 and menuY 40 + 162 = 202.
      int gap = (screenHeight - topMargin - textHeight) / 3;
      menuY = topMargin + gap + gap;
      // A four-line block is raised by half a line height.
      if(wrappedLines.length == 4) {
         menuY -= lineHeight >> 1;
      }

      textX = centerX;
      textY = menuY;
      targetX = centerX;
      // The map point under the view is drawn here, one gap below bottomMargin and centred across
      // the screen.
      targetY = bottomMargin + gap;
   }

   /**
    * Returns -1 while the screen stays open. After a quit request it returns 38 or 39 when it
    * mutes and saves, and -3 otherwise.
    */
   public static final int update(int delta) {
      sprites[stage].advance(delta);
      hudLeft.advance(delta);
      hudRight.advance(delta);
      // A view step happens at most once per 33 ms of gathered time, and it uses the whole
      // gathered time as elapsed.
      if((frameTicks += delta) >= 33) {
         int elapsed = frameTicks;
         frameTicks = 0;
         int goalX = positions[stage][0];
         int goalY = positions[stage][1];
         int distanceX = goalX - viewX;
         int distanceY = goalY - viewY;
         // move the view a fraction of the remaining distance, at least one pixel
         int stepX = distanceX * elapsed >> 8;
         int stepY = distanceY * elapsed >> 8;
         // The shift divides by 256 and rounds toward negative infinity: distance 100 with elapsed
         // 40 gives 4000 >> 8 = 15, while -100 gives -16. Steps from -1 to 1 are replaced by
         // exactly one pixel toward the goal, so the view still arrives when little distance
         // remains.
         if(stepX <= 1 && stepX >= -1) {
            if(distanceX > 0) {
               ++viewX;
            } else if(distanceX < 0) {
               --viewX;
            }
         } else {
            viewX += stepX;
         }

         if(stepY <= 1 && stepY >= -1) {
            if(distanceY > 0) {
               ++viewY;
            } else if(distanceY < 0) {
               --viewY;
            }
         } else {
            viewY += stepY;
         }
      }

      timeline.update(delta);
      // SoundPlayer.hide runs on every quit; muting and saving happen only when not already muted
      // and the canvas state is not 0.
      if(quitRequested) {
         SoundPlayer.hide();
         if(!DcChallengeScreen.isMuted() && canvas.getState() != 0) {
            DcChallengeScreen.setMuted(true);
            canvas.saveData();
            if(DcChallengeScreen.isChallengeMode()) {
               return 38;
            }

            return 39;
         } else {
            return -3;
         }
      } else {
         return -1;
      }
   }

   /**
    * Every key goes to the timeline first. Type 3 with key 5 requests the quit that update acts
    * on. Type 0 with game action 52 or 54 steps stage down or up through 0 to 11, wrapping at both
    * ends, and lays out the new text; for example, stage 0 with action 52 gives stage 11.
    */
   public static final void onKey(int key, int type) {
      int action = Display.getGameAction(key);
      timeline.handleKey(key, type);
      if(type == 3 && key == 5) {
         quitRequested = true;
      }

      if(type == 0) {
         if(action == 52) {
            --stage;
            if(stage < 0) {
               stage = titleKeys.length - 1;
            }

            layoutText();
         } else if(action == 54) {
            ++stage;
            if(stage >= titleKeys.length) {
               stage = 0;
            }

            layoutText();
         }
      }

   }

   /**
    * Draws the tiled background, the map, one sprite per award entry, the side HUD pieces and the
    * wrapped text, with every map element shifted by target minus view.
    */
   public static final void render(Graphics graphics) {
      int originX = targetX - viewX;
      int originY = targetY - viewY;
      if(background != null) {
         int screenWidth = Display.getWidth();
         int screenHeight = Display.getHeight();
         // The box size serves as the tile step, and the hot spot as the offset added to each
         // paint position.
         int tileWidth = background.getWidth();
         int tileHeight = background.getHeight();
         int offsetX = background.getAnchorX();
         int offsetY = background.getAnchorY();
         // Java's % keeps the sign of the left operand, so a positive remainder is moved one tile
         // left to make the first tile start at or before the screen edge. Example: originX 50
         // with 32-pixel tiles gives 18, then -14, so tiles land at -14, 18, 50 and so on; originX
         // -50 gives -18, unchanged.
         int startX = originX % tileWidth;
         int startY = originY % tileHeight;
         if(startX > 0) {
            startX -= tileWidth;
         }

         if(startY > 0) {
            startY -= tileHeight;
         }

         for(int y = startY; y < screenHeight; y += tileHeight) {
            for(int x = startX; x < screenWidth; x += tileWidth) {
               background.paintAt(graphics, x + offsetX, y + offsetY);
            }
         }
      }

      mapLayer.paintAt(graphics, originX, originY);
      new AnimationPlayer();

      // Walks flag indexes 3 to 24; entries 0 to 2 are drawn only as placeholders for locked
      // entries.
      for(int index = 3; index < itemCodes.length; ++index) {
         AnimationPlayer sprite;
         int spriteX;
         int spriteY;
         if(flags[index]) {
            // a group shows its highest unlocked level
            if(index == 7 || index == 10 || index == 13 || index == 16 || index == 19) {
               // A group head consumes its whole triple: index ends on the group's last flag, so
               // the loop moves on to the next group. Example: flags 7 and 8 set with 9 clear
               // draws sprites[8] and leaves index 9, while flag 7 alone draws sprites[7] and also
               // leaves index 9.
               sprite = sprites[index];
               if(!flags[index + 1]) {
                  index += 2;
               } else {
                  ++index;
                  sprite = sprites[index];
                  if(!flags[index + 1]) {
                     ++index;
                  } else {
                     ++index;
                     sprite = sprites[index];
                  }
               }
            } else {
               sprite = sprites[index];
            }

            // All three levels of a group map to the same position, so the index the walk ends on
            // does not change where the sprite is drawn.
            spriteX = getSpriteX(index);
            spriteY = getSpriteY(index);
         } else {
            // locked entries use one of the three placeholder sprites
            AnimationPlayer current;
            // Comparison is by reference, and sprites[index] is one of the compared entries. With
            // distinct loaded objects, indexes 3 to 6 and 22 to 24 give kind 1 (sprites[0]), 7 to
            // 18 give 2 (sprites[1]) and 19 to 21 give 3 (sprites[2]).
            int kind = (current = sprites[index]) != sprites[3] && current != sprites[4] && current != sprites[5] && current != sprites[6] && current != sprites[22] && current != sprites[23] && current != sprites[24]
                  ? (current != sprites[7] && current != sprites[8] && current != sprites[9] && current != sprites[10] && current != sprites[11] && current != sprites[12] && current != sprites[13] && current != sprites[14] && current != sprites[15] && current != sprites[16] && current != sprites[17] && current != sprites[18]
                  ? (current != sprites[19] && current != sprites[20] && current != sprites[21] ? 0 : 3)
                  : 2)
                  : 1;
            sprite = sprites[index];
            spriteX = getSpriteX(index);
            spriteY = getSpriteY(index);
            if(kind == 1) {
               sprite = sprites[0];
            } else if(kind == 2) {
               sprite = sprites[1];
            } else if(kind == 3) {
               sprite = sprites[2];
            }

            // When a group's first flag is clear, its two other entries are skipped, so the group
            // draws a single placeholder.
            if(index == 7 || index == 10 || index == 13 || index == 16 || index == 19) {
               index += 2;
            }
         }

         // Sprites use the same origin as mapLayer, so they move together with the map.
         sprite.paintAt(graphics, originX + spriteX, originY + spriteY);
      }

      // hudLeft sits at the left edge and hudRight its width in from the right, both
      // centred vertically.
      hudLeft.paintAt(graphics, 0, (Display.getHeight() >> 1) - (hudLeft.getHeight() >> 1));
      hudRight.paintAt(graphics, Display.getWidth() - hudRight.getWidth(), (Display.getHeight() >> 1) - (hudRight.getHeight() >> 1));
      // Each wrapped line is centred on textX and placed one font height below the previous one,
      // starting from textY as set by layoutText.
      int lineHeight = font.getHeight();
      int lineY = textY;

      for(int i = 0; i < wrappedLines.length; ++i) {
         font.drawString(graphics, wrappedLines[i], textX, lineY, Graphics.TOP | Graphics.HCENTER);
         lineY += lineHeight;
      }

   }

   /**
    * Maps a flag index to its row of positions, matching the stage each award sets. Score flags 3
    * to 6 use rows 0, 2, 4 and 6, the groups use rows 1, 3, 5 and 7, commands 22 to 24 use rows 8
    * to 10, and the combined awards use row 11. Any other index gives 0.
    */
   private static int getSpriteX(int index) {
      int x = 0;
      switch(index) {
      case 3:
         x = positions[0][0];
         break;
      case 4:
         x = positions[2][0];
         break;
      case 5:
         x = positions[4][0];
         break;
      case 6:
         x = positions[6][0];
         break;
      case 7:
      case 8:
      case 9:
         x = positions[1][0];
         break;
      case 10:
      case 11:
      case 12:
         x = positions[3][0];
         break;
      case 13:
      case 14:
      case 15:
         x = positions[5][0];
         break;
      case 16:
      case 17:
      case 18:
         x = positions[7][0];
         break;
      case 19:
      case 20:
      case 21:
         x = positions[11][0];
         break;
      case 22:
         x = positions[8][0];
         break;
      case 23:
         x = positions[9][0];
         break;
      case 24:
         x = positions[10][0];
         break;
      default:
         break;
      }

      return x;
   }

   /**
    * Same mapping as getSpriteX for the y coordinate; the two switches must stay in step.
    */
   private static int getSpriteY(int index) {
      int y = 0;
      switch(index) {
      case 3:
         y = positions[0][1];
         break;
      case 4:
         y = positions[2][1];
         break;
      case 5:
         y = positions[4][1];
         break;
      case 6:
         y = positions[6][1];
         break;
      case 7:
      case 8:
      case 9:
         y = positions[1][1];
         break;
      case 10:
      case 11:
      case 12:
         y = positions[3][1];
         break;
      case 13:
      case 14:
      case 15:
         y = positions[5][1];
         break;
      case 16:
      case 17:
      case 18:
         y = positions[7][1];
         break;
      case 19:
      case 20:
      case 21:
         y = positions[11][1];
         break;
      case 22:
         y = positions[8][1];
         break;
      case 23:
         y = positions[9][1];
         break;
      case 24:
         y = positions[10][1];
         break;
      default:
         break;
      }

      return y;
   }

   /**
    * Frees the tiled background; render skips tiling while it is null, and setupSlot slot count +
    * 6 creates it again.
    */
   public static final void releaseBackground() {
      if(background != null) {
         background.dispose();
         background = null;
      }

   }

   /**
    * Drops both string caches; the next layoutText call allocates them again and fetches the
    * strings for its stage.
    */
   public static void clearText() {
      titleCache = null;
      hintCache = null;
   }

   /**
    * Writes 25 booleans: flags 0 to 7, then the level 3 flags of groups two to four (10, 13, 16),
    * the level 2 flags (8, 11, 14, 17), the level 1 flags (9, 12, 15, 18), then 19 to 24.
    * readFlags reads the same order, so both must change together or stored data is read into the
    * wrong flags.
    */
   public static StateStream writeFlags(StateStream stream) {
      stream.writeBoolean(flags[0]);
      stream.writeBoolean(flags[1]);
      stream.writeBoolean(flags[2]);
      stream.writeBoolean(flags[3]);
      stream.writeBoolean(flags[4]);
      stream.writeBoolean(flags[5]);
      stream.writeBoolean(flags[6]);
      stream.writeBoolean(flags[7]);
      stream.writeBoolean(flags[10]);
      stream.writeBoolean(flags[13]);
      stream.writeBoolean(flags[16]);
      stream.writeBoolean(flags[8]);
      stream.writeBoolean(flags[11]);
      stream.writeBoolean(flags[14]);
      stream.writeBoolean(flags[17]);
      stream.writeBoolean(flags[9]);
      stream.writeBoolean(flags[12]);
      stream.writeBoolean(flags[15]);
      stream.writeBoolean(flags[18]);
      stream.writeBoolean(flags[19]);
      stream.writeBoolean(flags[20]);
      stream.writeBoolean(flags[21]);
      stream.writeBoolean(flags[22]);
      stream.writeBoolean(flags[23]);
      stream.writeBoolean(flags[24]);
      return stream;
   }

   /**
    * Mirror of writeFlags, reading each value back into the index that wrote it; stage and
    * pendingActions are left as they are.
    */
   public static StateStream readFlags(StateStream stream) {
      flags[0] = stream.readBoolean();
      flags[1] = stream.readBoolean();
      flags[2] = stream.readBoolean();
      flags[3] = stream.readBoolean();
      flags[4] = stream.readBoolean();
      flags[5] = stream.readBoolean();
      flags[6] = stream.readBoolean();
      flags[7] = stream.readBoolean();
      flags[10] = stream.readBoolean();
      flags[13] = stream.readBoolean();
      flags[16] = stream.readBoolean();
      flags[8] = stream.readBoolean();
      flags[11] = stream.readBoolean();
      flags[14] = stream.readBoolean();
      flags[17] = stream.readBoolean();
      flags[9] = stream.readBoolean();
      flags[12] = stream.readBoolean();
      flags[15] = stream.readBoolean();
      flags[18] = stream.readBoolean();
      flags[19] = stream.readBoolean();
      flags[20] = stream.readBoolean();
      flags[21] = stream.readBoolean();
      flags[22] = stream.readBoolean();
      flags[23] = stream.readBoolean();
      flags[24] = stream.readBoolean();
      return stream;
   }

   /**
    * Optionally clears the command flags. A group reset leaves flags 0 to 3 set, 4 to 21 clear and
    * the queue empty. The flags are then written through writeFlags, and if no flag from 4 to 24
    * is set afterwards, it calls DcChallengeScreen.setMuted(false).
    */
   public static StateStream resetAndWriteFlags(StateStream stream, boolean resetCommands, boolean resetGroups) {
      if(resetCommands) {
         flags[22] = false;
         flags[23] = false;
         flags[24] = false;
      }

      if(resetGroups) {
         resetGroupOne();
         resetGroupTwo();
         resetGroupThree();
         resetGroupFour();
         flags[0] = true;
         flags[1] = true;
         flags[2] = true;
         flags[19] = false;
         flags[20] = false;
         flags[21] = false;
         pendingActions[0] = -1;
         pendingActions[1] = -1;
      }

      StateStream result = writeFlags(stream);
      boolean anyUnlocked = false;

      // Setting i to flags.length ends the scan at the first set flag.
      for(int i = 4; i < flags.length; ++i) {
         if(flags[i]) {
            anyUnlocked = true;
            i = flags.length;
         }
      }

      if(!anyUnlocked) {
         DcChallengeScreen.setMuted(false);
      }

      return result;
   }

   static {
      int[] spriteCodes = new int[]{262316, 262316, 262316, 262306, 262306, 262306, 262306, 262306, 262299, 262293, 262306, 262299, 262293, 262306, 262299, 262293, 262306, 262299, 262293, 262306, 262299, 262293, 262306, 262299, 262293};
   }
}
