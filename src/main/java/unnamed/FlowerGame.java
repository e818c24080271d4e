/*
 * Runs a flower-picking round over a tiled level, together with its HUD, result screen, high-score
 * table and menu hooks. The player walks and bounces over the level while flowers of several types
 * sit in a coarse grid, one per cell, with five obstacles in a second, coarser grid. Picks are
 * matched against the combo table to build a chain that scores points and restores energy. Energy
 * drains every tick, and the round ends when the trailing displayed energy drops below zero. The
 * expected order is init once, then loadStage, which calls resetStage; after that, update runs
 * each tick and paint each frame, and the two share every static field. World positions are fixed
 * point with 1024 units per pixel; the screen halves x and quarters y after subtracting ground
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one round exists at a time, and init must run before loadStage,
 * update or paint use the renderer, level view and player.
 */
public final class FlowerGame {
   private static Player player;
   /**
    * Camera position in halved world units, so cameraX >> 10 is the pixel column at the left of
    * the view before paint clamps it.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Point the camera eases toward: the followed point minus half a screen, plus a clamped lead
    * term, in camera units.
    */
   private static int cameraTargetX;
   private static int cameraTargetY;
   /**
    * Top-left pixel of the view as clamped by paint; flower culling, edge arrows and visibility
    * tests all read these.
    */
   private static int viewX;
   private static int viewY;
   /**
    * Pixel limits for the view; paint reads [0] and [1] as the minimum x and y and [2] and [3] as
    * the maximum edges.
    */
   private static final int[] viewBounds = new int[4];
   /**
    * Playable area in world units, read as left, top, right and bottom; loadStage insets it from
    * the map, and the flower grid is sized from it on its first build.
    */
   public static final int[] worldBounds = new int[4];
   private static int halfScreenWidth;
   private static int halfScreenHeight;
   private static LevelView levelView;
   private static Renderer renderer;
   /**
    * Text id, remaining ticks and current and target y of the sliding centre message; a timer of
    * -1 hides it.
    */
   private static int messageTextId;
   private static int messageTimer;
   private static int messageTargetY;
   private static int messageY;
   private static int tickCount;
   /**
    * True from resetStage until the tick when startCountdown reaches zero; update skips all play
    * while it is set.
    */
   private static boolean waitingToStart = true;
   private static int mapId;
   private static int currentStage;
   private static int selectedStage;
   public static int tilesetId;
   /**
    * Score shown on the HUD, which climbs toward player.score only while no score effect is
    * flying.
    */
   private static int displayedScore;
   /**
    * Per-row values for table 25; index 3, the score, is the only entry this class writes.
    */
   private static final int[] hudValues = new int[7];
   /**
    * Value last turned into digits for each row; resetStage sets -1 so every row is rebuilt on the
    * next HUD update.
    */
   private static final int[] hudShownValues = new int[7];
   /**
    * Digit frames for all HUD rows laid end to end; each row owns as many as its column 4 says,
    * starting at the sum of the rows before it.
    */
   private static final int[] hudDigits = new int[19];
   private static int dirtyFlags;
   private static boolean firstFramePending;
   private static boolean framePainted;
   /**
    * Both countdowns use -1 for idle; a value of zero or more drops by one per update and acts on
    * the tick it is zero.
    */
   private static int startCountdown;
   private static int endCountdown;
   /**
    * Energy values use a 0..1024 scale where 1024 is a full bar; displayedEnergy trails energy and
    * is what ends the round.
    */
   private static int displayedEnergy;
   private static int energy;
   private static int maxEnergy = 1024;
   private static int startEnergy = maxEnergy;
   /**
    * Fractional drain carried between ticks in its low 10 bits; drainRate rises by 2 with each
    * pick, up to 1024.
    */
   private static int drainAccumulator;
   private static int drainRate;
   /**
    * Completed combos split by chain: those finishing below chain 6, and those finishing at chain
    * 6, shown as two lines on the result screen.
    */
   private static int combosCompleted;
   private static int maxCombosCompleted;
   /**
    * Two result-screen sparkles of five ints each: x, y, x speed, y speed and remaining ticks.
    */
   private static int[] sparkles;
   private static String[] resultTexts;
   private static int highScoreRank;
   private static int lastFrame;
   private static int turnAmount;
   private static int lowEnergyThreshold;
   private static boolean energyBarVisible;
   private static int digitWidth;
   private static int digitHeight;
   /**
    * Four HUD slots: the flower type shown in each, its vertical offset (0 fully up, slotHeight -
    * 2 fully down) and its speed per frame.
    */
   private static int[] slotFlowers;
   private static int[] slotOffsets;
   private static int[] slotSpeeds;
   /**
    * Bitmask where bits 0..3 mark a changed slot and -1 requests a full redraw.
    */
   private static int redrawFlags;
   private static int slotWidth;
   private static int slotHeight;
   private static int slotsX;
   private static int slotsY;
   /**
    * Pool of 200 sparks stored four ints apiece; a frame of -1 marks a free entry.
    */
   private static int[] sparks;
   private static int sparkFrameCount;
   private static int sparkAccumulator;
   private static int sparkRate;
   /**
    * How far the sparks have fallen during the clear animation, and how fast; a speed of 0 means
    * no drop is running.
    */
   private static int slotDropOffset;
   private static int slotDropSpeed;
   private static boolean slotsClearing;
   private static boolean slotsCleared;
   /**
    * Rising score popup: value (0 when idle), start delay, y, upward speed, chain multiplier, the
    * max-chain flag and whether the multiplier part is drawn.
    */
   private static int scoreEffectValue;
   private static int scoreEffectDelay;
   private static int scoreEffectY;
   private static int scoreEffectSpeed;
   private static int scoreEffectMultiplier;
   private static boolean scoreEffectMaxCombo;
   private static boolean scoreEffectShowMultiplier;
   /**
    * Name entry works on three characters: the alphabet, the current bytes, each character's
    * alphabet index and the edited position.
    */
   private static byte[] nameAlphabet;
   private static byte[] nameBytes;
   private static byte[] nameLetterIndices;
   private static int nameCursor;
   private static boolean highScoresPending;
   private static boolean infoTextReady;
   private static int splashTimer;
   private static int promptTimer;
   /**
    * Flower records of seven ints; entries 0..flowerCount-1 are live and the rest are spare arrays
    * reused by addFlower.
    */
   private static int[][] flowers;
   /**
    * Grid of flower indices by column and row, -1 for an empty cell; each cell holds at most one
    * flower.
    */
   private static short[][] flowerGrid;
   /**
    * Per-type copy of table 56: column 0 sprite, 1 spawn threshold, 2 bonus type, 3 icon frame.
    */
   private static int[][] flowerTypes;
   private static int flowerTypeCount;
   private static int flowerTypeFields;
   /**
    * Index and squared distance of the nearest unpicked flower of each type, rebuilt by
    * findNearestFlowers; -1 means none.
    */
   private static int[] nearestFlower;
   private static long[] nearestDistance;
   /**
    * Flower cell size in world units; initFlowerGrid recomputes both so that whole cells exactly
    * span the world.
    */
   private static int cellWidth;
   private static int cellHeight;
   private static int worldLeft;
   private static int worldRight;
   private static int worldTop;
   private static int worldBottom;
   private static int gridColumns;
   private static int gridRows;
   /**
    * Target number of flowers; updateFlowers refills up to it every tick.
    */
   private static int maxFlowers;
   private static short flowerCount;
   private static int activeTypeCount;
   /**
    * True until initFlowerGrid has allocated the grids, obstacles, combos and tutorial queue.
    */
   private static boolean needsInit;
   /**
    * Pixel spans of the view with the start in x and the end in y, refreshed by drawFlowers before
    * isInView reads them.
    */
   private static Point viewRangeX;
   private static Point viewRangeY;
   private static int[] pickedFlowers;
   /**
    * Picked types so far, and the combo table rows of four types each; matchedCombo is the last
    * row whose prefix equals the picks, or -1.
    */
   private static int[][] combos;
   private static int comboDefinitionCount;
   /**
    * One bit per combo row, set when that combo is completed.
    */
   private static int foundComboMask;
   private static int pickedCount;
   private static int matchedCombo;
   private static boolean comboCompleted;
   /**
    * Chain length from 0 to 6; comboTimer counts down from comboTimerStart and comboTime is the
    * length given to the next pick.
    */
   private static int comboChain;
   private static int comboTimer;
   private static int comboTimerStart;
   private static int comboTime;
   /**
    * Five obstacle records of seven ints and their grid of indices, -1 for an empty cell, in cells
    * of 204800 units.
    */
   private static int[][] obstacles;
   private static short[][] obstacleGrid;
   /**
    * Bonus flower state: the timer counts up to spawn after specialDelay and, once collected, up
    * to specialLifetime; the last specialBlinkTime ticks make it blink.
    */
   private static int specialTimer;
   private static int specialLifetime;
   private static int specialFrame;
   private static int specialDelay;
   private static int specialSprite;
   private static short specialIndex;
   private static boolean specialActive;
   private static boolean specialCollected;
   private static boolean specialVisible;
   private static int specialBlinkTime;
   private static int specialDelayMin;
   private static int specialDelayMax;
   /**
    * Delayed tutorials as pairs of id and remaining ticks, packed at the front of a 32-entry
    * array.
    */
   private static int[][] tutorialQueue;
   private static int tutorialQueueSize;
   /**
    * Flowers picked by the player this session; the trial overlay stops play at 15.
    */
   private static int flowersPicked;
   private static boolean trialExpired;

   static {
      highScoreRank = 0;
      lastFrame = 0;
      turnAmount = 0;
      // 204 is about a fifth of the full 1024 energy; below it the energy bar blinks.
      lowEnergyThreshold = 204;
      digitWidth = 0;
      digitHeight = 0;
      slotFlowers = null;
      slotOffsets = null;
      slotSpeeds = null;
      redrawFlags = 0;
      slotWidth = 0;
      slotHeight = 0;
      slotsX = 0;
      slotsY = 0;
      sparks = null;
      sparkFrameCount = 0;
      sparkAccumulator = 0;
      sparkRate = 0;
      slotDropOffset = 0;
      slotDropSpeed = 0;
      slotsClearing = false;
      slotsCleared = false;
      scoreEffectValue = 0;
      scoreEffectDelay = 0;
      scoreEffectY = 0;
      scoreEffectSpeed = 0;
      scoreEffectMultiplier = 0;
      // Index 0 is the underscore and index 1 the letter A, which submitScore uses for a fresh
      // name.
      nameAlphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
      nameBytes = new byte[3];
      nameLetterIndices = new byte[3];
      nameCursor = 0;
      highScoresPending = false;
      infoTextReady = false;
      splashTimer = 0;
      promptTimer = 0;
      flowers = null;
      flowerGrid = null;
      flowerTypes = null;
      nearestFlower = null;
      nearestDistance = null;
      // 153600 world units are 150 pixels; this is only the target size before initFlowerGrid
      // rounds it to fit the world.
      cellWidth = 153600;
      cellHeight = cellWidth;
      worldLeft = 0;
      worldRight = 0;
      worldTop = 0;
      worldBottom = 0;
      maxFlowers = 0;
      flowerCount = 0;
      // initFlowerGrid replaces this with the number of rows in table 56.
      activeTypeCount = 2;
      needsInit = true;
      pickedFlowers = null;
      combos = null;
      comboDefinitionCount = 0;
      foundComboMask = 0;
      pickedCount = 0;
      obstacles = null;
      obstacleGrid = null;
      specialTimer = 0;
      specialLifetime = 0;
      specialFrame = 0;
      specialDelay = 0;
      specialSprite = 0;
      specialIndex = 0;
      specialActive = false;
      specialCollected = false;
      specialVisible = true;
      specialBlinkTime = 0;
      specialDelayMin = 0;
      specialDelayMax = 0;
      tutorialQueue = null;
      tutorialQueueSize = 0;
      flowersPicked = 0;
      trialExpired = false;
   }

   private FlowerGame() {
   }

   /**
    * Resets text box 0 before showing the tutorial text, so a new tutorial replaces the one on
    * screen.
    */
   private static void showTutorialText(int textId) {
      Navigator.resetTextBox(0);
      Navigator.showTextBox(14, textId, 24, -1, false);
   }

   /**
    * Ground height the renderer reports under a world point; every projection subtracts it from
    * the halved pixel y.
    */
   public static final int getGroundHeight(int x, int y) {
      return renderer.getHeightAt(x, y);
   }

   private static boolean isStarted() {
      if(!waitingToStart) {
         return true;
      }
      return false;
   }

   /**
    * Moves the camera toward a point centred on the player, with a lead in the direction the drawn
    * position is catching up.
    */
   private static final void updateCamera(Player target, boolean smooth) {
      // Half-screen sizes in fixed point: subtracting them centres the target, and a quarter of
      // each caps the lead.
      int maxOffsetX = halfScreenWidth << 10;
      int maxOffsetY = halfScreenHeight << 10;
      int limitX = maxOffsetX >> 2;
      int limitY = maxOffsetY >> 2;
      // The lead is measured from where the player is drawn to where it actually is, or is heading
      // while bouncing.
      int fromX = target.drawX;
      int fromY = (target.drawY >> 1) - target.getDrawHeight();
      int toX;
      int toY;
      // While bouncing the camera aims at the bounce destination; otherwise it aims at the
      // position with x pushed back by twice the x velocity and y pushed forward by the y
      // velocity.
      if(target.bouncing) {
         toX = target.bounceX;
         toY = target.bounceY >> 1;
      } else {
         int posX = target.x;
         int posY = (target.y >> 1) - target.getHeight();
         toX = posX - (target.velocity.x << 1);
         toY = posY + target.velocity.y;
      }

      // Halving puts both points in camera units, matching the halved x and y of the screen
      // projection.
      int fromHalfX = fromX >> 1;
      int fromHalfY = fromY >> 1;
      int toHalfX = toX >> 1;
      int toHalfY = toY >> 1;
      // lead the camera in the direction of movement
      int leadX = (toHalfX - fromHalfX << 10) / 146 << 2;
      int leadY = (toHalfY - fromHalfY << 10) / 146 << 2;
      cameraTargetX = toHalfX - maxOffsetX;
      cameraTargetY = toHalfY - maxOffsetY;
      // Example: a gap of 1000 half-units gives ((1000 << 10) / 146) << 2 = 28052, which is below
      // limitX of 30720 for a 240-pixel-wide screen, so it is kept.
      int clampedX = Screen.clamp(leadX, -limitX, limitX);
      int clampedY = Screen.clamp(leadY, -limitY, limitY);
      cameraTargetX += clampedX;
      cameraTargetY += clampedY;
      int deltaX = cameraTargetX - cameraX;
      int deltaY = cameraTargetY - cameraY;
      // Smooth mode closes 146/1024 of the gap, about 14 %, per call, so the camera eases in;
      // resetStage uses the snap mode to jump straight to the player.
      if(smooth) {
         cameraX += deltaX * 146 >> 10;
         cameraY += deltaY * 146 >> 10;
      } else {
         cameraX += deltaX;
         cameraY += deltaY;
      }
   }

   public static final void paint(Graphics graphics) {
      // More than one frame since the last paint means the HUD may be stale, so every redraw bit
      // is set.
      if(Screen.getFrame() - lastFrame > 1) {
         redrawFlags = -1;
      }

      lastFrame = Screen.getFrame();
      int width = Screen.getWidth();
      int height = Screen.getHeight();
      graphics.setClip(0, 0, width, height);
      // The left and top clamps run before the right and bottom ones, so on a level smaller than
      // the screen the right and bottom limits win.
      viewX = cameraX >> 10;
      viewY = cameraY >> 10;
      if(viewX < viewBounds[0]) {
         viewX = viewBounds[0];
      }

      if(viewX + width > viewBounds[2]) {
         viewX = viewBounds[2] - width;
      }

      if(viewY < viewBounds[1]) {
         viewY = viewBounds[1];
      }

      if(viewY + height > viewBounds[3]) {
         viewY = viewBounds[3] - height;
      }

      // Tiles are painted in screen space; after the translate, shadow, flowers, obstacles, marker
      // and player draw in level pixels, and the reverse translate returns to screen space for the
      // message and HUD.
      levelView.setPosition(viewX, viewY);
      levelView.paint(graphics);
      graphics.translate(-viewX, -viewY);
      player.drawShadow();
      drawFlowers(graphics);
      drawTargetMarker();
      // The player is drawn last among world objects, so it covers flowers and obstacles, and only
      // when its bounds touch the view.
      if(Resources.isVisible(player.bounds, viewX, viewY, Screen.getWidth(), Screen.getHeight())) {
         player.draw();
      }

      graphics.translate(viewX, viewY);
      // Each tick moves the message a quarter of the way to its target; in the last 30 ticks the
      // target becomes two font heights above the screen, so it slides back out. Example: target
      // 80 and y -24 give a step of (80 + 24) >> 2 = 26.
      if(--messageTimer > 0) {
         int step = messageTargetY - messageY >> 2;
         messageY += step;
         if(messageTimer <= 30 && messageTargetY > 0) {
            messageTargetY = -Screen.fontHeight << 1;
         }

         // Drawn twice: a shadow copy one pixel down and right, then the visible text on top.
         Navigator.drawText(graphics, Screen.font, -16777216, Resources.getText(messageTextId), halfScreenWidth + 1, messageY + 1, Graphics.TOP | Graphics.HCENTER);
         Navigator.drawText(graphics, Screen.font, -6226166, Resources.getText(messageTextId), halfScreenWidth, messageY, Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
      drawHud(graphics, player);
      // Debug overlay that shows the player's position in whole pixels in the top-left corner.
      if(Screen.isDebugFlag(8)) {
         int posX = player.x >> 10;
         int posY = player.y >> 10;
         String position = new StringBuffer().append(posX).append(", ").append(posY).toString();
         int boxWidth = Resources.stringWidth(position, Screen.font) + 2;
         graphics.setFont(Screen.font);
         graphics.setColor(0);
         graphics.fillRect(0, 0, boxWidth, Screen.fontHeight);
         graphics.setColor(-1);
         graphics.drawString(position, 1, 0, 0);
      }

      if(Screen.isDebugFlag(3)) {
         graphics.setFont(Screen.font);
         graphics.setColor(0);
         graphics.fillRect(0, 0, Resources.stringWidth("Hands-On_20071016", Screen.font) + 2, Screen.fontHeight);
         graphics.setColor(-1);
         graphics.drawString("Hands-On_20071016", 1, 0, 0);
      }

      // update waits for this flag before clearing firstFramePending.
      framePainted = true;
   }

   private static final void markDirty(int flags) {
      dirtyFlags |= flags;
   }

   /**
    * Converting world x to screen x is a shift by 11: 10 bits of fraction plus the halving of x.
    */
   private static int getScreenShift() {
      return 11;
   }

   public static int toScreenX(int x) {
      return x >> getScreenShift();
   }

   /**
    * Stores the view's pixel span, with the start in x and the end in y.
    */
   private static void setViewRangeX(Point range) {
      range.x = viewX;
      range.y = range.x + Screen.getWidth();
   }

   private static void setViewRangeY(Point range) {
      range.x = viewY;
      range.y = range.x + Screen.getHeight();
   }

   /**
    * Screen y from world y and ground height: pixel y halved, minus the height, halved again.
    * Example: y 409600 (400 px) with height 20 gives (200 - 20) >> 1 = 90.
    */
   private static int projectY(int y, int height) {
      return ((y >> 10) >> 1) - height >> 1;
   }

   /**
    * Same projection as projectY, with the height looked up at the given point.
    */
   public static int toScreenY(int x, int y) {
      int height = getGroundHeight(x, y);
      return ((y >> 10) >> 1) - height >> 1;
   }

   private static boolean drawSprite(Graphics graphics, int sprite, int frame, int x, int y) {
      return drawSpriteOffset(graphics, sprite, frame, x, y, 0, 0);
   }

   /**
    * Frames past the sprite's last are clamped to it; the position is projected with the ground
    * height before the visibility test.
    */
   private static boolean drawSpriteOffset(Graphics graphics, int sprite, int frame, int x, int y, int offsetX, int offsetY) {
      int maxFrame = Screen.getFrameCount(sprite) - 1;
      if(frame > maxFrame) {
         frame = maxFrame;
      }

      return drawIfVisible(sprite, x >> 10 >> 1, (y >> 10 >> 1) - getGroundHeight(x, y) >> 1, offsetX, offsetY, frame);
   }

   /**
    * Strict overlap, so a box that only touches an edge of the range counts as outside.
    */
   private static boolean overlapsRange(int min, int max, Point range) {
      if(min < range.y && max > range.x) {
         return true;
      }
      return false;
   }

   private static boolean isInView(int left, int right, int top, int bottom) {
      if(overlapsRange(left, right, viewRangeX) && overlapsRange(top, bottom, viewRangeY)) {
         return true;
      }
      return false;
   }

   /**
    * x is the sprite's horizontal centre and y its top; the offsets move the test and the drawing.
    */
   private static boolean drawIfVisible(int sprite, int x, int y, int offsetX, int offsetY, int frame) {
      int centerX = x + offsetX;
      int baseY = y + offsetY;
      int width = Screen.getSpriteWidth(sprite);
      if(isInView(centerX - (width >> 1), centerX + (width >> 1), baseY, baseY + Screen.getSpriteHeight(sprite))) {
         Screen.drawSprite(sprite, centerX, baseY, frame);
         return true;
      }
      return false;
   }

   // draws arrows at the screen edge pointing to off-screen flowers
   private static final void drawFlowerArrows(Graphics graphics) {
      // Both scratch points are taken from Pool and handed back at the end, in reverse order.
      Point position = Pool.obtain();
      Point delta = Pool.obtain();
      // Arrows stay within the view inset by 3 pixels; the fixed-point copies (<< 10) match the
      // vector math below.
      int left = viewX + 3;
      int top = viewY + 3;
      int right = viewX + Screen.getWidth() - 3;
      int bottom = viewY + Screen.getHeight() - 3;
      int centerX = viewX + (Screen.getWidth() >> 1) << 10;
      int centerY = viewY + (Screen.getHeight() >> 1) << 10;
      int leftFixed = left << 10;
      int topFixed = top << 10;
      int rightFixed = right << 10;
      int bottomFixed = bottom << 10;

      for(int type = 0; type < flowerTypeCount; type++) {
         int index;
         // Uses the nearest unpicked flower of each type; types with none on the map get no arrow.
         if((index = getNearestFlower(type)) != -1) {
            position.set(getFlowerWorldX(index), getFlowerWorldY(index));
            int screenX = toScreenX(position.x);
            int screenY = toScreenY(position.x, position.y);
            // Only flowers whose projected position falls outside the inset view get an arrow.
            if(screenX < left || screenX > right || screenY < top || screenY > bottom) {
               // delta becomes the vector from the flower to the view centre, in fixed-point
               // pixels.
               position.set(screenX << 10, screenY << 10);
               delta.set(centerX, centerY);
               delta.subtract(position);
               // If either axis is over 600000 units (about 586 px), the vector is halved and the
               // point moved halfway to the centre before the edge search.
               if(Math.abs(delta.x) > 600000 || Math.abs(delta.y) > 600000) {
                  delta.shift(1);
                  position.set(centerX, centerY);
                  position.subtract(delta);
               }

               // Flowers still 1000000 units or more away on either axis after that get no arrow.
               if(Math.abs(delta.x) < 1000000 && Math.abs(delta.y) < 1000000) {
                  int edges = 0;
                  // For each side the point lies past, the overshoot as a 1/1024 fraction of its
                  // distance from the centre is passed to moveAlong with the centre-ward vector to
                  // pull the point back; bits 1 left, 8 top, 2 right and 4 bottom record the sides
                  // hit. Example: overshoot 10240 and distance 40960 give 256, a quarter.
                  if(position.x < leftFixed) {
                     int overshoot = leftFixed - position.x;
                     int distance;
                     if((distance = centerX - position.x) != 0) {
                        position.moveAlong(delta, (overshoot << 10) / distance);
                        edges = 1;
                     }
                  }

                  if(position.y < topFixed) {
                     int overshoot = topFixed - position.y;
                     int distance;
                     if((distance = centerY - position.y) != 0) {
                        position.moveAlong(delta, (overshoot << 10) / distance);
                        edges |= 8;
                     }
                  }

                  if(position.x > rightFixed) {
                     int overshoot = position.x - rightFixed;
                     int distance;
                     if((distance = position.x - centerX) != 0) {
                        position.moveAlong(delta, (overshoot << 10) / distance);
                        edges |= 2;
                     }
                  }

                  if(position.y > bottomFixed) {
                     int overshoot = position.y - bottomFixed;
                     int distance;
                     if((distance = position.y - centerY) != 0) {
                        position.moveAlong(delta, (overshoot << 10) / distance);
                        edges |= 4;
                     }
                  }

                  // Snapping the recorded sides to the exact edges removes the rounding left by
                  // the fixed-point steps.
                  if((edges & 1) > 0) {
                     position.x = leftFixed;
                  }

                  if((edges & 2) > 0) {
                     position.x = rightFixed;
                  }

                  if((edges & 8) > 0) {
                     position.y = topFixed;
                  }

                  if((edges & 4) > 0) {
                     position.y = bottomFixed;
                  }

                  int arrowX = position.x >> 10;
                  int arrowY = position.y >> 10;
                  // The arrow frame comes from column 3 of the type's row in table 56, the same
                  // frame the HUD slots use; the position is turned back into screen coordinates.
                  Screen.drawSpriteTo(graphics, 16, arrowX - viewX, arrowY - viewY, Resources.getTableValue(56, type, 3));
               }
            }
         }
      }

      Pool.release(delta);
      Pool.release(position);
   }

   private static final void drawTargetMarker() {
      // While bouncing the marker stays on the bounce target; otherwise it follows the closest
      // flower, including an uncollected bonus flower.
      int target = player.bouncing ? player.targetFlower : findClosestFlower(player.x, player.y, true);
      Point position = Point.position;
      getFlowerScreenPosition(target, position);
      // The marker is raised by a sixth of its own height above the flower's projected point.
      Screen.drawSprite(24, position.x, position.y - Screen.getSpriteHeight(24) / 6, 0);
   }

   private static final void drawEnergyBar(Graphics graphics) {
      int frameWidth = Screen.getSpriteWidth(25);
      int frameY = Screen.getHeight() - 3;
      Screen.drawSprite(25, Screen.getWidth() - frameWidth >> 1, frameY, 0);
      int barWidth = Screen.getSpriteWidth(26);
      int barHeight = Screen.getSpriteHeight(26);
      int barY = Screen.getHeight() - 3 - 1;
      // Bar widths scale linearly with energy; for example, a 60-pixel bar at energy 512 fills 30
      // pixels.
      int energyWidth = barWidth * energy >> 10;
      int barX = Screen.getWidth() - barWidth >> 1;
      // Sprite 27 shows the real energy and sprite 26 the trailing displayed energy, each clipped
      // to its own width.
      Screen.saveClip(graphics);
      Screen.clipRect(graphics, barX, barY - barHeight, energyWidth, barHeight);
      Screen.drawSprite(27, barX, barY, 0);
      Screen.restoreClip();
      int frame = Screen.getFrame();
      // Below 204 the trailing layer toggles every fourth frame, and below 102 every second frame;
      // at or above 204 it is always shown.
      if(displayedEnergy < lowEnergyThreshold) {
         // blink faster when energy is very low
         if(frame % (displayedEnergy < lowEnergyThreshold >> 1 ? 2 : 4) == 0) {
            energyBarVisible = !energyBarVisible;
         }
      } else {
         energyBarVisible = true;
      }

      if(energyBarVisible) {
         int shownWidth = barWidth * displayedEnergy >> 10;
         Screen.saveClip(graphics);
         Screen.clipRect(graphics, barX, barY - barHeight, shownWidth, barHeight);
         Screen.drawSprite(26, barX, barY, 0);
         Screen.restoreClip();
      }
   }

   private static final void drawScore() {
      // Only row 3 of table 25, the score, is drawn; it is centred from its digit count, with
      // columns 1, 3 and 4 giving y, the first hudDigits index and the number of digits.
      int rows = Resources.getRowCount(25);

      for(int row = 0; row < rows; row++) {
         if(row == 3) {
            int digits = Resources.getTableValue(25, row, 4);
            int x = row == 3 ? Screen.getWidth() - digitWidth * digits >> 1 : Resources.getTableValue(25, row, 0);
            int y = Resources.getTableValue(25, row, 1);
            int digitIndex = Resources.getTableValue(25, row, 3);

            for(int i = 0; i < digits; i++) {
               Screen.drawSprite(14, x, y, hudDigits[digitIndex++]);
               x += digitWidth;
            }
         }
      }
   }

   private static final void initHud() {
      // Digit cells are one pixel wider and taller than sprite 14, which spaces the digits apart.
      digitWidth = Screen.getSpriteWidth(14) + 1;
      digitHeight = Screen.getSpriteHeight(14) + 1;
      initSlots();
      resetSparks();
      // Allocates the slots, the spark pool, two result sparkles and the three result strings
      // before any round is reset.
      sparkles = new int[10];
      resultTexts = new String[3];
   }

   private static final void showSlot(int slot) {
      // A negative speed moves the slot up to offset 0 in drawSlots; hideSlot's positive speed
      // moves it down to slotHeight - 2.
      slotSpeeds[slot] = -4;
   }

   private static final void hideSlot(int slot) {
      slotSpeeds[slot] = 4;
   }

   private static final void hideAllSlots() {
      for(int i = 0; i < 4; i++) {
         hideSlot(i);
      }
   }

   private static final void resetSlots() {
      // Puts all four slots in the lowered position, moving down, and flags each for redraw;
      // before initSlots it does nothing.
      if(slotFlowers != null) {
         for(int i = 0; i < 4; i++) {
            slotFlowers[i] = 0;
            slotOffsets[i] = slotHeight - 2;
            slotSpeeds[i] = 4;
            redrawFlags |= 1 << i;
         }
      }
   }

   private static final void initSlots() {
      slotWidth = Screen.getSpriteWidth(12);
      slotHeight = Screen.getSpriteHeight(12);
      // The four slots sit side by side, centred, with their baseline 14 pixels above the bottom
      // edge.
      slotsX = Screen.getWidth() - 4 * slotWidth >> 1;
      slotsY = Screen.getHeight() - 3 - 11;
      slotFlowers = new int[4];
      slotOffsets = new int[4];
      slotSpeeds = new int[4];
      resetSlots();
   }

   /**
    * Bakes the current timer scale into the stored offsets; breakCombo calls it before zeroing
    * comboTimer, so the slots stay where they were drawn instead of jumping back up.
    */
   private static final void scaleSlotOffsets() {
      int scale = (comboTimer << 10) / comboTimerStart;

      for(int i = 0; i < 4; i++) {
         int hidden = slotHeight - 2;
         int offset = slotOffsets[i] - hidden;
         slotOffsets[i] = (offset * scale >> 10) + hidden;
      }
   }

   private static final void drawSlots(Graphics graphics) {
      for(int i = 0; i < 4; i++) {
         // Offsets move by their speed each frame and are clamped between fully up (0) and fully
         // down (slotHeight - 2).
         slotOffsets[i] += slotSpeeds[i];
         slotOffsets[i] = Screen.clamp(slotOffsets[i], 0, slotHeight - 2);
      }

      int x = slotsX;
      int y = slotsY;
      int scale = 1024;
      // While the combo timer runs, the scale is the remaining fraction in 1/1024 and sinks the
      // slots as time runs out.
      if(comboTimer > 0) {
         scale = (comboTimer << 10) / comboTimerStart;
      }

      Screen.saveClip(graphics);
      Screen.clipRect(graphics, 0, y - slotHeight, Screen.getWidth(), slotHeight);
      graphics.setColor(2179650);

      for(int i = 0; i < 4; i++) {
         int hidden = slotHeight - 2;
         int offset = slotOffsets[i] - hidden;
         // Example: slotHeight 20 gives a lowered offset of 18, so a raised slot (offset 0) at
         // scale 512 draws at ((0 - 18) * 512 >> 10) + 18 = 9, half lowered.
         Screen.drawSprite(12, x, y + ((offset * scale >> 10) + hidden), Resources.getTableValue(56, slotFlowers[i], 3));
         x += slotWidth;
      }

      Screen.restoreClip();
   }

   private static final void resetSparks() {
      // The 800-int pool is allocated once; every reset frees all 200 sparks and clears the drop
      // and clear states.
      if(sparks == null) {
         sparks = new int[800];
      }

      for(int i = 0; i < 200; i++) {
         sparks[i * 4 + 2] = -1;
      }

      sparkFrameCount = Screen.getFrameCount(13);
      sparkAccumulator = 0;
      sparkRate = 0;
      slotDropOffset = 0;
      slotDropSpeed = 0;
      slotsClearing = false;
      slotsCleared = false;
   }

   private static final void startSlotDrop() {
      // A drop already in progress is not restarted.
      if(slotDropSpeed == 0) {
         slotDropOffset = 0;
         slotDropSpeed = 2;
      }
   }

   private static final void addSpark(int minX, int maxX, int minY, int maxY) {
      int offset;
      if((offset = findFreeSpark()) != -1) {
         initSpark(offset, minX, maxX, minY, maxY);
      }
   }

   private static final void addSlotSpark() {
      int offset;
      if((offset = findFreeSpark()) != -1) {
         int minY = slotsY - slotHeight - 4;
         int maxY = slotsY + 4;
         // New slot sparks appear within 4 pixels around the slots that hold picks.
         initSpark(offset, slotsX - 4, slotsX + getPickedCount() * slotWidth + 4, minY, maxY);
      }
   }

   /**
    * Returns the array offset (index times four) of the first free spark, or -1 when none is free
    * or while the slots are in the cleared state.
    */
   private static final int findFreeSpark() {
      if(slotsCleared) {
         return -1;
      }

      int offset = 0;

      for(int i = 0; i < 200; i++) {
         if(sparks[offset + 2] == -1) {
            return offset;
         }

         offset += 4;
      }

      return -1;
   }

   // each spark is x, y, frame, frame step
   private static final void initSpark(int offset, int minX, int maxX, int minY, int maxY) {
      // The frame step starts at +1; updateSparks turns it to -1 at the last frame, so each spark
      // plays forward, then backward, and frees itself when its frame reaches -1.
      sparks[offset + 0] = Screen.random(minX, maxX);
      sparks[offset + 1] = Screen.random(minY, maxY);
      sparks[offset + 2] = 0;
      sparks[offset + 3] = 1;
   }

   private static final void updateSparks() {
      // While the slots clear, three sparks are added per tick and they fall with slotDropOffset
      // until it passes slotHeight; then slotsCleared blocks new sparks until all have died.
      if(slotsClearing) {
         for(int i = 0; i < 3; i++) {
            addSlotSpark();
         }

         slotDropOffset += slotDropSpeed;
         if(slotDropOffset > slotHeight) {
            slotDropOffset = slotHeight;
            slotDropSpeed = 0;
            slotsClearing = false;
            slotsCleared = true;
         }
      } else if(getPickedCount() > 1 && getPickedCount() < 4) {
         // With two or three picks, sparks come at sparkRate * 20 per tick in 1/1024 units.
         // Example: sparkRate 50 adds 1000 per tick, so one spark comes out on most ticks.
         sparkAccumulator += sparkRate * 20;

         while(sparkAccumulator > 1024) {
            sparkAccumulator -= 1024;
            addSlotSpark();
         }
      }

      if(sparks == null) {
         return;
      }

      int offset = 0;
      int active = 0;

      // Sparks are drawn and advanced in the same pass, shifted down by the current drop offset.
      for(int i = 0; i < 200; i++) {
         if(sparks[offset + 2] != -1) {
            active++;
            Screen.drawSprite(13, sparks[offset + 0], sparks[offset + 1] + slotDropOffset, sparks[offset + 2]);
            sparks[offset + 2] += sparks[offset + 3];
            if(sparks[offset + 2] >= sparkFrameCount) {
               sparks[offset + 2] = sparkFrameCount - 1;
               sparks[offset + 3] = -1;
            }
         }

         offset += 4;
      }

      // When the last spark dies after a clear, the drop resets and sparks can be added again.
      if(slotsCleared && active == 0) {
         slotsCleared = false;
         slotDropOffset = 0;
         slotDropSpeed = 0;
      }
   }

   private static final void resetScoreEffect() {
      scoreEffectValue = 0;
      scoreEffectDelay = 0;
      scoreEffectY = 0;
      scoreEffectSpeed = 0;
      scoreEffectMultiplier = 0;
      scoreEffectMaxCombo = false;
      scoreEffectShowMultiplier = false;
   }

   /**
    * The popup waits 20 ticks, or 40 at chain 6, just above the slots; the multiplier part is
    * shown only when four flowers were picked.
    */
   private static final void startScoreEffect(int scoreDelta) {
      scoreEffectValue = scoreDelta;
      scoreEffectDelay = 20;
      if(comboChain == 6) {
         scoreEffectDelay += 20;
      }

      scoreEffectY = slotsY - slotHeight - 2 - digitHeight;
      scoreEffectSpeed = 0;
      scoreEffectShowMultiplier = getPickedCount() == 4;
      scoreEffectMultiplier = comboChain;
      scoreEffectMaxCombo = comboChain == 6;
   }

   private static final void drawScoreEffect() {
      if(scoreEffectValue != 0) {
         // When the delay runs out the slot sparks start to drop; after that the popup rises with
         // speed growing by 2 each tick until it reaches the score row's y, then clears so the HUD
         // score can roll up.
         if(scoreEffectDelay > 0) {
            scoreEffectDelay--;
            if(scoreEffectDelay == 0) {
               startSlotDrop();
            }
         } else {
            scoreEffectSpeed += 2;
            scoreEffectY -= scoreEffectSpeed;
            if(scoreEffectY <= Resources.getTableValue(25, 3, 1)) {
               scoreEffectValue = 0;
               return;
            }
         }

         // The icon space is included only when the multiplier part is shown.
         int iconWidth = scoreEffectShowMultiplier ? Screen.getSpriteWidth(21) + 2 : 0;
         int value = scoreEffectValue;
         int digits = 1;
         int limit = 10;

         // Counts decimal digits: 9 gives 1 and 12345 gives 5, since limit grows by tens until it
         // passes the value.
         while(limit - 1 < value) {
            limit *= 10;
            digits++;
         }

         // Two extra digit cells hold the multiplier sign (frame 10 of the digit sprite) and the
         // chain digit.
         if(scoreEffectShowMultiplier && scoreEffectMultiplier > 1) {
            digits += 2;
         }

         // x starts at the right end of a line centred on the screen, and everything is then drawn
         // right to left.
         int x = Screen.getWidth() + digits * digitWidth + iconWidth >> 1;
         if(scoreEffectShowMultiplier && scoreEffectMultiplier > 1) {
            // At chain 6, sprite 15 replaces the multiplier cells on alternating 8-frame spans.
            if(scoreEffectMaxCombo && (Screen.getFrame() >> 3 & 1) != 0) {
               Screen.drawSprite(15, x - 2 * digitWidth + (2 * digitWidth - Screen.getSpriteWidth(15) >> 1), scoreEffectY + (digitHeight - Screen.getSpriteHeight(15) >> 1), 0);
               x -= 2 * digitWidth;
            } else {
               int digitX = x - digitWidth;
               Screen.drawSprite(14, digitX, scoreEffectY, scoreEffectMultiplier);
               x = digitX - digitWidth;
               Screen.drawSprite(14, x, scoreEffectY, 10);
            }

            digits -= 2;
         }

         // Digits come off the value from least to most significant, each one cell further left.
         int remaining = scoreEffectValue;

         for(int i = 0; i < digits; i++) {
            x -= digitWidth;
            int digit = remaining % 10;
            remaining /= 10;
            Screen.drawSprite(14, x, scoreEffectY, digit);
         }

         // The icon sits left of the digits: sprite 22 at chain 6, otherwise sprite 21.
         if(scoreEffectShowMultiplier) {
            int iconX = x - (Screen.getSpriteWidth(21) + 2);
            int sprite = scoreEffectMaxCombo ? 22 : 21;
            Screen.drawSprite(sprite, iconX, scoreEffectY - (Screen.getSpriteHeight(21) - digitHeight >> 1), 0);
            // While the popup is in the lower half of the screen, a full redraw is requested.
            if(scoreEffectY > Screen.getHeight() >> 1) {
               redrawFlags = -1;
            }
         }
      }
   }

   // shows the combos that still match the flowers picked so far
   private static final void drawComboHints(Graphics graphics) {
      // Rows 0..18 of table 57 are tested; a row matches when its first pickedCount types equal
      // the picks, and each matching row is drawn one step higher than the last.
      if(getPickedCount() > 0 && getPickedCount() < 4) {
         int stepX = Screen.getSpriteWidth(16) + 1;
         int stepY = Screen.getSpriteHeight(16) + 1;
         int y = slotsY - slotHeight - 2;

         for(int combo = 0; combo < 19; combo++) {
            boolean matches = true;

            for(int i = 0; i < getPickedCount(); i++) {
               if(Resources.getTableValue(57, combo, i) != getPicked(i)) {
                  matches = false;
                  break;
               }
            }

            if(matches) {
               int x = slotsX;

               for(int i = 0; i < 4; i++) {
                  Screen.drawSpriteTo(graphics, 16, x, y, Resources.getTableValue(56, Resources.getTableValue(57, combo, i), 3));
                  x += stepX;
               }

               y -= stepY;
            }
         }
      }
   }

   private static final void drawCornerIcon() {
      int width = Screen.getSpriteWidth(1);
      int height = Screen.getSpriteHeight(1);
      Screen.drawSprite(1, Screen.getWidth() - width, Screen.getHeight() - height, 0);
   }

   /**
    * Sparks are drawn after the slots so they appear on top, and the score digits are rebuilt
    * before drawScore reads them.
    */
   private static final void drawHud(Graphics graphics, Player target) {
      drawEnergyBar(graphics);
      drawSlots(graphics);
      updateSparks();
      updateHudValues(player);
      drawScore();
      drawScoreEffect();
      drawComboHints(graphics);
      drawCornerIcon();
      drawFlowerArrows(graphics);
   }

   /**
    * Clears the waiting flag and plays effect 0 with message 108; resetStage arranges for this on
    * the first update after a reset.
    */
   private static final void startGame() {
      waitingToStart = false;
      playEffect(0);
      showMessage(108);
   }

   public static final void handleNameInput() {
      if(Navigator.getState() == 1) {
         updateNameEntry();
      }
   }

   /**
    * Tutorials advance on every tick, even while waiting or during the end countdown.
    */
   public static final void update() {
      updateTutorial();
      // During the end countdown, play is frozen; the results open on the tick the counter reads
      // 0.
      if(endCountdown >= 0) {
         if(endCountdown == 0) {
            showResults();
         }

         endCountdown--;
         return;
      }

      if(firstFramePending && framePainted) {
         firstFramePending = false;
      }

      if(startCountdown >= 0) {
         if(startCountdown == 0) {
            startGame();
         }

         startCountdown--;
      }

      if(waitingToStart) {
         return;
      }

      // With debug flag 4 or 7 set the round ends at once; flag 1 sets a score of 150000 before
      // ending.
      if(!Screen.isDebugFlag(4) && !Screen.isDebugFlag(7)) {
         if(Screen.isDebugFlag(1)) {
            player.score = 150000;
            endGame();
            return;
         }

         tickCount++;
         int dx = 0;
         int dy = 0;
         player.setKeys(Screen.getKeys());
         boolean moving = false;
         // Up and down exclude each other, as do left and right; any pressed diagonal, checked
         // last, overrides both axes. Left turns count turnAmount down by 50 and right turns count
         // it up.
         if(Screen.isDownPressed()) {
            moving = true;
            dy = 1;
         } else if(Screen.isUpPressed()) {
            moving = true;
            dy = -1;
         }

         if(Screen.isLeftPressed()) {
            moving = true;
            turnAmount -= 50;
            dx = -1;
         } else if(Screen.isRightPressed()) {
            moving = true;
            turnAmount += 50;
            dx = 1;
         }

         if(Screen.isDownRightPressed()) {
            moving = true;
            turnAmount += 50;
            dy = 1;
            dx = 1;
         }

         if(Screen.isDownLeftPressed()) {
            moving = true;
            turnAmount -= 50;
            dy = 1;
            dx = -1;
         }

         if(Screen.isUpRightPressed()) {
            moving = true;
            turnAmount += 50;
            dy = -1;
            dx = 1;
         }

         if(Screen.isUpLeftPressed()) {
            moving = true;
            turnAmount -= 50;
            dy = -1;
            dx = -1;
         }

         // Drain comes before the move and the play update; the round ends on the tick
         // displayedEnergy falls below zero.
         drainEnergy(moving);
         player.move(dx, dy);
         updatePlaying();
         if(displayedEnergy < 0) {
            endGame();
         }

         return;
      }

      endGame();
   }

   private static final void drainEnergy(boolean moving) {
      // Each tick adds 1024 plus 4 × drainRate and takes the whole units from energy, keeping the
      // remainder. Example: drainRate 100 adds 1424, costing 1 energy and carrying 400; moving
      // costs 2 more.
      drainAccumulator += 1024 + (4096 * drainRate >> 10);
      if(drainAccumulator >= 1024) {
         energy -= drainAccumulator >> 10;
         if(moving) {
            energy -= 2;
         }

         drainAccumulator &= 0x3ff;
      }

      // Debug flag 2 keeps energy full.
      if(Screen.isDebugFlag(2)) {
         energy = 1024;
      }
   }

   private static final void updatePlaying() {
      // Set by the trial overlay once the pick limit is reached; play then moves to menu state 26.
      if(trialExpired) {
         Navigator.setState(26, false);
      }

      // Player updates come before the flowers, so respawn checks and nearest-flower searches use
      // this tick's position, and the camera follows last.
      player.updateMovement();
      player.updateAnimation();
      player.updateState();
      updateFlowers(player);
      updateSpecialFlower();
      updateComboTimer();
      updateCamera(player, true);
   }

   private static final void endGame() {
      // Play stops for 30 ticks with message 109 before update calls showResults.
      endCountdown = 30;
      showMessage(109);
   }

   private static final void showResults() {
      submitScore();
      // Goes to state 8 when no combo was completed and every tutorial has been shown, otherwise
      // to the results in state 4.
      Navigator.setState(combosCompleted == 0 && maxCombosCompleted == 0 && allTutorialsShown() ? 8 : 4, false);
   }

   private static final void updateHudValues(Player target) {
      // The score climbs by an eighth of the gap, at least 1, and only after the popup is gone.
      // Example: a gap of 800 adds 100.
      if(displayedScore < target.score && scoreEffectValue == 0) {
         int step = Platform.max(1, target.score - displayedScore >> 3);
         displayedScore += step;
      }

      hudValues[3] = displayedScore;
      int digitOffset = 0;

      for(int i = 0; i < 7; i++) {
         int digits = Resources.getTableValue(25, i, 4);
         int value;
         // A row is rebuilt only when its value changed; the value is capped at column 5 and split
         // from the top digit down. Example: max 999999 with 6 digits starts with divisor 100000,
         // so 12345 becomes 0, 1, 2, 3, 4, 5.
         if((value = hudValues[i]) != hudShownValues[i]) {
            hudShownValues[i] = value;
            markDirty(Resources.getTableValue(25, i, 2));
            int maxValue = Resources.getTableValue(25, i, 5);
            int remaining = value < maxValue ? value : maxValue;
            int divisor = (maxValue + 1) / 10;
            int index = digitOffset;

            for(int j = 0; j < digits; j++) {
               int digit = remaining / divisor;
               remaining -= digit * divisor;
               divisor /= 10;
               hudDigits[index++] = digit;
            }
         }

         digitOffset += digits;
      }
   }

   public static final void init() {
      // Pool and Platform come first, then the level view, the renderer as its layer 0, the player
      // and the HUD sprites.
      Pool.init();
      Platform.init();
      initLevelView();
      renderer = new Renderer();
      levelView.setLayer(0, renderer);
      player = new Player();
      initHud();
   }

   private static void updateScreenSize() {
      // The viewport and half-screen sizes come from the current screen size; the half sizes
      // centre the camera and the message.
      if(levelView != null) {
         levelView.setViewport(0, 0, Screen.getWidth(), Screen.getHeight());
      }

      halfScreenWidth = Screen.getWidth() >> 1;
      halfScreenHeight = Screen.getHeight() >> 1;
   }

   public static final void loadStage(boolean showLoading) {
      if(showLoading) {
         Navigator.showLoading(101);
      }

      // Stage row in table 52 gives the map, the map row in table 51 gives tileset, tiles and
      // layout, and table 50 gives the palette.
      currentStage = selectedStage;
      mapId = Resources.getTableValue(52, currentStage, 1);
      tilesetId = Resources.getTableValue(51, mapId, 0);
      int tiles = Resources.getTableValue(51, mapId, 1);
      int layout = Resources.getTableValue(51, mapId, 3);
      int palette = Resources.getTableValue(50, tilesetId, 0);
      renderer.clear();
      renderer.loadTiles(tiles);
      Resources.prepareMap(tiles);
      renderer.loadMap(layout, palette);
      renderer.build();
      int originY = renderer.originY;
      int extentY = renderer.extentY;
      // The world is the renderer's base width less 32 pixels, in fixed point, while viewBounds is
      // the same area in pixels.
      int width = renderer.getBaseWidth() - 32 << 10;
      Resources.setRect(worldBounds, 0, originY, width, extentY);
      int pixelOriginY = renderer.pixelOriginY;
      int pixelExtentY = renderer.pixelExtentY;
      Resources.setRect(viewBounds, 0, pixelOriginY, width >> getScreenShift(), pixelExtentY - pixelOriginY);
      System.gc();
      Thread.yield();
      // The playable area is then inset by 20000 units on the left and right and 40000 at the top
      // and bottom, after viewBounds has been set.
      worldBounds[0] += 20000;
      worldBounds[2] -= 20000;
      worldBounds[1] += 40000;
      worldBounds[3] -= 40000;
      resetStage(false);
      if(showLoading) {
         Navigator.hideLoading();
      }
   }

   /**
    * The message stays 60 ticks, starts two font heights above the screen and slides to a quarter
    * of the screen height.
    */
   private static final void showMessage(int textId) {
      messageTextId = textId;
      messageTimer = 30;
      messageTargetY = halfScreenHeight - (halfScreenHeight >> 1);
      messageTimer <<= 1;
      messageY = -Screen.fontHeight << 1;
   }

   public static final void resetStage(boolean showLoading) {
      if(showLoading) {
         Navigator.showLoading(101);
      }

      // startCountdown 0 starts play on the next update; endCountdown -1 and messageTimer -1 mean
      // no end countdown and no message.
      startCountdown = 0;
      endCountdown = -1;
      waitingToStart = true;
      messageTimer = -1;
      // Flowers are rebuilt before the player is placed, so the first fill uses no player checks;
      // the camera then snaps to the player.
      resetFlowers();
      player.reset();
      player.resetPosition();
      updateCamera(player, false);
      levelView.reset();
      tickCount = 0;
      framePainted = false;

      // -1 in every shown value forces every HUD row to be rebuilt on the next paint.
      for(int i = 0; i < hudShownValues.length; i++) {
         hudShownValues[i] = -1;
      }

      markDirty(65535);
      if(showLoading) {
         Navigator.hideLoading();
      }

      resetCombo();
      initSpecialFlower();
      clearTutorialQueue();
      // Energy starts full at maxEnergy, with the drain rate reset to zero.
      startEnergy = maxEnergy;
      displayedEnergy = startEnergy;
      energy = startEnergy;
      drainRate = 0;
      drainAccumulator = 0;
      resetSlots();
      resetSparks();
      resetScoreEffect();
      displayedScore = 0;
      comboChain = 0;
      comboTimer = 0;
      // Combo timers start at 300 ticks, the length used for the first pick of each chain.
      comboTimerStart = 300;
      comboTime = 300;
      combosCompleted = 0;
      maxCombosCompleted = 0;
   }

   public static final void invalidate(boolean ignored) {
      markDirty(65535);
   }

   public static final void resetHighScores() {
      loadDefaultHighScores();
   }

   public static final void handleAction(int action, int param) {
      int next;
      switch(action) {
      // Action 9 first restores the current stage as the selection and then continues as action 8;
      // trial builds divert actions 17 and 18 to state 26.
      case 9:
         if(selectedStage != currentStage) {
            selectStage(currentStage);
         }
         // falls through
      case 8:
         next = 7;
         break;
      case 17:
         if(Platform.isTrial()) {
            Navigator.setState(26, false);
            return;
         }

         next = 16;
         break;
      case 18:
         if(Platform.isTrial()) {
            Navigator.setState(26, false);
            return;
         }

         Navigator.setState(17, false);
         return;
      case 44:
         selectStage(param);
         next = 7;
         break;
      case 63:
         selectStage(0);
         next = 7;
         break;
      case 64:
         next = 4;
         break;
      case 65:
         // Action 65 sets record 5, which holds the tutorial shown bits, to 0 when all are shown
         // and to -1 otherwise, so it flips between showing tutorials again and marking all as
         // seen.
         Navigator.setRecordValue(5, allTutorialsShown() ? 0 : -1);
         prepareTutorialStatusText();
         Navigator.refreshMenu();
         Navigator.saveRecords();
         return;
      case 66:
         Navigator.setRecordValue(5, 0);
         prepareTutorialStatusText();
         Navigator.saveRecords();
         Navigator.setState(4, false);
         return;
      case 67:
         Navigator.setState(4, false);
         return;
      case 68:
         Navigator.setState(17, false);
         return;
      case 69:
         // Action 69 stores the entered name in the slot for the rank just reached and remembers
         // that rank in record 6, so the next entry starts from this name.
         Navigator.setRecordValue(17 + highScoreRank, packName(Resources.getText(13)));
         Navigator.setRecordValue(6, highScoreRank);
         Navigator.saveRecords();
         Navigator.setState(3, false);
         return;
      default:
         return;
      }

      Navigator.doAction(next);
   }

   private static final void updateNameEntry() {
      boolean changed = false;
      // Next and previous move the cursor over the three places with wrap-around; increase and
      // decrease step the letter at the cursor through the alphabet with wrap-around.
      if(Screen.wasNextPressed()) {
         nameCursor = nameCursor + 1;
         changed = true;
      } else if(Screen.wasPreviousPressed()) {
         nameCursor = nameCursor - 1;
         changed = true;
      }

      nameCursor = Platform.wrap(nameCursor, 0, 3);
      if(Screen.wasIncreasePressed()) {
         nameLetterIndices[nameCursor] = (byte)(nameLetterIndices[nameCursor] + 1);
         changed = true;
      } else if(Screen.wasDecreasePressed()) {
         nameLetterIndices[nameCursor] = (byte)(nameLetterIndices[nameCursor] - 1);
         changed = true;
      }

      nameLetterIndices[nameCursor] = (byte)Platform.wrap(nameLetterIndices[nameCursor], 0, nameAlphabet.length);
      // Text 13 is rebuilt only when something changed, and the menu is refreshed to show it.
      if(changed) {
         for(int i = 0; i < 3; i++) {
            nameBytes[i] = nameAlphabet[nameLetterIndices[i]];
         }

         Resources.setText(13, new String(nameBytes));
         Navigator.refreshMenu();
      }
   }

   // packs the three name characters into one int
   private static final int packName(String name) {
      // A null name packs to 0; otherwise the string needs at least three bytes, with the first in
      // the low byte and the top byte left 0.
      if(name == null) {
         return 0;
      }

      byte[] bytes = name.getBytes();
      int packed = 0;

      for(int i = 0; i < 3; i++) {
         packed |= (bytes[i] & 0xff) << i * 8;
      }

      return packed;
   }

   private static void loadDefaultHighScores() {
      // Default table runs from 105000 down to 15000 in steps of 10000; record 6 = -1 means no
      // name has been entered yet.
      Navigator.setRecordValue(7, 105000);
      Navigator.setRecordValue(8, 95000);
      Navigator.setRecordValue(9, 85000);
      Navigator.setRecordValue(10, 75000);
      Navigator.setRecordValue(11, 65000);
      Navigator.setRecordValue(12, 55000);
      Navigator.setRecordValue(13, 45000);
      Navigator.setRecordValue(14, 35000);
      Navigator.setRecordValue(15, 25000);
      Navigator.setRecordValue(16, 15000);
      Navigator.setRecordValue(6, -1);
      // When text 112 is not available yet, the names are filled later by enterState through
      // highScoresPending.
      if(Resources.getText(112) != null) {
         for(int i = 0; i < 10; i++) {
            Navigator.setRecordValue(17 + i, packName(Resources.getText(112 + i)));
         }

         return;
      }

      highScoresPending = true;
   }

   /**
    * Inverse of packName, written into the shared nameBytes buffer, so the returned String is
    * built before the buffer is reused.
    */
   private static final String unpackName(int packed) {
      for(int i = 0; i < 3; i++) {
         nameBytes[i] = (byte)(packed >> i * 8 & 0xff);
      }

      return new String(nameBytes);
   }

   private static final void setNameFromPacked(int packed) {
      for(int i = 0; i < 3; i++) {
         byte letter = (byte)(packed >> i * 8 & 0xff);
         nameBytes[i] = letter;
         boolean found = false;

         // Bytes not found in the alphabet leave that position's index unchanged.
         for(int j = 0; j < nameAlphabet.length && !found; j++) {
            if(nameAlphabet[j] == letter) {
               nameLetterIndices[i] = (byte)j;
               found = true;
            }
         }
      }
   }

   private static void submitScore() {
      int lastRank;
      // Starts the name editor from the name last entered, read from the slot of the last recorded
      // rank.
      if((lastRank = Navigator.getRecordValue(6)) != -1) {
         setNameFromPacked(Navigator.getRecordValue(17 + lastRank));
      }

      highScoreRank = insertHighScore(player.score);
      int flag;
      if(highScoreRank != -1) {
         nameCursor = 0;
         // With no earlier name, the editor starts at index 1 in every place.
         if(lastRank == -1) {
            for(int i = 0; i < 3; i++) {
               nameLetterIndices[i] = 1;
               nameBytes[i] = nameAlphabet[nameLetterIndices[i]];
            }
         }

         Resources.setText(13, new String(nameBytes));
         flag = 1;
      } else {
         flag = 0;
      }

      // Passes 1 when the score reached the table and 0 otherwise.
      Navigator.configureMenu(4, 0, flag);
   }

   /**
    * Inserts the score above the first entry it strictly beats, so ties go below. Example: 80000
    * beats 75000 at rank 3; ranks 3..8 shift to 4..9 and 15000 drops off. The rank's name slot
    * keeps the old holder's name until action 69 writes the new one.
    */
   private static int insertHighScore(int score) {
      for(int rank = 0; rank < 10; rank++) {
         if(score > Navigator.getRecordValue(7 + rank)) {
            for(int i = 9; i >= rank + 1; i--) {
               Navigator.setRecordValue(7 + i, Navigator.getRecordValue(7 + i - 1));
               Navigator.setRecordValue(17 + i, Navigator.getRecordValue(17 + i - 1));
            }

            Navigator.setRecordValue(7 + rank, score);
            return rank;
         }
      }

      return -1;
   }

   private static final void prepareResults() {
      int textId = Resources.getTableValue(26, 0, 0);
      int score = player.score;

      // Uses the last of the 15 rows in table 26 whose threshold the score beats, falling back to
      // row 0's text.
      for(int i = 0; i < 15; i++) {
         if(score > Resources.getTableValue(26, i, 1)) {
            textId = Resources.getTableValue(26, i, 0);
         }
      }

      resultTexts[0] = Resources.getText(textId);
      resultTexts[1] = Resources.getText(90);
      resultTexts[2] = new StringBuffer().append(player.score).toString();
      // A score that reached the table swaps text 90 for text 110 in the second line.
      if(highScoreRank != -1) {
         resultTexts[1] = Resources.getText(110);
      }

      Resources.formatText(11, resultTexts);
      Navigator.setMenuTop(Screen.getHeight() - Resources.getRowCount(4) - Screen.lineHeight);
      Navigator.setHighlightedItem(-1);
   }

   private static final void prepareControlsText() {
      // Text 10 takes key 0's name, key 1's name and key 0's name again.
      Resources.formatText(10, new String[]{Navigator.getKeyName(0), Navigator.getKeyName(1), Navigator.getKeyName(0)});
   }

   private static final void prepareInfoText(boolean force) {
      // Rebuilds text 9 once unless forced; the trial and full builds use texts 7 and 8 for the
      // user name and add it only when an account exists.
      if(infoTextReady && !force) {
         return;
      }

      infoTextReady = true;
      if(Platform.isTrial()) {
         if(Platform.hasAccount()) {
            Resources.setText(7, Resources.getText(12));
            Resources.formatTextWith(9, Resources.getText(92), Resources.getText(7));
            return;
         }

         Resources.formatTextWith(9, Resources.getText(92), "");
         return;
      }

      if(Platform.hasAccount()) {
         Resources.setText(8, Resources.getText(12));
         Resources.formatTextWith(9, Resources.getText(92), Resources.getText(8));
         return;
      }

      Resources.formatTextSingle(9, Resources.getText(92));
   }

   private static final void preparePromptText() {
      int textId = 84;
      // Without purchase information the middle softkey is removed and text 85 replaces 84.
      if(Platform.getPurchaseInfo() == null) {
         Navigator.setSoftkeys(26, -1, 30);
         textId = 85;
      } else {
         Navigator.setSoftkeys(26, 29, 30);
      }

      Resources.formatTextWith(6, Navigator.getKeyName(0), Resources.getText(textId));
   }

   private static final void prepareTutorialStatusText() {
      Resources.setText(14, Resources.getText(allTutorialsShown() ? 60 : 59));
   }

   public static final void enterState(int state) {
      Navigator.resetMenu();
      Navigator.setSelectedItem(-1, true);
      Navigator.setSoftkeysVisible(state != 17);
      int highlight;
      switch(state) {
      case 0:
      case 2:
      case 3:
         // Entering states 0, 2 or 3 completes a delayed default table load and saves the records.
         if(highScoresPending) {
            highScoresPending = false;
            loadDefaultHighScores();
            Navigator.saveRecords();
            return;
         }

         return;
      case 8:
      case 21:
         // States 8 and 21 place the menu seven eighths of sprite 20's height above the bottom,
         // then share state 1's setting of no highlighted item.
         Navigator.setMenuTop(Screen.getHeight() - Screen.getSpriteHeight(20) * 7 / 8);
         // falls through
      case 1:
         highlight = -1;
         break;
      case 4:
         prepareResults();
         return;
      case 6:
         prepareTutorialStatusText();
         return;
      case 9:
         prepareInfoText(false);
         return;
      case 14:
         prepareControlsText();
         return;
      case 17:
         Navigator.resetMenuItems();
         // The splash lasts 5000 in updateTimers units, or 2000 in the trial build, which also
         // removes items 2 and 3 of menu 17.
         splashTimer = 5000;
         if(Platform.isTrial()) {
            Navigator.setItemValue(17, 2, -1);
            Navigator.setItemValue(17, 3, -1);
            splashTimer = 2000;
         } else if(Platform.hasExtraContent()) {
            Navigator.setItemValue(17, 2, 17);
         }

         highlight = -1;
         break;
      case 26:
         promptTimer = 5000;
         preparePromptText();
         return;
      case 27:
         preparePromptText();
         return;
      default:
         return;
      }

      Navigator.setHighlightedItem(highlight);
   }

   private static final void selectStage(int stage) {
      selectedStage = stage;
   }

   public static final boolean isItemEnabled(int item) {
      switch(item) {
      // Item 11 is available only after the round has started; items 13–16 depend on the trial
      // build and account, item 17 on sound being off, and items 18–23 on platform options 0–5.
      case 11:
         return isStarted();
      case 13:
         if(Platform.isTrial()) {
            return false;
         }

         return Platform.hasAccount();
      case 14:
         if(Platform.isTrial()) {
            Platform.refresh();
            return Platform.hasAccount();
         }

         return false;
      case 15:
         return Platform.isTrial();
      case 16:
         if(!Platform.isTrial()) {
            return true;
         }

         return false;
      case 17:
         if(!Navigator.soundEnabled) {
            return true;
         }

         return false;
      case 18:
         return Platform.hasOption(0);
      case 19:
         return Platform.hasOption(1);
      case 20:
         return Platform.hasOption(2);
      case 21:
         return Platform.hasOption(3);
      case 22:
         return Platform.hasOption(4);
      case 23:
         return Platform.hasOption(5);
      default:
         return true;
      }
   }

   public static final void initPlatform() {
      Platform.setProductId("YOUR_PRODUCT_ID");
      Platform.load();
      // An empty user name falls back to text 87 in the trial build or 105 otherwise, and is
      // stored as text 12 before the info text is rebuilt.
      if(Platform.userName == null || Platform.userName.length() == 0) {
         Platform.userName = Platform.isTrial() ? Resources.getText(87) : Resources.getText(105);
      }

      Resources.setText(12, Platform.userName);
      prepareInfoText(true);
   }

   public static final void drawText(Graphics graphics, Font font, int color, String text, int x, int y, int anchor) {
      // the name entry text is drawn letter by letter with a blinking cursor
      if(text == Resources.getText(13)) {
         graphics.setFont(font);
         // The cell is the width of 'O' plus 3, rounded down to even; the first character sits one
         // cell left of x. Example: a width of 7 gives cells of 10 centred at x - 10, x and x +
         // 10.
         int charCell = Screen.charWidth('O') + 3 & ~1;
         int charX = x - (charCell * 2 >> 1);

         for(int i = 0; i < 3; i++) {
            // The cursor's background is drawn on alternate 4-frame spans, so it blinks.
            if(i == nameCursor && (Screen.getFrame() >> 2 & 1) != 0) {
               graphics.setColor(Navigator.HIGHLIGHT_COLOR);
               graphics.fillRect(charX - (charCell >> 1), y, charCell, Screen.getTextHeight());
            }

            graphics.setColor(color);
            graphics.drawChar(text.charAt(i), charX, y, anchor);
            charX += charCell;
         }

         return;
      }

      Navigator.drawText(graphics, font, color, text, x, y, anchor);
   }

   public static final void drawHighScores(Graphics graphics, int top) {
      int y = top;
      Font font = Screen.boldFont;

      // Names are left-aligned at x 8 and scores right-aligned 4 pixels from the edge. The latest
      // entry is highlighted in state 3.
      for(int i = 0; i < 10; i++) {
         int color = Navigator.getState() == 3 && i == highScoreRank ? Navigator.SELECTED_COLOR : Navigator.TEXT_COLOR;
         // Name and score come from records 17 + i and 7 + i.
         Navigator.drawText(graphics, font, color, unpackName(Navigator.getRecordValue(17 + i)), 8, y, Graphics.TOP | Graphics.LEFT);
         Navigator.drawText(graphics, font, color, new StringBuffer().append(Navigator.getRecordValue(7 + i)).toString(), Screen.getWidth() - 4, y, Graphics.TOP | Graphics.RIGHT);
         y += Screen.lineHeight;
      }
   }

   /**
    * HIGHLIGHT_COLOR marks the highlighted item and gets a full-width bar. Item 12 always uses
    * SELECTED_COLOR.
    */
   public static final int getItemColor(Graphics graphics, int color, int y, int item) {
      // The splash state gets colours unchanged and no bar.
      if(Navigator.getState() == 17) {
         return color;
      }

      if(color == Navigator.HIGHLIGHT_COLOR) {
         graphics.setColor(color);
         graphics.fillRect(0, y, Screen.getWidth(), Screen.lineHeight);
         if(item == 12) {
            return Navigator.SELECTED_COLOR;
         }

         return Navigator.TEXT_COLOR;
      }

      if(item == 12) {
         return Navigator.SELECTED_COLOR;
      }

      return color;
   }

   private static final void drawFrame(Graphics graphics, int left, int top, int right, int bottom) {
      int tileWidth = Screen.getSpriteWidth(18);
      int tileHeight = Screen.getSpriteHeight(18);
      // The interior fill starts one tile in from the top-left corner, and the right and bottom
      // edge tiles are drawn at right and bottom, so the frame reaches one tile beyond them.
      graphics.setColor(-1);
      graphics.fillRect(left + tileWidth, top + tileHeight, right - left - tileWidth, bottom - top - tileHeight);

      // Frames 4 and 5 tile the top and bottom edges, frames 6 and 7 the left and right, and
      // frames 0–3 the corners drawn last over the ends.
      for(int x = left + tileWidth; x < right - tileWidth; x += tileWidth) {
         Screen.drawSprite(18, x, top, 4);
      }

      Screen.drawSprite(18, right - tileWidth, top, 4);

      for(int x = left + tileWidth; x < right - tileWidth; x += tileWidth) {
         Screen.drawSprite(18, x, bottom, 5);
      }

      Screen.drawSprite(18, right - tileWidth, bottom, 5);

      for(int y = top + tileHeight; y < bottom - tileHeight; y += tileHeight) {
         Screen.drawSprite(18, left, y, 6);
      }

      Screen.drawSprite(18, left, bottom - tileHeight, 6);

      for(int y = top + tileHeight; y < bottom - tileHeight; y += tileHeight) {
         Screen.drawSprite(18, right, y, 7);
      }

      Screen.drawSprite(18, right, bottom - tileHeight, 7);
      Screen.drawSprite(18, left, top, 0);
      Screen.drawSprite(18, right, top, 1);
      Screen.drawSprite(18, left, bottom, 2);
      Screen.drawSprite(18, right, bottom, 3);
      Screen.drawSprite(19, Screen.getWidth() / 3, bottom + tileHeight - 2, 0);
   }

   private static final void drawScrollingBackground(int left, int bottom) {
      Graphics graphics = Screen.getGraphics();
      int tileWidth = Screen.getSpriteWidth(17);
      int tileHeight = Screen.getSpriteHeight(17);
      // The tiling starts one tile before the screen edge and shifts one pixel every two frames,
      // right and up, so no gap shows while it scrolls.
      int startX = (Screen.getFrame() >> 1) % tileWidth - tileWidth;
      int startY = -((Screen.getFrame() >> 1) % tileHeight) - tileHeight;

      for(int y = startY; y < Screen.getHeight(); y += tileHeight) {
         for(int x = startX; x < Screen.getWidth(); x += tileWidth) {
            Screen.drawSprite(17, x, y, 1);
         }
      }

      int frameTileWidth = Screen.getSpriteWidth(18);
      drawFrame(graphics, left, Navigator.getMenuTop(), Screen.getWidth() - left - frameTileWidth, bottom + Screen.getTextHeight());
      Screen.drawSprite(20, Screen.getWidth(), Screen.getHeight() + 8, 0);
   }

   private static final void drawSplash() {
      Graphics graphics = Screen.getGraphics();
      graphics.setColor(-1);
      graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
      // Sprite 1 is centred on the screen, with texts 88 and 89 in two lines at the top.
      Screen.drawSpriteAnchored(1, Screen.getWidth() >> 1, Screen.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
      graphics.setColor(0);
      graphics.setFont(Screen.font);
      Screen.drawString(Resources.getText(88), Screen.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
      int y = Screen.fontHeight + 1;
      Screen.drawString(Resources.getText(89), Screen.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
   }

   private static final void drawResults(int left) {
      Graphics graphics = Screen.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
      Screen.drawSpriteAnchored(4, Screen.getWidth() >> 1, Screen.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
      // The frame's bottom sits above the bottom picture using the row count of resource 4 as its
      // height, and the two count lines are laid out from the same counts.
      int imageHeight = Resources.getRowCount(4);
      int tileWidth = Screen.getSpriteWidth(18);
      int tileHeight = Screen.getSpriteHeight(18);
      drawFrame(graphics, left, Navigator.getMenuTop(), Screen.getWidth() - left - tileWidth, Screen.getHeight() - imageHeight - tileHeight - 4);
      int imageWidth = Resources.getColumnCount(4);
      int rowCount = Resources.getRowCount(4);
      int iconWidth = Screen.getSpriteWidth(21);
      int iconHeight = Screen.getSpriteHeight(21);
      int firstX = imageWidth / 20;
      int firstY = Screen.getHeight() - 2 - rowCount * 3 / 4 - (iconHeight >> 1);
      // The first line shows sprite 22 with the chain-6 combo count, and the second shows sprite
      // 21 with the other combo count.
      Screen.drawSprite(22, firstX, firstY, 0);
      graphics.setColor(-1);
      int firstTextX = firstX + iconWidth * 5 / 4;
      Screen.drawString(new StringBuffer().append("x").append(maxCombosCompleted).toString(), firstTextX, firstY + (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
      int secondX = imageWidth / 20;
      int secondY = firstY + iconHeight + 2;
      Screen.drawSprite(21, secondX, secondY, 0);
      int secondTextX = secondX + iconWidth * 5 / 4;
      Screen.drawString(new StringBuffer().append("x").append(combosCompleted).toString(), secondTextX, secondY + (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);

      // each sparkle is x, y, speed x, speed y, remaining time
      for(int i = 0; i < 2; i++) {
         int base = i * 5;
         // A sparkle whose time has run out restarts near the bottom right with a random drift of
         // up to half a pixel sideways and 1 to 2 pixels upward per tick, for 20 to 30 ticks.
         if(sparkles[base + 4] <= 0) {
            sparkles[base + 0] = Screen.getWidth() - 2 - 36 << 10;
            sparkles[base + 1] = Screen.getHeight() - 2 - 35 << 10;
            sparkles[base + 2] = Screen.random(-512, 512);
            sparkles[base + 3] = Screen.random(-2048, -1024);
            sparkles[base + 4] = Screen.random(20, 30);
         } else {
            sparkles[base + 0] += sparkles[base + 2];
            sparkles[base + 1] += sparkles[base + 3];
            sparkles[base + 4] = sparkles[base + 4] - 1;
         }

         Screen.drawSprite(23, sparkles[base + 0] >> 10, sparkles[base + 1] >> 10, 0);
      }
   }

   private static final void drawBackground() {
      int tileWidth = Screen.getSpriteWidth(17);
      int tileHeight = Screen.getSpriteHeight(17);
      int frame = 0;

      // The first row uses frame 0 and every later row frame 1.
      for(int y = 0; y < Screen.getHeight(); y += tileHeight) {
         for(int x = 0; x < Screen.getWidth(); x += tileWidth) {
            Screen.drawSprite(17, x, y, frame);
         }

         frame = 1;
      }
   }

   public static final boolean updateTimers() {
      switch(Navigator.getState()) {
      case 17:
         // Each call takes 50 off the timer, so 5000 lasts 100 calls; returns true on the call
         // that fires the action.
         splashTimer -= 50;
         if(splashTimer < 0) {
            Navigator.doAction(16);
            return true;
         }
         break;
      case 26:
         promptTimer -= 50;
         if(promptTimer < 0) {
            Navigator.doAction(68);
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   public static final void drawState(int state, int unused, int left, int bottom) {
      switch(state) {
      case 4:
         drawResults(left);
         return;
      case 8:
      case 21:
         drawScrollingBackground(left, bottom);
         return;
      case 17:
         drawSplash();
         return;
      default:
         drawBackground();
         return;
      }
   }

   private static void initLevelView() {
      // Creates the level view only once, but refreshes the viewport and half sizes on every call.
      if(levelView == null) {
         levelView = createLevelView();
      }

      updateScreenSize();
   }

   private static final LevelView createLevelView() {
      return new LevelView();
   }

   private static void initFlowerGrid() {
      // Runs once; later stages keep the grid sized from the worldBounds seen at the first reset.
      if(needsInit) {
         viewRangeX = new Point(0, 0);
         viewRangeY = new Point(0, 0);
         flowerTypeCount = Resources.getRowCount(56);
         activeTypeCount = flowerTypeCount;
         flowerTypeFields = Resources.getColumnCount(56);
         worldLeft = worldBounds[0];
         worldRight = worldBounds[2];
         worldTop = worldBounds[1];
         worldBottom = worldBounds[3];
         // Cell counts round down, then the cell size is widened so whole cells span the world.
         // Example: a span of 1536000 gives 10 columns of exactly 153600.
         gridColumns = (worldRight - worldLeft) / cellWidth;
         gridRows = (worldBottom - worldTop) / cellHeight;
         cellWidth = (worldRight - worldLeft) / gridColumns;
         cellHeight = (worldBottom - worldTop) / gridRows;
         // About 58 % (591/1024) of the cells hold a flower. Example: 10 × 8 cells give 591 × 80
         // >> 10 = 46; two spare records are added.
         maxFlowers = 591 * gridColumns * gridRows >> 10;
         flowers = new int[maxFlowers + 2][];

         for(int i = 0; i < maxFlowers + 2; i++) {
            flowers[i] = new int[7];
         }

         flowerGrid = new short[gridColumns][];

         for(int i = 0; i < gridColumns; i++) {
            flowerGrid[i] = new short[gridRows];
         }

         flowerTypes = new int[flowerTypeCount][];

         for(int i = 0; i < flowerTypeCount; i++) {
            flowerTypes[i] = new int[flowerTypeFields];
         }

         nearestFlower = new int[flowerTypeCount];
         nearestDistance = new long[flowerTypeCount];
         // Obstacles are placed first with their own fixed seed, then Rng is reseeded before the
         // first flower fill.
         initObstacles();
         Rng.setSeed(31384454);
         initCombos();
         initTutorial();
         needsInit = false;
      }
   }

   private static void resetFlowers() {
      initFlowerGrid();
      flowerCount = 0;

      // Empties every cell and reloads the type table before refilling; spawning with no target
      // skips the screen and nearest-flower checks.
      for(int row = 0; row < gridRows; row++) {
         for(int column = 0; column < gridColumns; column++) {
            flowerGrid[column][row] = -1;
         }
      }

      for(int type = 0; type < flowerTypeCount; type++) {
         for(int field = 0; field < flowerTypeFields; field++) {
            flowerTypes[type][field] = Resources.getTableValue(56, type, field);
         }
      }

      for(int i = 0; i < maxFlowers; i++) {
         spawnRandomFlower(null);
      }
   }

   private static int countUnpickedFlowers() {
      int count = 0;

      for(int i = 0; i < flowerCount; i++) {
         if(!isPicked(flowers[i])) {
            count++;
         }
      }

      return count;
   }

   // turns a tenth of the unpicked flowers into the first flower type
   private static void convertSomeFlowers() {
      int unpicked = countUnpickedFlowers();
      int remaining = unpicked / 10;

      // Picks random indices until enough are converted, skipping the bonus flower and picked
      // flowers.
      while(remaining > 0) {
         int index = Rng.nextInt(0, flowerCount);
         if(flowers[index][0] == -2 || isPicked(flowers[index])) {
            continue;
         }

         flowers[index][0] = 0;
         remaining--;
      }

      // The nearest-flower table is rebuilt because types changed.
      findNearestFlowers(player);
   }

   /**
    * A spot must be an empty cell at least 200 pixels (204800 units) from any obstacle; with a
    * target it must also be off screen and no closer to the target than the current nearest flower
    * of that type, so refills never pop into view or ahead of that flower.
    */
   private static boolean canPlaceFlower(Point cell, Point offset, Player target, int type) {
      int x = cellToWorldX(cell.x, offset.x);
      int y = cellToWorldY(cell.y, offset.y);
      if(!isCellEmpty(cell.x, cell.y)) {
         return false;
      }

      if(isNearObstacle(x, y, 204800)) {
         return false;
      }

      if(target == null) {
         return true;
      }

      int targetX = target.x;
      int targetY = target.y;
      if(isOnScreen(x, y)) {
         return false;
      }

      if(isCloserThanNearest(x, y, targetX, targetY, type)) {
         return false;
      }

      return true;
   }

   private static int pickFlowerType() {
      int type = -1;

      // Rolls until a type is chosen; a roll picks the first type whose column 1 value is at least
      // the roll, so column 1 holds rising thresholds.
      while(flowerTypeCount - type > activeTypeCount) {
         int roll = 100 - Rng.nextInt(0, 100);

         for(int i = 0; i < flowerTypeCount; i++) {
            if(roll <= flowerTypes[i][1]) {
               type = i;
               break;
            }
         }
      }

      if(type == -1) {
         return 0;
      }

      return type;
   }

   private static void spawnRandomFlower(Player target) {
      spawnFlower(target, pickFlowerType());
   }

   /**
    * Scans column by column and returns the wanted-th cell holding value, with wanted from
    * Rng.nextInt(1, max(2, free - 1)); if there are fewer matches, the last match is returned, and
    * false comes back only when none match or an exception occurs.
    */
   private static boolean findRandomCell(Point out, int usedCount, short[][] grid, int value, int columns, int rows) {
      try {
         int total = columns * rows;
         int free = total - usedCount;
         int found = 0;
         int wanted = Rng.nextInt(1, Math.max(2, free - 1));
         int lastX = -1;
         int lastY = -1;

         for(int x = 0; x < columns; x++) {
            for(int y = 0; y < rows; y++) {
               if(grid[x][y] == value) {
                  lastX = x;
                  lastY = y;
                  if(++found == wanted) {
                     out.set(x, y);
                     return true;
                  }
               }
            }
         }

         if(lastX == -1 || lastY == -1) {
            return false;
         }

         out.set(lastX, lastY);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void randomCellOffset(Point out, Point cell) {
      // Keeps the point 30 pixels (30720 units) from both side edges and 70 pixels (71680) above
      // the bottom of its cell, and 30 pixels below the top when in the top row.
      int maxX = cellWidth - 30720;
      int minY = 0;
      int maxY = cellHeight - 71680;
      if(cell.y == 0) {
         minY = 30720;
      }

      out.set(Rng.nextInt(30720, maxX), Rng.nextInt(minY, maxY));
   }

   private static void spawnFlower(Player target, int type) {
      // Uses the shared scratch points Point.position and Point.offset; up to 20 tries, and if all
      // fail no flower is added this call, leaving the refill to later ticks.
      Point cell = Point.position;
      cell.set(0, 0);
      Point offset = Point.offset;
      offset.set(0, 0);

      for(int attempt = 0; attempt < 20; attempt++) {
         if(findRandomCell(cell, flowerCount, flowerGrid, -1, gridColumns, gridRows)) {
            randomCellOffset(offset, cell);
            if(canPlaceFlower(cell, offset, target, type)) {
               addFlower(type, cell.x, cell.y, offset.x, offset.y);
               return;
            }
         }
      }
   }

   // each flower is type, column, row, offset x, offset y, state, frame
   private static void addFlower(int type, int column, int row, int offsetX, int offsetY) {
      // The bonus flower's slot is remembered so it can be drawn, found and removed later.
      if(type == -2) {
         specialIndex = flowerCount;
      }

      flowerGrid[column][row] = flowerCount;
      int[] flower = flowers[flowerCount];
      flower[0] = type;
      flower[1] = column;
      flower[2] = row;
      flower[3] = offsetX;
      flower[4] = offsetY;
      flower[5] = 0;
      // Passing twice the column as the frame spreads the animation phases of flowers in different
      // columns.
      flower[6] = nextFlowerFrame(flower[5], column + column);
      flowerCount++;
   }

   private static void removeFlower(short index) {
      int[] flower = flowers[index];
      int column = flower[1];
      int row = flower[2];
      // Clearing an already empty cell is ignored, so removing the same flower twice has no
      // effect.
      if(flowerGrid[column][row] != -1) {
         flowerGrid[column][row] = -1;
         if(flowerCount > 1) {
            if(isSpecialFlower(index)) {
               specialIndex = -1;
            }

            // move the last flower into the freed slot, unless it is the one removed
            int[] last = flowers[flowerCount - 1];
            if(last != flower) {
               flowers[index] = last;
               flowerGrid[last[1]][last[2]] = index;
               // The removed record is parked in the last slot, where addFlower will reuse it.
               flowers[flowerCount - 1] = flower;
               if(last[0] == -2) {
                  specialIndex = index;
               }
            }
         }

         flowerCount--;
      }
   }

   private static boolean isCellEmpty(int column, int row) {
      if(flowerGrid[column][row] == -1) {
         return true;
      }
      return false;
   }

   private static boolean isNearObstacle(int x, int y, int radius) {
      if(findObstacle(x, y, radius) != -1) {
         return true;
      }
      return false;
   }

   private static boolean isCloserThanNearest(int x, int y, int targetX, int targetY, int type) {
      // The bonus flower never counts as closer, and neither does a type with no nearest flower.
      long distance = distanceSquared(x, y, targetX, targetY, false);
      if(type == -2) {
         return false;
      }

      if(nearestFlower[type] == -1) {
         return false;
      }

      if(distance < flowerDistance(flowers[nearestFlower[type]], targetX, targetY, false)) {
         return true;
      }

      return false;
   }

   /**
    * Squared distance divided by 1024, kept in long so squares of world units cannot overflow.
    * Example: dx 10240 (10 px) and dy 0 give 104857600 >> 10 = 102400. halveY halves dy before
    * squaring.
    */
   private static long distanceSquared(int x1, int y1, int x2, int y2, boolean halveY) {
      long dx = x1 - x2;
      long dxSquared = dx * dx;
      long dy = y1 - y2;
      if(halveY) {
         dy >>= 1;
      }

      return dxSquared + dy * dy >> 10;
   }

   private static long flowerDistance(int[] flower, int x, int y, boolean halveY) {
      return distanceSquared(getFlowerX(flower), getFlowerY(flower), x, y, halveY);
   }

   private static void updateFlowers(Player target) {
      // Refills up to maxFlowers each tick, using the player as target so new flowers appear off
      // screen.
      int missing = maxFlowers - flowerCount;

      for(int i = 0; i < missing; i++) {
         spawnRandomFlower(target);
      }

      findNearestFlowers(target);
      int shown;
      // The displayed energy rises by at most 10 per tick, but it drops straight to the real
      // value. Example: displayed 500 and real 530 give 510.
      if(Math.abs(displayedEnergy - energy) >= 10) {
         if(displayedEnergy < energy) {
            shown = displayedEnergy + 10;
         } else {
            if(displayedEnergy <= energy) {
               return;
            }

            shown = energy;
         }
      } else {
         shown = energy;
      }

      displayedEnergy = shown;
   }

   private static void findNearestFlowers(Player target) {
      try {
         // Skipped until the grid exists, because the tables it writes are not allocated before
         // that.
         if(needsInit) {
            return;
         }

         for(int type = 0; type < flowerTypeCount; type++) {
            nearestFlower[type] = -1;
            nearestDistance[type] = Integer.MAX_VALUE;
         }

         int x;
         int y;
         // During a bounce, distances are measured from the bounce destination.
         if(target.bouncing) {
            x = target.bounceX;
            y = target.bounceY;
         } else {
            x = target.x;
            y = target.y;
         }

         for(short index = 0; index < flowerCount; index++) {
            int[] flower = flowers[index];
            // Picked flowers stay in the grid until they leave the screen, then are removed.
            if(isPicked(flower)) {
               removeIfOffScreen(index);
            } else {
               long distance;
               if(flower[0] != -2 && (distance = flowerDistance(flower, x, y, false)) < nearestDistance[flower[0]]) {
                  nearestFlower[flower[0]] = index;
                  nearestDistance[flower[0]] = distance;
               }
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   private static boolean isPicked(int[] flower) {
      if(flower[5] == 1) {
         return true;
      }
      return false;
   }

   private static void removeIfOffScreen(short index) {
      if(!isFlowerOnScreen(index)) {
         removeFlower(index);
      }
   }

   private static int getNearestFlower(int type) {
      return nearestFlower[type];
   }

   private static int findClosestFlower(int x, int y, boolean includeSpecial) {
      int type = -1;
      int index = -1;

      try {
         long best = Long.MAX_VALUE;
         int closest = -1;

         // Types are scanned from the highest index down and a strictly smaller distance is
         // needed, so on a tie the higher type wins.
         for(int i = 0; i < activeTypeCount; i++) {
            type = flowerTypeCount - i - 1;
            if(nearestFlower[type] != -1) {
               index = nearestFlower[type];
               long distance = flowerDistance(flowers[index], x, y, false);
               if(flowers[index][0] != -1 && distance < best) {
                  closest = nearestFlower[type];
                  best = distance;
               }
            }
         }

         // An active, uncollected bonus flower wins when it is strictly closer than the best
         // normal flower.
         if(includeSpecial && specialActive && !specialCollected && distanceSquared(getFlowerWorldX(specialIndex), getFlowerWorldY(specialIndex), x, y, false) < best) {
            closest = specialIndex;
         }

         return closest;
      } catch (Exception e) {
         throw new IllegalArgumentException("Game: flowerQueryClosestOnOrOffScreen: bad closest flower found.");
      }
   }

   public static int findClosestVisibleFlower(int x, int y) {
      int closest = findClosestFlower(x, y, true);
      // Accepts flowers up to 24 pixels beyond the arrow area on the sides and 12 pixels above and
      // below.
      int left = viewX + 3 - 24;
      int top = viewY + 3 - 12;
      int right = viewX + Screen.getWidth() - 3 + 24;
      int bottom = viewY + Screen.getHeight() - 3 + 12;
      Point position = Point.position;
      getFlowerScreenPosition(closest, position);
      if(position.x <= right && position.x >= left && position.y <= bottom && position.y >= top) {
         return closest;
      }

      return -1;
   }

   private static boolean isSpecialFlower(int index) {
      if(flowers[index][0] == -2) {
         return true;
      }
      return false;
   }

   public static void pickFlower(int index, Player picker) {
      // Bonus flowers are collected instead; normal flowers change state only when the picker is
      // the player.
      if(isSpecialFlower(index)) {
         collectSpecialFlower();
         return;
      }

      int[] flower = flowers[index];
      if(picker == player) {
         flowersPicked++;
         scoreFlower(flower);
         handlePickedFlower(flower);
         setFlowerState(index, 1);
         // Each pick raises drainRate by 2 up to 1024, where a tick costs 5 energy while standing.
         if(drainRate < 1024) {
            drainRate += 2;
            if(drainRate > 1024) {
               drainRate = 1024;
            }
         }
      }
   }

   private static int nextFlowerFrame(int state, int frame) {
      // Table 59 row for the state gives the first frame, the last frame and the mode: 0 loops and
      // 1 holds at the last frame.
      int first = Resources.getTableValue(59, state, 0);
      int last = Resources.getTableValue(59, state, 1);
      int mode = Resources.getTableValue(59, state, 2);
      switch(mode) {
      case 0:
         return Platform.wrap(frame, first, last + 1);
      case 1:
         return Platform.clamp(frame, first, last);
      default:
         return 0;
      }
   }

   private static void setFlowerState(int index, int state) {
      flowers[index][5] = state;
   }

   private static void getFlowerScreenPosition(int index, Point out) {
      toScreen(getFlowerWorldX(index), getFlowerWorldY(index), out);
   }

   /**
    * Result is in level pixels: the drawing space after paint's translate, not screen space.
    */
   private static void toScreen(int x, int y, Point out) {
      int pixelX = x >> 10;
      int pixelY = y >> 10;
      int height = getGroundHeight(x, y);
      out.x = pixelX >> 1;
      out.y = (pixelY >> 1) - height >> 1;
   }

   private static int getFlowerX(int[] flower) {
      return cellToWorldX(flower[1], flower[3]);
   }

   private static int cellToWorldX(int column, int offset) {
      // Example: worldLeft 20000, offset 30720 and column 2 with cells of 153600 give 20000 +
      // 30720 + 307200 = 357920.
      return worldLeft + offset + column * cellWidth;
   }

   private static int getFlowerY(int[] flower) {
      return cellToWorldY(flower[2], flower[4]);
   }

   private static int cellToWorldY(int row, int offset) {
      return worldTop + offset + row * cellHeight;
   }

   private static void drawFlowers(Graphics graphics) {
      // viewRangeX and viewRangeY must be current before drawSprite's visibility test reads them.
      setViewRangeX(viewRangeX);
      setViewRangeY(viewRangeY);
      Point range = Point.range;
      setViewRangeX(range);
      // View pixels << 11 gives world x; for rows << 12 is used, as screen y is about world y >>
      // 12 before height. The + 1 takes in the partly visible last cell, and the clamps keep the
      // range inside the grid.
      range.x <<= getScreenShift();
      range.y <<= getScreenShift();
      int firstColumn = (range.x - worldLeft) / cellWidth;
      int lastColumn = (range.y - worldLeft) / cellWidth + 1;
      int startColumn = Screen.clamp(firstColumn, 0, gridColumns);
      int endColumn = Screen.clamp(lastColumn, 0, gridColumns);
      setViewRangeY(range);
      range.x <<= 12;
      range.y <<= 12;
      int firstRow = (range.x - worldTop) / cellHeight;
      int lastRow = (range.y - worldTop) / cellHeight + 1;
      int startRow = Screen.clamp(firstRow, 0, gridRows);
      int endRow = Screen.clamp(lastRow, 0, gridRows);

      for(int column = startColumn; column < endColumn; column++) {
         for(int row = startRow; row < endRow; row++) {
            short index;
            if((index = flowerGrid[column][row]) != -1) {
               int[] flower = flowers[index];
               int x = getFlowerX(flower);
               int y = getFlowerY(flower);
               if(flower[0] != -2) {
                  // A flower's animation advances only when it was drawn, on one frame in four
                  // staggered by its index.
                  if(drawSprite(graphics, flowerTypes[flower[0]][0], flower[6], x, y) && (Screen.getFrame() + index) % 4 == 0) {
                     flower[6] = nextFlowerFrame(flower[5], flower[6] + 1);
                  }
               } else if(specialActive && specialVisible) {
                  drawSprite(graphics, specialSprite, specialFrame, x, y);
               }
            }
         }
      }

      drawObstacles(graphics);
   }

   private static void drawObstacles(Graphics graphics) {
      for(int i = 0; i < 5; i++) {
         int[] obstacle = obstacles[i];
         int x = getObstacleX(obstacle);
         int y = getObstacleY(obstacle);
         // Obstacles draw 3 pixels lower than their point and animate through their state's frames
         // like flowers.
         if(drawSpriteOffset(graphics, obstacle[0], obstacle[5], x, y, 0, 3) && (Screen.getFrame() + i) % 4 == 0) {
            obstacle[5] = nextObstacleFrame(obstacle[6], obstacle[5] + 1);
         }
      }
   }

   public static int getFlowerWorldX(int index) {
      return getFlowerX(flowers[index]);
   }

   public static int getFlowerWorldY(int index) {
      return getFlowerY(flowers[index]);
   }

   private static void scoreFlower(int[] flower) {
      // A single flower pays the points and energy of the bonus type in column 2 of its table 56
      // row, with no chain multiplier.
      int bonusType = Resources.getTableValue(56, flower[0], 2);
      applyBonus(bonusType, Resources.getTableValue(55, bonusType, 0));
   }

   private static boolean isFlowerOnScreen(int index) {
      int x = getFlowerWorldX(index);
      int y = getFlowerWorldY(index);
      if(index == -2) {
         if(getOnScreenHeight(x, y) != Integer.MIN_VALUE) {
            return true;
         }

         return false;
      }

      if(getOnScreenHeight(x, y) != Integer.MIN_VALUE) {
         return true;
      }

      return false;
   }

   private static boolean isOnScreen(int x, int y) {
      if(getOnScreenHeight(x, y) != Integer.MIN_VALUE) {
         return true;
      }
      return false;
   }

   // returns the ground height at the position, or Integer.MIN_VALUE when off screen
   private static int getOnScreenHeight(int x, int y) {
      // Uses sprite 6's size for the test box and returns the ground height when the box meets the
      // view, or Integer.MIN_VALUE when it does not.
      int spriteWidth = Screen.getSpriteWidth(6);
      int left = toScreenX(x);
      int right = left + spriteWidth + (spriteWidth >> 1) + 1;
      Point range = Point.extent;
      setViewRangeX(range);
      if(left <= range.y && right >= range.x) {
         int spriteHeight = Screen.getSpriteHeight(6);
         int height = getGroundHeight(x, y);
         int top = projectY(y, height);
         int bottom = top + spriteHeight + 1;
         setViewRangeY(range);
         if(top <= range.y && bottom >= range.x) {
            return height;
         }

         return Integer.MIN_VALUE;
      }

      return Integer.MIN_VALUE;
   }

   private static void initCombos() {
      // Columns 0–3 of each table 57 row are the four types to pick in order; column 4 is the
      // bonus type and column 5 the spark factor.
      comboDefinitionCount = Resources.getRowCount(57);
      pickedFlowers = new int[4];
      combos = new int[comboDefinitionCount][];

      for(int i = 0; i < comboDefinitionCount; i++) {
         combos[i] = new int[4];

         for(int j = 0; j < 4; j++) {
            combos[i][j] = Resources.getTableValue(57, i, j);
         }
      }
   }

   private static void resetCombo() {
      pickedCount = 0;
      comboCompleted = false;
      matchedCombo = -1;
      foundComboMask = 0;
   }

   private static void clearPicked() {
      pickedCount = 0;
      matchedCombo = -1;
      comboCompleted = false;
      hideAllSlots();
   }

   private static void updateComboTimer() {
      // Counts down only while picks exist; reaching zero breaks the chain.
      if(getPickedCount() > 0 && comboTimer > 0) {
         comboTimer--;
         if(comboTimer <= 0) {
            breakCombo();
         }
      }
   }

   private static void startComboTimer(int time) {
      comboTimer = time;
      comboTimerStart = time;
   }

   private static void addPicked(int[] flower) {
      // The new pick fills the next slot, which rises into view, and the first pick of a sequence
      // queues tutorial 2 after 5 ticks.
      pickedFlowers[pickedCount] = flower[0];
      slotFlowers[pickedCount] = flower[0];
      redrawFlags |= 1 << pickedCount;
      showSlot(pickedCount);
      pickedCount++;
      if(pickedCount == 1) {
         queueTutorial(2, 5);
      }

      matchCombo();
      // Every pick restarts the timer with comboTime, which shrinks as the chain grows.
      startComboTimer(comboTime);
   }

   private static void handlePickedFlower(int[] flower) {
      // A full set of four is kept until the next pick, so the completed combo stays visible while
      // it clears.
      if(pickedCount == 4) {
         clearPicked();
      }

      addPicked(flower);
      // A pick that fits no combo breaks the chain and then starts a new sequence with that same
      // flower.
      if(matchedCombo == -1) {
         breakCombo();
         addPicked(flower);
      } else if(isComboComplete()) {
         completeCombo();
      } else {
         playEffect(1);
      }

      // The spark rate is recalculated for the new pick count and match.
      sparkRate = getSparkRate();
   }

   private static boolean isComboComplete() {
      // True once, at the fourth pick, until clearPicked resets comboCompleted.
      if(!comboCompleted && pickedCount == 4) {
         return true;
      }
      return false;
   }

   private static void completeCombo() {
      if(!isTutorialShown(3)) {
         queueTutorial(3, 5);
      }

      playEffect(2);
      if(matchedCombo != -1) {
         // Records which combo row was completed in foundComboMask.
         foundComboMask |= 1 << matchedCombo;
      }

      comboCompleted = true;
      comboChain++;
      if(comboChain > 6) {
         comboChain = 6;
      }

      awardCombo();
      // the time to continue shrinks from 300 to 80 as the chain grows
      int ratio = (comboChain << 10) / 6;
      // Example: chain 3 gives ratio 512 and (512 × 80 + 512 × 300) >> 10 = 190 ticks; chain 1
      // gives 263 and chain 6 gives 80.
      comboTime = ratio * 80 + (1024 - ratio) * 300 >> 10;
      startComboTimer(comboTime);
      // Chain-6 completions count toward maxCombosCompleted and the rest toward combosCompleted.
      if(comboChain == 6) {
         maxCombosCompleted++;
         return;
      }

      combosCompleted++;
   }

   private static void breakCombo() {
      // The offsets are baked in before comboTimer is zeroed, so the slots sink from where they
      // were drawn.
      playEffect(3);
      comboChain = 0;
      scaleSlotOffsets();
      comboTimer = 0;
      comboTime = 300;
      clearPicked();
   }

   private static void applyBonus(int bonusType, int points) {
      int energyPercent = Resources.getTableValue(55, bonusType, 1);
      applyEnergyAndScore(energyPercent, points);
   }

   /**
    * A percent above 100 raises maxEnergy by that ratio, capped at 1024, without refilling;
    * exactly 100 refills; anything else adds that percent of maxEnergy, capped at maxEnergy.
    * Example: 25 with maxEnergy 1024 adds 256.
    */
   private static void applyEnergyAndScore(int energyPercent, int points) {
      player.score = player.score + points;
      if(energyPercent > 100) {
         int scale = (energyPercent << 10) / 100;
         maxEnergy = maxEnergy * scale >> 10;
         if(maxEnergy > 1024) {
            maxEnergy = 1024;
         }

         return;
      }

      if(energyPercent != 100) {
         int scale = (energyPercent << 10) / 100;
         energy += maxEnergy * scale >> 10;
         if(energy <= maxEnergy) {
            return;
         }
      }

      energy = maxEnergy;
   }

   private static void awardCombo() {
      if(matchedCombo == -1) {
         return;
      }

      // Column 4 of the combo row picks the bonus type, whose column 2 being positive also
      // converts a tenth of the flowers to type 0.
      int bonusType = Resources.getTableValue(57, matchedCombo, 4);
      int points = Resources.getTableValue(55, bonusType, 0);
      if(Resources.getTableValue(55, bonusType, 2) > 0) {
         convertSomeFlowers();
      }

      // The score gets the points times the chain, while the popup shows the base points with the
      // chain drawn as a multiplier.
      applyBonus(bonusType, points * comboChain);
      startScoreEffect(points);
      slotsClearing = true;
   }

   private static void matchCombo() {
      // The last row whose first pickedCount types equal the picks wins; with no picks nothing
      // matches and the result is -1.
      matchedCombo = -1;

      for(int combo = 0; combo < comboDefinitionCount; combo++) {
         boolean matches = false;

         for(int i = 0; i < pickedCount; i++) {
            if(pickedFlowers[i] != combos[combo][i]) {
               matches = false;
               break;
            }

            matches = true;
         }

         if(matches) {
            matchedCombo = combo;
         }
      }
   }

   private static int getPicked(int slot) {
      return pickedFlowers[slot];
   }

   private static int getPickedCount() {
      return pickedCount;
   }

   private static int getSparkRate() {
      // Rate is 25 per pick beyond the first, scaled by the combo's factor in tenths. Example: 3
      // picks with factor 10 give 75 × 10 / 10 = 75; one pick gives 0.
      if(matchedCombo != -1 && pickedCount != 0) {
         int factor = Resources.getTableValue(57, matchedCombo, 5);
         int rate = pickedCount * 25;
         if(pickedCount == 1) {
            rate = 0;
         }

         return rate * factor / 10;
      }

      return 0;
   }

   private static void placeObstacles() {
      // Five fixed cells on a 9 × 19 layout are scaled down to the obstacle grid and kept one cell
      // in from every edge.
      int[][] positions = new int[5][2];
      positions[0][0] = 2;
      positions[0][1] = 2;
      positions[1][0] = 1;
      positions[1][1] = 9;
      positions[2][0] = 7;
      positions[2][1] = 4;
      positions[3][0] = 7;
      positions[3][1] = 9;
      positions[4][0] = 4;
      positions[4][1] = 15;
      Rng.setSeed(3138471);
      int columns = getObstacleColumns();
      int rows = getObstacleRows();

      for(int column = 0; column < columns; column++) {
         for(int row = 0; row < rows; row++) {
            obstacleGrid[column][row] = -1;
         }
      }

      Point cell = Point.position;

      for(short i = 0; i < 5; i++) {
         positions[i][0] /= 9 / columns;
         positions[i][0] = Screen.clamp(positions[i][0], 1, columns - 2);
         positions[i][1] /= 19 / rows;
         positions[i][1] = Screen.clamp(positions[i][1], 1, rows - 2);
         cell.set(positions[i][0], positions[i][1]);
         placeObstacle(i, cell);
      }
   }

   private static void initObstacles() {
      // Allocates five records and a grid of 200-pixel cells over the world, then places the
      // obstacles.
      obstacles = new int[5][];

      for(int i = 0; i < 5; i++) {
         obstacles[i] = new int[7];
      }

      int columns = getObstacleColumns();
      int rows = getObstacleRows();
      obstacleGrid = new short[columns][];

      for(int i = 0; i < columns; i++) {
         obstacleGrid[i] = new short[rows];
      }

      placeObstacles();
   }

   private static void placeObstacle(short index, Point cell) {
      int columns = getObstacleColumns();
      int rows = getObstacleRows();
      // A given cell is kept and only its offset re-rolled; with no cell a random empty one is
      // found and replaced on each failed try.
      boolean fixedCell = false;
      if(cell == null) {
         findRandomCell(cell = Point.position, index, obstacleGrid, -1, columns, rows);
      } else {
         fixedCell = true;
      }

      Point offset = Point.offset;

      while(true) {
         randomCellOffset(offset, cell);
         if(isObstacleCellFree(cell, columns, rows)) {
            break;
         }

         if(!fixedCell) {
            findRandomCell(cell, index, obstacleGrid, -1, columns, rows);
         }
      }

      setObstacle(8, cell.x, cell.y, offset.x, offset.y, index);
   }

   // each obstacle is sprite, column, row, offset x, offset y, frame, state
   private static void setObstacle(int sprite, int column, int row, int offsetX, int offsetY, short index) {
      obstacleGrid[column][row] = index;
      int[] obstacle = obstacles[index];
      obstacle[0] = sprite;
      obstacle[1] = column;
      obstacle[2] = row;
      obstacle[3] = offsetX;
      obstacle[4] = offsetY;
      obstacle[6] = 0;
      // Animation starts in state 0, with twice the column as the frame to spread phases.
      obstacle[5] = nextObstacleFrame(obstacle[6], column + column);
   }

   private static boolean isObstacleCellFree(Point cell, int columns, int rows) {
      if(cell.y != 0 && cell.x != columns && cell.y != 0 && cell.y != rows) {
         if(obstacleGrid[cell.x][cell.y] == -1) {
            return true;
         }

         return false;
      }

      return false;
   }

   private static int getObstacleColumns() {
      // Obstacle cells are 204800 units, 200 pixels, on each side.
      return (worldRight - worldLeft) / 204800;
   }

   private static int getObstacleRows() {
      return (worldBottom - worldTop) / 204800;
   }

   /**
    * Squares the ratio of the radii onto the shorter axis so the ellipse test becomes a circle
    * test on the longer radius. Example: radii 14 and 8 give a ratio of 1792, so dy is scaled by
    * 1.75 and compared against 196.
    */
   private static boolean isInsideEllipse(int x1, int y1, int x2, int y2, int radiusX, int radiusY) {
      Point delta = Point.offset;
      delta.set(x1 - x2, y1 - y2);
      if(radiusX > radiusY) {
         int ratio = (radiusX << 10) / radiusY;
         delta.y = delta.y * ratio >> 10;
         if(delta.x * delta.x + delta.y * delta.y < radiusX * radiusX) {
            return true;
         }
      } else {
         int ratio = (radiusY << 10) / radiusX;
         delta.x = delta.x * ratio >> 10;
         if(delta.x * delta.x + delta.y * delta.y < radiusY * radiusY) {
            return true;
         }
      }

      return false;
   }

   public static boolean checkObstacleCollision(Player target) {
      int index;
      // A coarse search within 300 pixels in world units is followed by a pixel test against a 14
      // by 8 ellipse around the obstacle's screen anchor.
      if((index = findObstacle(target.x, target.y, 307200L)) != -1) {
         int[] obstacle = obstacles[index];
         int screenX = toScreenX(target.x);
         int screenY = toScreenY(target.x, target.y);
         Point position = Point.anchor;
         getObstacleScreenPosition(obstacle, position);
         if(isInsideEllipse(screenX, screenY, position.x, position.y, 14, 8)) {
            // The bounce pushes along the vector from obstacle to player, and the obstacle
            // switches to state 1 from that state's first frame.
            target.startBounce();
            Point push = Point.extent;
            push.set(screenX - position.x, screenY - position.y);
            target.bounceOff(push);
            obstacle[6] = 1;
            obstacle[5] = getObstacleStartFrame(obstacle[6]);
            return true;
         }
      }

      return false;
   }

   private static int findObstacle(int x, int y, long radius) {
      int column = worldToObstacleColumn(x);
      int row = worldToObstacleRow(y);
      // Searches the cells within radius plus one cell around the point; the best distance starts
      // at radius squared over 1024, the scale ellipseDistance uses.
      int reach = (int)(radius / 204800L + 1L);
      int columns = getObstacleColumns();
      int rows = getObstacleRows();
      int minColumn = Screen.clamp(column - reach, 0, columns);
      int maxColumn = Screen.clamp(column + reach, 0, columns);
      int minRow = Screen.clamp(row - reach, 0, rows);
      int maxRow = Screen.clamp(row + reach, 0, rows);
      short closest = -1;
      long best = radius * radius >> 10;

      for(int c = minColumn; c < maxColumn; c++) {
         for(int r = minRow; r < maxRow; r++) {
            short index;
            long distance;
            if((index = obstacleGrid[c][r]) != -1 && (distance = obstacleDistance(obstacles[index], x, y)) < best) {
               closest = index;
               best = distance;
            }
         }
      }

      return closest;
   }

   private static int getObstacleX(int[] obstacle) {
      return obstacleCellToX(obstacle[1], obstacle[3]);
   }

   private static int obstacleCellToX(int column, int offset) {
      return worldLeft + offset + column * 204800;
   }

   private static int getObstacleY(int[] obstacle) {
      return obstacleCellToY(obstacle[2], obstacle[4]);
   }

   private static int obstacleCellToY(int row, int offset) {
      return worldTop + offset + row * 204800;
   }

   private static int worldToObstacleColumn(int x) {
      return (x - worldLeft) / 204800;
   }

   private static int worldToObstacleRow(int y) {
      return (y - worldTop) / 204800;
   }

   private static long obstacleDistance(int[] obstacle, int x, int y) {
      return ellipseDistance(getObstacleX(obstacle), getObstacleY(obstacle), x, y);
   }

   /**
    * Vertical offsets count double, so the circle search radius reaches half as far up and down as
    * sideways.
    */
   private static long ellipseDistance(int x1, int y1, int x2, int y2) {
      long dx = x1 - x2;
      long dy = y1 - y2;
      long scaledDy = dy << 1;
      return dx * dx + scaledDy * scaledDy >> 10;
   }

   private static int getObstacleStartFrame(int state) {
      return Resources.getTableValue(60, state, 0);
   }

   private static int nextObstacleFrame(int state, int frame) {
      int first = Resources.getTableValue(60, state, 0);
      int last = Resources.getTableValue(60, state, 1);
      int mode = Resources.getTableValue(60, state, 2);
      switch(mode) {
      case 0:
         return Platform.wrap(frame, first, last + 1);
      case 1:
         return Platform.clamp(frame, first, last);
      default:
         return 0;
      }
   }

   /**
    * The anchor sits 2 pixels left and 6 pixels below the projected base point.
    */
   private static void getObstacleScreenPosition(int[] obstacle, Point out) {
      toScreen(getObstacleX(obstacle), getObstacleY(obstacle), out);
      out.x -= 2;
      out.y += 6;
   }

   private static void initSpecialFlower() {
      // Bonus flowers use sprite 9, appear 100 to 200 ticks after the last one and blink for their
      // final 40 ticks.
      specialSprite = 9;
      specialDelayMin = 100;
      specialDelayMax = 200;
      specialBlinkTime = 40;
      resetSpecialFlower();
   }

   private static void resetSpecialFlower() {
      specialTimer = 0;
      specialFrame = 0;
      specialLifetime = 0;
      specialActive = false;
      specialCollected = false;
      specialDelay = Rng.nextInt(specialDelayMin, specialDelayMax);
      specialVisible = true;
   }

   /**
    * Placed like a normal refill, off screen, and marked active with a lifetime of 300 to 400
    * ticks.
    */
   private static void spawnSpecialFlower() {
      spawnFlower(player, -2);
      specialActive = true;
      specialLifetime = Rng.nextInt(300, 400);
      specialTimer = 0;
      specialDelay = 0;
      specialCollected = false;
   }

   private static void expireSpecialFlower() {
      resetSpecialFlower();
   }

   private static void startSpecialBlink() {
      // Jumps the timer to the start of the blink window so the flower expires specialBlinkTime
      // ticks later.
      specialTimer = specialLifetime - specialBlinkTime;
   }

   private static void collectSpecialFlower() {
      Point position = Point.offset;
      getFlowerScreenPosition(specialIndex, position);
      int width = Screen.getWidth();
      int height = Screen.getHeight();

      // Twenty-five sparks scatter over the whole screen; the pickup then adds 20000 points,
      // refills energy, breaks the chain and removes the flower.
      for(int i = 0; i < 25; i++) {
         addSpark(0, width, 0, height);
      }

      applyEnergyAndScore(100, 20000);
      specialCollected = true;
      breakCombo();
      removeFlower(specialIndex);
      startScoreEffect(20000);
      startSpecialBlink();
   }

   private static void updateSpecialFlower() {
      if(specialActive) {
         int frame = Screen.getFrame();
         // The timer only counts while the flower is collected, so an uncollected bonus flower
         // stays until picked; once collected it blinks every fourth frame and expires past its
         // lifetime.
         if(specialTimer >= specialLifetime - specialBlinkTime && frame % 4 == 0) {
            specialVisible = !specialVisible;
         }

         if(frame % 4 == 0) {
            // The bonus sprite cycles through frames 0 to 2 every fourth frame.
            specialFrame = Platform.wrap(specialFrame + 1, 0, 3);
         }

         if(specialTimer > specialLifetime) {
            expireSpecialFlower();
         }

         if(specialCollected) {
            specialTimer++;
         }
      } else {
         // While inactive, the timer counts up until it passes the random delay, then a new bonus
         // flower spawns.
         if(specialTimer > specialDelay) {
            spawnSpecialFlower();
         }

         specialTimer++;
      }
   }

   private static final void initTutorial() {
      tutorialQueue = new int[32][2];
      clearTutorialQueue();
   }

   private static final void clearTutorialQueue() {
      tutorialQueueSize = 0;
   }

   private static boolean allTutorialsShown() {
      // Tutorials 0 to 4 are tracked as bits of record 5.
      for(int i = 0; i < 5; i++) {
         if(!isTutorialShown(i)) {
            return false;
         }
      }

      return true;
   }

   private static boolean isTutorialShown(int id) {
      return Navigator.isFlagSet(5, id);
   }

   private static final void showTutorial(int id) {
      try {
         if(id > 32) {
            Platform.reportError();
            throw new IllegalArgumentException();
         }

         // Table 58 maps the tutorial id to its text, and the record is saved once all five have
         // been shown.
         showTutorialText(Resources.getTableValue(58, id, 0));
         Navigator.setFlag(5, id);
         if(allTutorialsShown()) {
            Navigator.saveRecords();
         }
      } catch (Exception e) {
         Platform.reportError();
         throw new IllegalArgumentException();
      }
   }

   public static final void updateTutorial() {
      try {
         // Tutorial 0 shows first and then 1; tutorial 4 follows once 3 has been shown.
         if(!isTutorialShown(0)) {
            showTutorial(0);
         } else if(isTutorialShown(0) && !isTutorialShown(1)) {
            showTutorial(1);
         } else if(isTutorialShown(3) && !isTutorialShown(4)) {
            showTutorial(4);
         }

         // each queued entry is message id and remaining delay
         for(int i = 0; i < tutorialQueueSize; i++) {
            // Entries count down one per tick; at zero the tutorial shows if not yet seen and the
            // entry is dropped.
            if(tutorialQueue[i][1] <= 0) {
               int queued = tutorialQueue[i][0];
               if(!isTutorialShown(queued)) {
                  showTutorial(queued);
               }

               removeQueuedTutorial(i);
            } else {
               tutorialQueue[i][1]--;
            }
         }
      } catch (Exception e) {
         Platform.reportError();
         throw new IllegalArgumentException();
      }
   }

   private static void queueTutorial(int id, int delay) {
      try {
         // The queue holds 32 entries, and an overflow is reported and rethrown as
         // IllegalArgumentException.
         tutorialQueue[tutorialQueueSize][0] = id;
         tutorialQueue[tutorialQueueSize][1] = delay;
         tutorialQueueSize++;
      } catch (Exception e) {
         Platform.reportError();
         throw new IllegalArgumentException();
      }
   }

   private static final void removeQueuedTutorial(int index) {
      try {
         // Removal copies the last entry into the freed place, so the order of the queue is not
         // kept.
         if(tutorialQueueSize > 1) {
            tutorialQueue[index][0] = tutorialQueue[tutorialQueueSize - 1][0];
            tutorialQueue[index][1] = tutorialQueue[tutorialQueueSize - 1][1];
         }

         tutorialQueueSize--;
      } catch (Exception e) {
         Platform.reportError();
         throw new IllegalArgumentException();
      }
   }

   private static void playEffect(int effect) {
      // Table 34 gives a sound, where -1 means none, and a vibration row in table 33, where 0
      // means none.
      int sound = Resources.getTableValue(34, effect, 0);
      int vibration = Resources.getTableValue(34, effect, 1);
      if(sound != -1) {
         Navigator.playSound(sound);
      }

      if(vibration != 0) {
         Screen.vibrate(Resources.getTableEntry(33, vibration));
      }
   }

   public static String getPlatformText() {
      return Platform.getDisplayText();
   }

   private static boolean isTrialLimitReached() {
      if(flowersPicked >= 15) {
         return true;
      }
      return false;
   }

   private static void drawTrialNotice(Graphics graphics) {
      if(Navigator.getState() == 17) {
         return;
      }

      // Shown on 9 of every 20 frames; four dark copies around (1, 1) make an outline behind the
      // text.
      if(Screen.getFrame() % 20 > 10) {
         graphics.setFont(Screen.font);
         graphics.setColor(-16777216);
         graphics.drawString(Resources.getText(83), 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(Resources.getText(83), 2, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(Resources.getText(83), 0, 2, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(Resources.getText(83), 2, 2, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(-256);
         graphics.drawString(Resources.getText(83), 1, 1, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static void drawTrialNoticeDefault(Graphics graphics) {
      drawTrialNotice(graphics);
   }

   public static void drawTrialOverlay(Graphics graphics) {
      if(!Platform.isTrial()) {
         return;
      }

      // On screen type 2, reaching 15 picks sets trialExpired, which sends play to state 26
      // instead of drawing the notice.
      if(Navigator.getScreenType() == 2) {
         if(isTrialLimitReached()) {
            trialExpired = true;
            return;
         }

         drawTrialNotice(graphics);
         return;
      }

      drawTrialNoticeDefault(graphics);
   }

   /**
    * In state 4 the label gets a 1-pixel outline, and in states 8 and 21 the right label gets a
    * rounded background.
    */
   public static final void drawSoftkeyLabel(Graphics graphics, int x, int y, String label, boolean leftAligned) {
      if(Navigator.getState() == 4) {
         graphics.setColor(Navigator.HIGHLIGHT_COLOR);
         graphics.drawString(label, x + 1, y, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
         graphics.drawString(label, x - 1, y, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
         graphics.drawString(label, x, y + 1, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
         graphics.drawString(label, x, y - 1, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
         graphics.setColor(-16777216);
         graphics.drawString(label, x, y, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
         return;
      }

      if(Navigator.getState() != 8 && Navigator.getState() != 21 || leftAligned) {
         graphics.setColor(-16777216);
         graphics.drawString(label, x, y, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
         return;
      }

      // The rounded background sits left of x because the right label is right-aligned there.
      graphics.setColor(Navigator.HIGHLIGHT_COLOR);
      graphics.fillRoundRect(x - 1 - Screen.stringWidth(label), y - Screen.getTextHeight(), Screen.stringWidth(label) + 1, Screen.getTextHeight(), 3, 3);
      graphics.setColor(-16777216);
      graphics.drawString(label, x, y, Graphics.BOTTOM | (leftAligned ? Graphics.LEFT : Graphics.RIGHT));
   }
}
