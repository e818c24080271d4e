/*
 * Draws up to two Renderer layers inside a clipped screen rectangle. It translates the Graphics so
 * that level pixel (positionX, positionY) lands at the viewport's top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows its layers through a viewport, scrolled to a position in level pixels.
 */
public final class LevelView {
   private final Renderer[] layers = new Renderer[2];
   private int viewportX;
   private int viewportY;
   private int viewportWidth;
   private int viewportHeight;
   private int positionX;
   private int positionY;

   public final void setLayer(int index, Renderer layer) {
      layers[index] = layer;
   }

   public final void setViewport(int x, int y, int width, int height) {
      viewportX = x;
      viewportY = y;
      viewportWidth = width;
      viewportHeight = height;
   }

   public final void setPosition(int x, int y) {
      positionX = x;
      positionY = y;
   }

   public final void reset() {
      setPosition(0, 0);
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
      // Example: a viewport at (0, 20) scrolled to (100, 50) gives dx -100 and dy -30, so level
      // pixel (100, 50) is drawn at screen (0, 20).
      int dx = viewportX - positionX;
      int dy = viewportY - positionY;
      graphics.translate(dx, dy);
      for(int i = 0; i < layers.length; i++) {
         if(layers[i] != null) {
            // Layers receive the visible area in level pixels; index 0 paints first, so index 1
            // covers it.
            layers[i].paint(graphics, positionX, positionY, viewportWidth, viewportHeight);
         }
      }

      // Undoes the translation so later drawing uses screen coordinates again.
      graphics.translate(-dx, -dy);
   }
}
