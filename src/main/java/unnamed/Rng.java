package unnamed;

import java.util.Random;

/**
 * The game's random numbers; a seed repeats the same sequence.
 */
public final class Rng {
   private static final Random random = new Random();

   private Rng() {
   }

   public static final void setSeed(int seed) {
      random.setSeed(seed);
   }

   // a number in [min, max), or min for an empty range
   public static final int nextInt(int min, int max) {
      // An empty or reversed range returns min without drawing a number, so a seeded sequence is
      // not advanced.
      if(max <= min) {
         return min;
      }

      return min + random.nextInt(max - min);
   }
}
