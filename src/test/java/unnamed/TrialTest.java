/*
 * Tests of the trial and paid paths, with Store's licence switched by setLicensed followed by
 * Platform.refresh. Each test starts from Device.start, and the @After method sets the licence
 * back to unpaid so no licence carries into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import store.Store;

public class TrialTest {
   @Before
   public void start() {
      Device.start();
   }

   @After
   public void unpaid() {
      Store.setLicensed(false);
      Platform.refresh();
   }

   @Test
   public void theTrialNoticeBlinksOverTheMenu() {
      Navigator.setState(0, false);
      // Ticking until frame 15 of each 20 puts the blink in the phase where the notice should be
      // drawn; the top-left 60 by 16 pixels are then searched for pure yellow, with alpha masked
      // off.
      while(Screen.getFrame() % 20 != 15) {
         Device.tick(1);
      }

      Image screen = (Image)Device.get(Device.class, "screen");
      int[] pixels = new int[60 * 16];
      screen.getRGB(pixels, 0, 60, 0, 0, 60, 16);
      boolean yellow = false;
      for(int i = 0; i < pixels.length; i++) {
         yellow |= (pixels[i] & 0xffffff) == 0xffff00;
      }

      assertTrue(yellow);
   }

   @Test
   public void fifteenPicksOpenThePurchasePromptWhoseTimerSaysGoodbyeAndExits() {
      Device.newGame();
      // Fifteen picks, cycling through positions 0 to 3, reach the unpaid limit; the paid test
      // makes sixteen and still gets state 7 rather than 26.
      for(int i = 0; i < 15; i++) {
         Device.pick(i % 4);
      }

      Device.tick(2);
      assertEquals(26, Navigator.getState());
      Device.tick(101);
      assertEquals(17, Navigator.getState());
      // The flag is cleared first, so only the timer that runs in state 17 can set it within the
      // 41 ticks.
      Device.destroyed = false;
      Device.tick(41);
      assertTrue(Device.destroyed);
   }

   @Test
   public void exitQuitAndBuyOpenThePurchaseScreens() {
      Navigator.setState(0, false);
      Device.choose(7);
      assertEquals(26, Navigator.getState());
      Device.newGame();
      Device.press(Device.RIGHT_SOFTKEY);
      Device.choose(24);
      assertEquals(26, Navigator.getState());
      Navigator.setState(0, false);
      Device.choose(15);
      assertEquals(27, Navigator.getState());
      // no purchase is offered: Exit and Back only, and the store's message
      assertEquals(-1, ((int[])Device.get(Navigator.class, "softkeys"))[1]);
      String[] lines = (String[])Device.get(Navigator.class, "bodyLines");
      // The message must have been split at a space, with its last piece forming the final body
      // line.
      assertTrue(Store.getMessage().endsWith(" " + lines[lines.length - 1]));
      Device.press(Device.RIGHT_SOFTKEY);
      assertEquals(0, Navigator.getState());
   }

   @Test
   public void thePaidGameHasNoPickLimitAndShowsItsStoreItems() {
      Store.setLicensed(true);
      Platform.refresh();
      assertFalse(FlowerGame.isItemEnabled(15));
      assertTrue(FlowerGame.isItemEnabled(16));
      assertFalse(FlowerGame.isItemEnabled(13));
      Device.newGame();
      for(int i = 0; i < 16; i++) {
         Device.pick(i % 4);
      }

      Device.tick(2);
      assertEquals(7, Navigator.getState());
      Navigator.setState(0, false);
      Device.choose(7);
      assertEquals(17, Navigator.getState());
   }
}
