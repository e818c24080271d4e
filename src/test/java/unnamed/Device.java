package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game's own start on MicroEmulator's default device without a window, set up the way
 * org.microemu.app.Headless does, and drives it tick by tick.
 */
final class Device {
   /**
    * Screen maps -6 and -7 to the soft keys itself; the other negative codes go through
    * canvas.getGameAction.
    */
   static final int FIRE = -5;
   static final int LEFT_SOFTKEY = -6;
   static final int RIGHT_SOFTKEY = -7;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static FlowerMIDlet midlet;
   static boolean destroyed;
   private static Image screen;

   static void start() {
      // Starts once per JVM; game state carries over between tests, which is why newGame resets
      // fields.
      if(midlet != null) {
         return;
      }

      EmulatorContext context = new EmulatorContext() {
         private final DisplayComponent component = new NoUiDisplayComponent();
         private final InputMethod input = new J2SEInputMethod();
         private final DeviceDisplay display = new J2SEDeviceDisplay(this);
         private final FontManager fonts = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return component;
         }

         public InputMethod getDeviceInputMethod() {
            return input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return display;
         }

         public FontManager getDeviceFontManager() {
            return fonts;
         }

         public InputStream getResourceAsStream(String name) {
            return Device.class.getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      // the exit ends in notifyDestroyed; the test notes it instead of starting MicroEmulator's launcher
      new Common(context) {
         public void notifyDestroyed(MIDletContext midletContext) {
            destroyed = true;
         }

         public void destroyMIDletContext(MIDletContext midletContext) {
         }
      }.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      midlet = new FlowerMIDlet();
      midlet.start();
      // Off-screen image the size of the canvas; every paint draws onto it.
      screen = Image.createImage(Screen.getWidth(), Screen.getHeight());
   }

   // ticks of the game loop, each followed by its paint
   static void tick(int count) {
      for(int i = 0; i < count; i++) {
         FlowerMIDlet.tick();
         paint();
      }
   }

   // a key pressed for one tick
   static void press(int keyCode) {
      // Pressing before the tick puts the key in that tick's presses; releasing after it makes it
      // count for one tick only.
      Screen.keyPressed(keyCode);
      tick(1);
      Screen.keyReleased(keyCode);
   }

   /**
    * The key counts as held every tick but as pressed only in the first.
    */
   static void hold(int keyCode, int ticks) {
      Screen.keyPressed(keyCode);
      tick(ticks);
      Screen.keyReleased(keyCode);
   }

   // paints a frame as the canvas does
   static void paint() {
      Graphics graphics = screen.getGraphics();
      // Screen's drawing methods use this Graphics, so it must be set before Navigator paints.
      Screen.setGraphics(graphics);
      Navigator.paint(graphics);
   }

   // moves the menu selection down onto an item, then presses fire on it
   static void choose(int item) {
      // At most 30 steps; an item not reached by then fails the test.
      for(int i = 0; i < 30 && menuItem() != item; i++) {
         press(DOWN);
      }

      if(menuItem() != item) {
         throw new AssertionError("item " + item + " is not in the menu of state " + Navigator.getState());
      }

      press(FIRE);
   }

   static int menuItem() {
      int[] items = (int[])get(Navigator.class, "items");
      int selected = ((Integer)get(Navigator.class, "selected")).intValue();
      // -1 when the selection lies past the item list.
      return selected < items.length ? items[selected] : -1;
   }

   static Player player() {
      return (Player)get(FlowerGame.class, "player");
   }

   /**
    * Static fields only, since the field is read with no object.
    */
   static Object get(Class owner, String name) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static void set(Class owner, String name, Object value) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   // a game from the main menu's Play in a fresh session: no picks counted, tutorials on
   static Player newGame() {
      set(FlowerGame.class, "flowersPicked", new Integer(0));
      set(FlowerGame.class, "trialExpired", Boolean.FALSE);
      Navigator.setRecordValue(5, 0);
      Navigator.setState(0, false);
      choose(0);
      // One tick more after the choice, before the player is read.
      tick(1);
      return player();
   }

   // picks an unpicked flower, made of the given type, as a landing hop does
   static int pick(int type) {
      int[][] flowers = (int[][])get(FlowerGame.class, "flowers");
      int count = ((Short)get(FlowerGame.class, "flowerCount")).intValue();
      for(int i = 0; i < count; i++) {
         // Column 0 below zero, as for the special flower's -2, is never picked here; column 5
         // turns 1 once a flower is picked.
         if(flowers[i][0] >= 0 && flowers[i][5] == 0) {
            flowers[i][0] = type;
            FlowerGame.pickFlower(i, player());
            return i;
         }
      }

      throw new AssertionError("no flower left to pick");
   }

   // ends the game as an empty energy bar does and waits for the next screen
   static void endGame() {
      set(FlowerGame.class, "energy", new Integer(-5));
      tick(40);
   }

   static int getInt(String name) {
      // Number covers both the Integer and the Short fields.
      return ((Number)get(FlowerGame.class, name)).intValue();
   }
}
