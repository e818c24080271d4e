package unnamed;

public final class Point {
   // Shared scratch points; a caller must not hold one across another caller's use.
   public static final Point position = new Point(0, 0);
   public static final Point offset = new Point(0, 0);
   public static final Point range = new Point(0, 0);
   public static final Point extent = new Point(0, 0);
   public static final Point anchor = new Point(0, 0);
   public int x;
   public int y;

   public Point(int x, int y) {
      set(x, y);
   }

   public final void set(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void subtract(Point other) {
      x -= other.x;
      y -= other.y;
   }

   public final void shift(int bits) {
      // Arithmetic shift rounds down, also for negatives: -3 >> 1 is -2.
      x >>= bits;
      y >>= bits;
   }

   /**
    * Adds fraction / 1024 of delta; 1024 moves by all of it.
    */
   public final void moveAlong(Point delta, int fraction) {
      // The product is taken as a long so it cannot overflow: delta 10240 with fraction 512 adds
      // 5120.
      x += (int)((long)delta.x * fraction >> 10);
      y += (int)((long)delta.y * fraction >> 10);
   }
}
