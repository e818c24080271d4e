/*
 * Keeps the canvas, display, fonts and current Graphics as statics for the rest of the game, turns
 * raw key codes into bit flags, and draws sprite frames cut from horizontal strips. Key events
 * flow from keyPressed and keyReleased into heldKeys and latchedKeys, and tick copies the latched
 * set into pressedKeys once per game tick, so every query within one tick sees the same presses.
 * init must run before any size or font query, and setGraphics before drawSprite or drawString,
 * because those read the stored canvas, fonts and graphics. Sprite images load on first use and
 * stay cached; their frame counts and default anchors come from table 70 of Resources.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Statics over the game's canvas: size, fonts, the tick counter, keys and sprites. Sprite N is
 * /sprites/N.png with its frames side by side; row N of table 70 gives its frame count and the
 * Graphics anchor of its reference point.
 */
public final class Screen {
   /**
    * Each key is its own bit, so getKeys can report several at once; the diagonals have their own
    * bits rather than combining two directions, so keypad 9 sets only KEY_DOWN_RIGHT and not
    * KEY_DOWN.
    */
   static final int KEY_UP = 1;
   static final int KEY_DOWN = 2;
   static final int KEY_LEFT = 4;
   static final int KEY_RIGHT = 8;
   static final int KEY_FIRE = 16;
   static final int KEY_UP_LEFT = 32;
   static final int KEY_UP_RIGHT = 64;
   static final int KEY_DOWN_LEFT = 128;
   static final int KEY_DOWN_RIGHT = 256;
   static final int KEY_SOFT_LEFT = 512;
   static final int KEY_SOFT_RIGHT = 1024;
   /**
    * Indexed by sprite number: column 0 holds the frame count and column 1 the default anchor.
    */
   private static final int SPRITE_TABLE = 70;
   public static Font font;
   public static Font boldFont;
   public static int fontHeight;
   /**
    * Taller of the plain and bold fonts plus 2 pixels of spacing, e.g. heights 14 and 15 give 17.
    */
   public static int lineHeight;
   static Canvas canvas;
   private static Display display;
   private static Graphics graphics;
   private static int frame;
   /**
    * Keys down right now; keyReleased clears their bits.
    */
   private static int heldKeys;
   /**
    * Keys pressed since the last tick, kept even if already released, so a tap between two ticks
    * is not lost.
    */
   private static int latchedKeys;
   /**
    * Snapshot of latchedKeys taken at the last tick; the edge-triggered queries read only this.
    */
   private static int pressedKeys;
   private static int debugFlags = 0;
   /**
    * A separate generator from Rng, so seeding Rng does not change the numbers random gives.
    */
   private static final Random random = new Random();
   /**
    * Cache indexed by sprite number, so sprite numbers must be 0 to 31.
    */
   private static final Image[] sprites = new Image[32];
   private static Graphics clipGraphics;
   /**
    * Holds one clip only: a second saveClip before restoreClip overwrites the first, so saves do
    * not nest.
    */
   private static final int[] savedClip = new int[4];

   private Screen() {
   }

   public static final void init(Canvas target, Display targetDisplay) {
      canvas = target;
      display = targetDisplay;
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      fontHeight = font.getHeight();
      // Sized so either font fits a line.
      lineHeight = Math.max(fontHeight, boldFont.getHeight()) + 2;
   }

   public static final int getWidth() {
      return canvas.getWidth();
   }

   public static final int getHeight() {
      return canvas.getHeight();
   }

   public static final int getTextHeight() {
      return fontHeight;
   }

   public static final int stringWidth(String text) {
      return font.stringWidth(text);
   }

   public static final int charWidth(char c) {
      return font.charWidth(c);
   }

   public static final Graphics getGraphics() {
      return graphics;
   }

   static final void setGraphics(Graphics target) {
      graphics = target;
   }

   public static final int getFrame() {
      return frame;
   }

   /**
    * One game tick: keys pressed since the last tick become this tick's presses.
    */
   static final void tick() {
      frame++;
      pressedKeys = latchedKeys;
      // Clearing here makes each press count in exactly one tick, even if the key stays down.
      latchedKeys = 0;
   }

   public static final int random(int min, int max) {
      // Same contract as Rng.nextInt: a value in [min, max), or min when the range is empty.
      return max <= min ? min : min + random.nextInt(max - min);
   }

   public static final int clamp(int value, int min, int max) {
      return Platform.clamp(value, min, max);
   }

   public static final void vibrate(int millis) {
      display.vibrate(millis);
   }

   public static final boolean isDebugFlag(int flag) {
      // flag is a bit index, e.g. flag 3 tests the bit worth 8.
      return (debugFlags & 1 << flag) != 0;
   }

   public static final void saveClip(Graphics target) {
      // The Graphics is remembered so restoreClip resets that same one.
      clipGraphics = target;
      savedClip[0] = target.getClipX();
      savedClip[1] = target.getClipY();
      savedClip[2] = target.getClipWidth();
      savedClip[3] = target.getClipHeight();
   }

   public static final void clipRect(Graphics target, int x, int y, int width, int height) {
      // Graphics.clipRect intersects with the current clip and can only shrink it; restoreClip is
      // the way back to the wider area.
      target.clipRect(x, y, width, height);
   }

   public static final void restoreClip() {
      clipGraphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
   }

   // the keypad: 2 4 6 8 and 5 as directions and fire, 1 3 7 9 as diagonals
   private static int keyBit(int keyCode) {
      // Keypad digits are checked before game actions so 1, 3, 7 and 9 yield the diagonals; -6 and
      // -7 are taken as the left and right soft keys.
      switch(keyCode) {
      case Canvas.KEY_NUM1:
         return KEY_UP_LEFT;
      case Canvas.KEY_NUM2:
         return KEY_UP;
      case Canvas.KEY_NUM3:
         return KEY_UP_RIGHT;
      case Canvas.KEY_NUM4:
         return KEY_LEFT;
      case Canvas.KEY_NUM5:
         return KEY_FIRE;
      case Canvas.KEY_NUM6:
         return KEY_RIGHT;
      case Canvas.KEY_NUM7:
         return KEY_DOWN_LEFT;
      case Canvas.KEY_NUM8:
         return KEY_DOWN;
      case Canvas.KEY_NUM9:
         return KEY_DOWN_RIGHT;
      case -6:
         return KEY_SOFT_LEFT;
      case -7:
         return KEY_SOFT_RIGHT;
      default:
         break;
      }

      try {
         // getGameAction throws IllegalArgumentException for a code that is not a valid key; that
         // and any unmapped action give 0, so such keys set no bit.
         switch(canvas.getGameAction(keyCode)) {
         case Canvas.UP:
            return KEY_UP;
         case Canvas.DOWN:
            return KEY_DOWN;
         case Canvas.LEFT:
            return KEY_LEFT;
         case Canvas.RIGHT:
            return KEY_RIGHT;
         case Canvas.FIRE:
            return KEY_FIRE;
         default:
            return 0;
         }
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   static final void keyPressed(int keyCode) {
      int bit = keyBit(keyCode);
      // Both sets get the bit; keyReleased clears only heldKeys, so the latched press still
      // reaches the next tick.
      heldKeys |= bit;
      latchedKeys |= bit;
   }

   static final void keyReleased(int keyCode) {
      // For an unmapped key the mask is ~0, so nothing is cleared.
      heldKeys &= ~keyBit(keyCode);
   }

   // keys held now or pressed since the last tick
   public static final int getKeys() {
      // A key tapped and released between ticks still reads as down for that one tick through
      // pressedKeys.
      return heldKeys | pressedKeys;
   }

   static final boolean wasPressed(int keys) {
      // True only in the tick right after a press, not on later ticks while the key stays held.
      return (pressedKeys & keys) != 0;
   }

   public static final boolean isUpPressed() {
      return (getKeys() & KEY_UP) != 0;
   }

   public static final boolean isDownPressed() {
      return (getKeys() & KEY_DOWN) != 0;
   }

   public static final boolean isLeftPressed() {
      return (getKeys() & KEY_LEFT) != 0;
   }

   public static final boolean isRightPressed() {
      return (getKeys() & KEY_RIGHT) != 0;
   }

   public static final boolean isUpLeftPressed() {
      return (getKeys() & KEY_UP_LEFT) != 0;
   }

   public static final boolean isUpRightPressed() {
      return (getKeys() & KEY_UP_RIGHT) != 0;
   }

   public static final boolean isDownLeftPressed() {
      return (getKeys() & KEY_DOWN_LEFT) != 0;
   }

   public static final boolean isDownRightPressed() {
      return (getKeys() & KEY_DOWN_RIGHT) != 0;
   }

   /**
    * These four are edge-triggered, for stepping through values once per press.
    */
   public static final boolean wasNextPressed() {
      return wasPressed(KEY_RIGHT);
   }

   public static final boolean wasPreviousPressed() {
      return wasPressed(KEY_LEFT);
   }

   public static final boolean wasIncreasePressed() {
      return wasPressed(KEY_UP);
   }

   public static final boolean wasDecreasePressed() {
      return wasPressed(KEY_DOWN);
   }

   private static Image getSprite(int sprite) {
      if(sprites[sprite] == null) {
         try {
            sprites[sprite] = Image.createImage(new StringBuffer().append("/sprites/").append(sprite).append(".png").toString());
         } catch (IOException e) {
            Platform.reportError();
            sprites[sprite] = Image.createImage(1, 1);
         }
      }

      return sprites[sprite];
   }

   public static final int getFrameCount(int sprite) {
      return Resources.getTableValue(SPRITE_TABLE, sprite, 0);
   }

   public static final int getSpriteWidth(int sprite) {
      // Frames are equal slices of the strip: a 96-pixel-wide image with 4 frames gives 24;
      // leftover columns from the integer division are never drawn.
      return getSprite(sprite).getWidth() / getFrameCount(sprite);
   }

   public static final int getSpriteHeight(int sprite) {
      return getSprite(sprite).getHeight();
   }

   public static final void drawSprite(int sprite, int x, int y, int frame) {
      drawSpriteTo(graphics, sprite, x, y, frame);
   }

   public static final void drawSpriteTo(Graphics target, int sprite, int x, int y, int frame) {
      // Uses the sprite's default anchor from column 1.
      drawFrame(target, sprite, x, y, frame, Resources.getTableValue(SPRITE_TABLE, sprite, 1));
   }

   public static final void drawSpriteAnchored(int sprite, int x, int y, int anchor) {
      // Always the first frame, with the caller's anchor in place of the table's.
      drawFrame(graphics, sprite, x, y, 0, anchor);
   }

   private static void drawFrame(Graphics target, int sprite, int x, int y, int frame, int anchor) {
      int width = getSpriteWidth(sprite);
      // Out-of-range frames are clamped, e.g. frame 7 of a 4-frame sprite draws frame 3 and a
      // negative frame draws frame 0.
      frame = clamp(frame, 0, getFrameCount(sprite) - 1);
      // The source slice starts at frame times width, e.g. frame 2 of 24-pixel frames starts at x
      // 48.
      target.drawRegion(getSprite(sprite), frame * width, 0, width, getSpriteHeight(sprite), Sprite.TRANS_NONE, x, y, anchor);
   }

   public static final void drawString(String text, int x, int y, int anchor) {
      // Draws on the Graphics last given to setGraphics.
      graphics.drawString(text, x, y, anchor);
   }
}
