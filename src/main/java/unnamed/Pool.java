/*
 * Keeps up to 8 spare Point objects in a stack that init fills. obtain pops one, or makes a new
 * Point when the stack is empty. release pushes a point back unless the stack is already full.
 */
package unnamed;

/**
 * Reusable points for short calculations; obtain and release in pairs.
 */
public final class Pool {
   private static final Point[] free = new Point[8];
   private static int freeCount;

   private Pool() {
   }

   public static final void init() {
      for(freeCount = 0; freeCount < free.length; freeCount++) {
         free[freeCount] = new Point(0, 0);
      }
   }

   public static final Point obtain() {
      if(freeCount == 0) {
         return new Point(0, 0);
      }

      return free[--freeCount];
   }

   public static final void release(Point point) {
      if(freeCount < free.length) {
         free[freeCount++] = point;
      }
   }
}
