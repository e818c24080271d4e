/*
 * Tests that drive the game through Device's helpers (new and ended games, key presses, menu
 * choices, ticks) and check Navigator's state number, its record values and the texts Resources
 * builds. The @Before method calls Device.start before every test, and Navigator's private arrays
 * are read by name through Device.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScreensTest {
   @Before
   public void start() {
      Device.start();
   }

   /**
    * Packs the first three characters low byte first, the layout the stored names are compared in;
    * "BOB" gives 66 + (79 << 8) + (66 << 16) = 4345666. Needs at least three characters.
    */
   private static int pack(String name) {
      return name.charAt(0) + (name.charAt(1) << 8) + (name.charAt(2) << 16);
   }

   private static int boxText() {
      return ((int[])Device.get(Navigator.class, "boxQueue"))[0];
   }

   @Test
   public void theRatingIsTheLastOneWhoseThresholdTheScoreExceeds() {
      Device.newGame().score = 10000;
      Device.endGame();
      assertEquals(4, Navigator.getState());
      // 10000 does not exceed its own threshold, so the rating stays one below
      assertTrue(Resources.getText(11).startsWith(Resources.getText(22) + "\n"));
      assertTrue(Resources.getText(11).indexOf(Resources.getText(90)) > 0);
   }

   @Test
   public void noComboWithEveryTutorialSeenAsksToShowThemAgain() {
      Device.newGame();
      // -1 sets every bit of record 5, the flags that isFlagSet tests, so every tutorial counts as
      // seen.
      Navigator.setRecordValue(5, -1);
      Device.endGame();
      assertEquals(8, Navigator.getState());
      Device.choose(33);
      assertEquals(0, Navigator.getRecordValue(5));
      assertEquals(4, Navigator.getState());
   }

   @Test
   public void aNewHighScoreIsNamedStoredInRankOrderAndKept() {
      // Resetting first gives a known table, so the entry pushed below the new score can be
      // checked.
      FlowerGame.resetHighScores();
      Device.newGame().score = 99000;
      Device.endGame();
      assertEquals(4, Navigator.getState());
      Device.choose(25);
      assertEquals(1, Navigator.getState());
      assertEquals("AAA", Resources.getText(13));
      // UP turns the first A into B, RIGHT moves to the second letter and two UPs make it C.
      Device.press(Device.UP);
      Device.press(Device.RIGHT);
      Device.press(Device.UP);
      Device.press(Device.UP);
      // from the first letter, left wraps round to the last
      Device.press(Device.LEFT);
      Device.press(Device.LEFT);
      // The cursor is now on the third letter, and DOWN from A gives the underscore.
      Device.press(Device.DOWN);
      assertEquals("BC_", Resources.getText(13));
      Device.press(Device.LEFT_SOFTKEY);
      assertEquals(3, Navigator.getState());
      assertEquals(99000, Navigator.getRecordValue(8));
      assertEquals(pack("BC_"), Navigator.getRecordValue(18));
      assertEquals(95000, Navigator.getRecordValue(9));
      assertEquals(pack("BOB"), Navigator.getRecordValue(19));
      // Zeroing the top entry in memory and then reloading shows that the new score and name were
      // written to storage.
      Navigator.setRecordValue(8, 0);
      Navigator.setRecordValue(18, 0);
      assertTrue(Navigator.loadRecords());
      assertEquals(99000, Navigator.getRecordValue(8));
      assertEquals(pack("BC_"), Navigator.getRecordValue(18));
   }

   @Test
   public void tutorialsShowOneByOneAndTheSettingTogglesThem() {
      Device.newGame();
      Device.tick(2);
      assertEquals(40, boxText());
      assertTrue(Navigator.isFlagSet(5, 0) && Navigator.isFlagSet(5, 1));
      Device.press(Device.DOWN);
      assertEquals(41, boxText());
      // Each choice of 35 switches record 5 between -1 and 0, and text 14 follows it between texts
      // 60 and 59.
      Navigator.setState(6, false);
      assertEquals(Resources.getText(59), Resources.getText(14));
      Device.choose(35);
      assertEquals(-1, Navigator.getRecordValue(5));
      assertEquals(Resources.getText(60), Resources.getText(14));
      Device.choose(35);
      assertEquals(0, Navigator.getRecordValue(5));
   }

   @Test
   public void soundTurnsOffAndOnFromTheMenu() {
      Navigator.setState(0, false);
      Device.choose(6);
      assertFalse(Navigator.soundEnabled);
      Device.choose(17);
      assertTrue(Navigator.soundEnabled);
   }

   @Test
   public void helpAndAboutShowTheirFormattedTexts() {
      Navigator.setState(0, false);
      Device.choose(4);
      assertEquals(14, Navigator.getState());
      // The help text must contain the name Navigator gives key 1, followed by the word pauses.
      assertTrue(Resources.getText(10).indexOf(Navigator.getKeyName(1) + " pauses") >= 0);
      Device.press(Device.RIGHT_SOFTKEY);
      assertEquals(0, Navigator.getState());
      Device.choose(5);
      assertEquals(9, Navigator.getState());
      assertTrue(Resources.getText(9).indexOf(Resources.getText(92)) > 0);
   }
}
