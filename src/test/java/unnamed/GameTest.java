/*
 * Plays the game end to end through Device: each test opens a new game from the main menu, drives
 * it with key presses, ticks or direct calls, and reads the game's private statics by reflection
 * to check the result. Device.start builds the emulator only once, so all tests share one running
 * game and rely on newGame to reset the counters they check. The state numbers asserted are 7
 * while playing, 4 for the results, 5 for the stage list and 21 for the pause menu, as the steps
 * leading to them show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class GameTest {
   @Before
   public void start() {
      // Returns at once after the first call, so game statics carry over between tests.
      Device.start();
   }

   private static int points(int type) {
      // Column 2 of the type's row in table 56 picks a row of table 55, whose column 0 is the
      // points.
      return Resources.getTableValue(55, Resources.getTableValue(56, type, 2), 0);
   }

   @Test
   public void playMovesThePlayerDrainsEnergyAndEndsInResults() {
      Player player = Device.newGame();
      assertEquals(7, Navigator.getState());
      assertEquals(0, Device.getInt("currentStage"));
      int x = player.x;
      int y = player.y;
      int energy = Device.getInt("energy");
      Device.hold(Device.RIGHT, 10);
      assertTrue(player.x > x);
      assertTrue(Device.getInt("energy") < energy);
      x = player.x;
      // Keypad 1 is the up-left diagonal, so both coordinates must drop.
      Device.hold(Canvas.KEY_NUM1, 10);
      assertTrue(player.x < x && player.y < y);
      // the player never leaves the level
      Device.hold(Device.LEFT, 150);
      // 150 ticks left is enough to reach the edge, where x is held at the level's left bound.
      assertEquals(FlowerGame.worldBounds[0], player.x);
      player.score = 1234;
      Device.endGame();
      assertEquals(4, Navigator.getState());
      // Text 11 is formatted with the final score at its end.
      assertTrue(Resources.getText(11).endsWith("1234"));
   }

   @Test
   public void fireHopsOntoTheMarkedFlowerAndPicksIt() {
      Player player = Device.newGame();
      int target = FlowerGame.findClosestVisibleFlower(player.x, player.y);
      int[] flower = ((int[][])Device.get(FlowerGame.class, "flowers"))[target];
      Device.press(Device.FIRE);
      // One press of fire starts the hop; 12 more ticks let it land and pick the flower.
      assertTrue(player.bouncing);
      Device.tick(12);
      // Field 5 of a flower record becomes 1 once picked.
      assertEquals(1, flower[5]);
      assertEquals(points(flower[0]), player.score);
      assertEquals(1, Device.getInt("pickedCount"));
      // The first collected slot now shows the picked type.
      assertEquals(flower[0], ((int[])Device.get(FlowerGame.class, "slotFlowers"))[0]);
   }

   @Test
   public void combosScorePointsTimesTheChainUntilAMismatchOrTheTimerBreaksIt() {
      Player player = Device.newGame();
      for(int i = 0; i < 4; i++) {
         Device.pick(0);
      }

      // combo 0 is four of type 0: bonus type 2, 1000 points and a quarter of the energy
      assertEquals(1, Device.getInt("comboChain"));
      assertEquals(4 * 100 + 1000, player.score);
      for(int i = 0; i < 3; i++) {
         Device.pick(0);
      }

      // A known base energy, so the combo's gain can be read exactly.
      Device.set(FlowerGame.class, "energy", new Integer(100));
      Device.pick(0);
      assertEquals(2, Device.getInt("comboChain"));
      // The second completion scores 1000 times the chain of 2.
      assertEquals(8 * 100 + 1000 + 2000, player.score);
      // The pick adds 40 and the combo a quarter of the full 1024.
      assertEquals(100 + 40 + 256, Device.getInt("energy"));
      // no combo starts with types 0 and 3: the chain breaks and the 3 starts anew
      Device.pick(0);
      Device.pick(3);
      assertEquals(0, Device.getInt("comboChain"));
      assertEquals(1, Device.getInt("pickedCount"));
      assertEquals(3, ((int[])Device.get(FlowerGame.class, "pickedFlowers"))[0]);
      for(int i = 0; i < 3; i++) {
         Device.pick(3);
      }

      assertEquals(1, Device.getInt("comboChain"));
      Device.pick(3);
      // Letting the combo timer run out clears both the chain and the picked list.
      Device.tick(Device.getInt("comboTime") + 1);
      assertEquals(0, Device.getInt("comboChain"));
      assertEquals(0, Device.getInt("pickedCount"));
   }

   @Test
   public void theSpecialFlowerComesAfterItsDelayAndGivesFullEnergy() {
      Player player = Device.newGame();
      int delay = Device.getInt("specialDelay");
      // One tick short of the delay, after the tick newGame already ran, the special flower is
      // still absent.
      Device.tick(delay - 1);
      assertFalse(((Boolean)Device.get(FlowerGame.class, "specialActive")).booleanValue());
      Device.tick(4);
      assertTrue(((Boolean)Device.get(FlowerGame.class, "specialActive")).booleanValue());
      int special = ((Short)Device.get(FlowerGame.class, "specialIndex")).intValue();
      int[] flower = ((int[][])Device.get(FlowerGame.class, "flowers"))[special];
      // Type -2 marks the special flower.
      assertEquals(-2, flower[0]);
      // the special flower is the last record, so its removal moves no other flower
      assertEquals(Device.getInt("flowerCount") - 1, special);
      int score = player.score;
      Device.set(FlowerGame.class, "energy", new Integer(100));
      FlowerGame.pickFlower(special, player);
      assertEquals(score + 20000, player.score);
      // Energy is filled to the full 1024 whatever it was before.
      assertEquals(1024, Device.getInt("energy"));
      assertEquals(special, Device.getInt("flowerCount"));
      // The flower's grid cell, at fields 1 and 2, is emptied to -1.
      assertEquals(-1, ((short[][])Device.get(FlowerGame.class, "flowerGrid"))[flower[1]][flower[2]]);
   }

   @Test
   public void anObstacleBouncesThePlayerAway() {
      Player player = Device.newGame();
      int[] obstacle = ((int[][])Device.get(FlowerGame.class, "obstacles"))[2];
      // World position is the level origin plus the obstacle's offset (fields 3 and 4) plus its
      // cell (fields 1 and 2) times 204800 per cell.
      int obstacleX = FlowerGame.worldBounds[0] + obstacle[3] + obstacle[1] * 204800;
      int obstacleY = FlowerGame.worldBounds[1] + obstacle[4] + obstacle[2] * 204800;
      // about 10 pixels above the anchor is outside the collision ellipse, whose vertical radius is 8
      player.x = player.drawX = obstacleX - 2 * 2048;
      player.y = player.drawY = obstacleY - 4 * 4096;
      Device.tick(1);
      assertFalse(player.bouncing);
      // 4 pixels left of the obstacle's collision anchor, which lies 2 left and 6 down
      player.x = player.drawX = obstacleX - 6 * 2048;
      player.y = player.drawY = obstacleY + 6 * 4096;
      Device.tick(1);
      assertTrue(player.bouncing);
      assertEquals(1, obstacle[6]);
      Device.tick(12);
      assertFalse(player.bouncing);
      // After the bounce ends the player sits more than 30 times 2048 left of the obstacle.
      assertTrue(obstacleX - player.x > 30 * 2048);
   }

   @Test
   public void theStageListAndRestartPlayTheChosenStage() {
      Device.newGame();
      Navigator.setState(0, false);
      // Main menu item 1 opens the stage list; item 28 there starts stage 1 with tileset 1.
      Device.choose(1);
      assertEquals(5, Navigator.getState());
      Device.choose(28);
      assertEquals(7, Navigator.getState());
      assertEquals(1, Device.getInt("currentStage"));
      assertEquals(1, FlowerGame.tilesetId);
      Device.tick(5);
      Device.player().score = 500;
      Device.press(Device.RIGHT_SOFTKEY);
      assertEquals(21, Navigator.getState());
      // Item 9 of the pause menu restarts the stage, so the tick count and score start again from
      // 0.
      Device.choose(9);
      assertEquals(7, Navigator.getState());
      assertEquals(1, Device.getInt("currentStage"));
      assertEquals(0, Device.getInt("tickCount"));
      assertEquals(0, Device.player().score);
   }

   @Test
   public void pauseAndContinueResumeTheSameGame() {
      Player player = Device.newGame();
      Device.hold(Device.DOWN, 5);
      player.score = 700;
      Device.press(Device.RIGHT_SOFTKEY);
      assertEquals(21, Navigator.getState());
      int ticks = Device.getInt("tickCount");
      int y = player.y;
      Device.tick(5);
      // While paused the ticks reach no game logic, so tickCount is frozen.
      assertEquals(ticks, Device.getInt("tickCount"));
      // Item 11 of the pause menu continues the same game with its position and score intact.
      Device.choose(11);
      assertEquals(7, Navigator.getState());
      assertEquals(y, player.y);
      assertEquals(700, player.score);
      Device.tick(1);
      assertEquals(ticks + 1, Device.getInt("tickCount"));
   }
}
