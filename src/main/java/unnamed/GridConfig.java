package unnamed;

/**
 * Height field cells: 16 position units a cell, walked in 8 rows of 2 units each.
 */
public final class GridConfig {
   /**
    * CELL_SHIFT gives 1 << 4 = 16 units a cell; ROWS_PER_CELL must stay 1 << ROW_STEP_SHIFT.
    */
   public static final int CELL_SHIFT = 4;
   public static final int ROWS_PER_CELL = 8;
   public static final int ROW_STEP_SHIFT = 3;

   private GridConfig() {
   }
}
