package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The ground: a height field put together from a map's tiles (2 x 2 blocks of heights in pixels)
 * and layout (a tile a block), coloured by the tileset's palette (rows: highest height, shaded
 * colour, lit colour). HeightFieldWalker gives every height. World x >> 13 and world y >> 14 are
 * walker units, 16 to a cell, so a cell is 64 screen pixels each way.
 */
public final class Renderer {
   private static final int X_SHIFT = 13;
   private static final int Y_SHIFT = 14;
   // the walker steps fracX every 2 units, 8 screen pixels, and advance moves 2 units down
   private static final int STRIP = 8;
   // world y span and the camera's pixel y span
   public int originY;
   public int extentY;
   public int pixelOriginY;
   public int pixelExtentY;
   private final HeightFieldWalker walker = new HeightFieldWalker();
   private int[][] tiles;
   private int[][] layout;
   private int[][] palette;
   private int columns;
   private int rows;

   public final void clear() {
      tiles = null;
      layout = null;
      palette = null;
      columns = 0;
      rows = 0;
   }

   private static int[][] copyTable(int id) {
      int[][] copy = new int[Resources.getRowCount(id)][];
      for(int row = 0; row < copy.length; row++) {
         copy[row] = new int[Resources.getColumnCount(id)];
         for(int column = 0; column < copy[row].length; column++) {
            copy[row][column] = Resources.getTableValue(id, row, column);
         }
      }

      return copy;
   }

   public final void loadTiles(int id) {
      tiles = copyTable(id);
   }

   public final void loadMap(int layoutId, int paletteId) {
      layout = copyTable(layoutId);
      palette = copyTable(paletteId);
   }

   /**
    * Lays the tiles out into the walker's height samples and sets the spans. The walker reads up
    * to two samples right of and below its cell, so the level keeps three columns and rows short
    * of the samples.
    */
   public final void build() {
      columns = layout[0].length * 2;
      rows = layout.length * 2;
      byte[] heights = new byte[columns * rows];
      for(int row = 0; row < rows; row++) {
         for(int column = 0; column < columns; column++) {
            // Each tile row holds heights top-left, top-right, bottom-left, bottom-right. Heights
            // must fit a byte.
            heights[row * columns + column] = (byte)tiles[layout[row >> 1][column >> 1]][(row & 1) * 2 + (column & 1)];
         }
      }

      walker.setSource(heights, columns, rows);
      originY = 0;
      // (rows - 3) cells of 16 units, in world y: 20 sample rows give 272 units << 14.
      extentY = rows - 3 << GridConfig.CELL_SHIFT << Y_SHIFT;
      // 4096 world y units to a pixel.
      pixelOriginY = originY >> 12;
      pixelExtentY = originY + extentY >> 12;
   }

   /**
    * loadStage takes (getBaseWidth() - 32) << 10 as the world's right edge.
    */
   public final int getBaseWidth() {
      // Units times 8 make pixels: 20 columns give 17 × 16 × 8 + 32 = 2208.
      return (columns - 3 << GridConfig.CELL_SHIFT << X_SHIFT >> 10) + 32;
   }

   private void moveWalker(int unitX, int unitY) {
      // The last unit of rows - 2 cells: 20 rows give 287.
      int lastUnit = (rows - 2 << GridConfig.CELL_SHIFT) - 1;
      walker.setPosition(Platform.clamp(unitX, 0, (columns - 2 << GridConfig.CELL_SHIFT) - 1), Platform.clamp(unitY, 0, lastUnit));
   }

   // ground height in pixels
   public final int getHeightAt(int worldX, int worldY) {
      moveWalker(worldX >> X_SHIFT, worldY >> Y_SHIFT);
      return walker.valueA >> 10;
   }

   private int getColor() {
      int height = walker.valueA >> 10;
      int row = 0;
      // The first row whose highest height reaches height; the last row takes anything higher.
      while(row < palette.length - 1 && height > palette[row][0]) {
         row++;
      }

      // ground that falls toward the viewer, one cell on (valueC), faces the light
      return palette[row][walker.valueC < walker.valueA ? 2 : 1];
   }

   /**
    * Walks each 8-pixel strip from the row above the view down, filling from each row's lifted
    * screen y to the next one's; later rows cover earlier ones. Coordinates are level pixels.
    */
   public final void paint(Graphics graphics, int left, int top, int width, int height) {
      // Ground the strips leave open shows the first row's shaded colour.
      graphics.setColor(palette[0][1]);
      graphics.fillRect(left, top, width, height);
      int bottom = top + height;
      // Starts 16 pixels above the view, on an even unit because advance steps 2: top 100 gives
      // unit 20.
      int startUnit = Platform.max(0, (top >> 2) - 4) & ~1;
      // Strips line up on multiples of 8 pixels whatever the scroll.
      for(int x = left - left % STRIP; x < left + width; x += STRIP) {
         moveWalker(x >> 2, startUnit);
         walker.loadSecondHalf();
         int unit = startUnit;
         // Half the height lifts the row: unit 20 at height 24 is drawn at 80 - 12 = 68.
         int y = (unit << 2) - (walker.valueA >> 11);
         int color = getColor();
         // Ends below the view or when the walker runs out of rows.
         while(y < bottom && walker.advance()) {
            unit += 2;
            int next = (unit << 2) - (walker.valueA >> 11);
            // Rows that rise above the last one draw nothing.
            if(next > y) {
               graphics.setColor(color);
               graphics.fillRect(x, y, STRIP, next - y);
            }

            y = next;
            color = getColor();
         }
      }
   }
}
