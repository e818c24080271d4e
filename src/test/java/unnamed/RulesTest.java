/*
 * Checks small rules the game code relies on, calling Platform, Resources, Screen, Point, Rng,
 * HeightFieldWalker and FlowerGame directly, and checks the data tables for the orderings and
 * counts the code assumes. Device.start runs first so resources, fonts and the canvas exist.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
   @Before
   public void start() {
      Device.start();
   }

   @Test
   public void wrapAndClampGiveTheValuesTheGameExpects() {
      // the name cursor wraps from -1 to 2 and past the last letter to the first
      assertEquals(2, Platform.wrap(-1, 0, 3));
      // The upper bound is excluded: 3 in [0, 3) wraps to 0, and 1, one below 2 in [2, 4), wraps
      // to 3.
      assertEquals(0, Platform.wrap(3, 0, 3));
      assertEquals(0, Platform.wrap(37, 0, 37));
      // a looping animation from frame 2 to 3
      assertEquals(2, Platform.wrap(4, 2, 4));
      assertEquals(3, Platform.wrap(1, 2, 4));
      // clamp includes both bounds.
      assertEquals(3, Platform.clamp(9, 2, 3));
      assertEquals(2, Platform.clamp(-9, 2, 3));
   }

   @Test
   public void textsFormatTheirOwnTemplateAfreshAndTablesReloadOnceReleased() {
      Resources.formatTextWith(6, "A", "first");
      // formatText always starts from the template, so the second call replaces the first call's
      // arguments entirely.
      Resources.formatTextWith(6, "B", "second");
      assertTrue(Resources.getText(6).indexOf("second") >= 0);
      assertFalse(Resources.getText(6).indexOf("first") >= 0);
      assertTrue(Resources.getText(6).indexOf("The B key") >= 0);
      // Id 255 is inside the array but has no text, so getText gives null.
      assertNull(Resources.getText(255));
      int value = Resources.getTableValue(40, 2, 3);
      // prepareMap drops the cached table, so the next read parses the file again and must give
      // the same value.
      Resources.prepareMap(40);
      assertEquals(value, Resources.getTableValue(40, 2, 3));
      // entry 4 is the results picture: a row a pixel row
      assertEquals(Screen.getSpriteHeight(4), Resources.getRowCount(4));
      assertEquals(Screen.getSpriteWidth(4), Resources.getColumnCount(4));
   }

   @Test
   public void walkingDownRowsMeetsTheHeightsSetDirectly() {
      HeightFieldWalker walker = new HeightFieldWalker();
      byte[] samples = new byte[5 * 5];
      for(int i = 0; i < samples.length; i++) {
         samples[i] = (byte)(i * 7 % 23);
      }

      walker.setSource(samples, 5, 5);
      HeightFieldWalker direct = new HeightFieldWalker();
      direct.setSource(samples, 5, 5);
      walker.setPosition(6, 2);
      // A walker advanced one row at a time must match a fresh setPosition two units further down
      // for each row.
      walker.loadSecondHalf();
      for(int row = 1; row <= GridConfig.ROWS_PER_CELL; row++) {
         assertTrue(walker.advance());
         direct.setPosition(6, 2 + 2 * row);
         assertEquals(direct.valueA, walker.valueA);
      }

      // a sample point's height is the sample itself
      direct.setPosition(16, 16);
      // Position (16, 16) is sample (1, 1), index 6 of the 5-wide grid; heights carry 10
      // fractional bits.
      assertEquals(samples[6], direct.valueA >> 10);
      // past the last usable cell the height stays between that cell's samples 14 and 21
      direct.setPosition(500, 0);
      assertTrue(direct.valueA >> 10 >= 14 && direct.valueA >> 10 < 21);
   }

   @Test
   public void everyStageGroundHasItsTileHeightsAndTheLevelSizeTheGridsNeed() {
      // Stage 0 is loaded last so the height checks below read its ground.
      for(int stage = 1; stage >= 0; stage--) {
         Device.set(FlowerGame.class, "selectedStage", new Integer(stage));
         FlowerGame.loadStage(false);
         int columns = (FlowerGame.worldBounds[2] - FlowerGame.worldBounds[0]) / 204800;
         int rows = (FlowerGame.worldBounds[3] - FlowerGame.worldBounds[1]) / 204800;
         assertTrue(columns == 8 || columns == 9);
         assertTrue(rows >= 17 && rows <= 19);
      }

      // meadow block (1, 1) is tile 2, whose lower right sample is 24; sample 3 is 48 walker units
      assertEquals(24, FlowerGame.getGroundHeight(48 << 13, 48 << 14));
      // Far outside the level the ground height is 0, and far past the far corner it stays at one
      // value.
      assertEquals(0, FlowerGame.getGroundHeight(-5000000, -5000000));
      assertEquals(FlowerGame.getGroundHeight(1 << 30, 1 << 30), FlowerGame.getGroundHeight(1 << 29, 1 << 29));
   }

   @Test
   public void theDataKeepsTheRulesTheCodeReliesOn() {
      int types = Resources.getRowCount(56);
      for(int type = 1; type < types; type++) {
         // Column 1 of table 56 rises strictly from type to type, and the last type reaches at
         // least 100.
         assertTrue(Resources.getTableValue(56, type, 1) > Resources.getTableValue(56, type - 1, 1));
      }

      assertTrue(Resources.getTableValue(56, types - 1, 1) >= 100);
      assertEquals(19, Resources.getRowCount(57));
      boolean[] starts = new boolean[types];
      for(int combo = 0; combo < 19; combo++) {
         starts[Resources.getTableValue(57, combo, 0)] = true;
         for(int other = 0; other < combo; other++) {
            boolean same = true;
            for(int i = 0; i < 4; i++) {
               // No two of the 19 combos share their first four types, and every type starts at
               // least one combo.
               same &= Resources.getTableValue(57, combo, i) == Resources.getTableValue(57, other, i);
            }

            assertFalse(same);
         }
      }

      for(int type = 0; type < types; type++) {
         assertTrue(starts[type]);
      }

      for(int row = 1; row < 15; row++) {
         // Column 1 of table 26 rises strictly over its first 15 rows.
         assertTrue(Resources.getTableValue(26, row, 1) > Resources.getTableValue(26, row - 1, 1));
      }
   }

   @Test
   public void directionKeysHoldWhileNameKeysFireOncePerPress() {
      Screen.keyPressed(Device.UP);
      Screen.tick();
      assertTrue(Screen.wasIncreasePressed() && Screen.isUpPressed());
      Screen.tick();
      // Held up still reads as down but no longer as a fresh press.
      assertFalse(Screen.wasIncreasePressed());
      assertTrue(Screen.isUpPressed());
      Screen.keyReleased(Device.UP);
      // The char '9' has the same value as Canvas.KEY_NUM9, so it maps to the down-right bit.
      Screen.keyPressed('9');
      Screen.tick();
      assertTrue(Screen.isDownRightPressed() && !Screen.isDownPressed());
      Screen.keyReleased('9');
      Screen.tick();
      // After the release and one more tick no bit is left.
      assertEquals(0, Screen.getKeys());
   }

   @Test
   public void pointsMoveAlongAShareOfADeltaAndHalveArithmetically() {
      Point point = new Point(-3, 5);
      // shift halves arithmetically: -3 becomes -2 and 5 becomes 2.
      point.shift(1);
      assertArrayEquals(new int[]{-2, 2}, new int[]{point.x, point.y});
      Point delta = new Point(100, -40);
      point.moveAlong(delta, 1024);
      point.moveAlong(delta, 512);
      // A share of 1024 adds the whole delta, giving (98, -38), and 512 adds half, giving (148,
      // -58).
      assertArrayEquals(new int[]{148, -58}, new int[]{point.x, point.y});
   }

   @Test
   public void aSeedRepeatsItsNumbers() {
      Rng.setSeed(31384454);
      int first = Rng.nextInt(0, 1000);
      int second = Rng.nextInt(30720, 122880);
      Rng.setSeed(31384454);
      // The same seed gives the same numbers in the same order.
      assertEquals(first, Rng.nextInt(0, 1000));
      assertEquals(second, Rng.nextInt(30720, 122880));
      assertTrue(second >= 30720 && second < 122880);
   }
}
