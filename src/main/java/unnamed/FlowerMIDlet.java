/*
 * Hosts the game on a full-screen canvas whose paint and key callbacks are forwarded to Screen and
 * Navigator. A loop thread calls tick about every 40 ms. startApp runs the one-time setup only on
 * its first call, but it starts a new loop thread on every call. The loop runs only while the loop
 * field still points at its own thread, so pauseApp and destroyApp stop it by clearing that field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: a full-screen canvas and a game loop that ticks every 40 ms.
 */
public final class FlowerMIDlet extends MIDlet implements Runnable {
   private static final int TICK_MILLIS = 40;
   private final Canvas canvas = new Canvas() {
      protected void paint(Graphics graphics) {
         // Screen gets each frame's Graphics before Navigator draws with it.
         Screen.setGraphics(graphics);
         Navigator.paint(graphics);
      }

      protected void keyPressed(int keyCode) {
         Screen.keyPressed(keyCode);
      }

      protected void keyReleased(int keyCode) {
         Screen.keyReleased(keyCode);
      }

      protected void showNotify() {
         FlowerGame.invalidate(true);
      }
   };
   private boolean started;
   private Thread loop;

   protected void startApp() {
      if(!started) {
         started = true;
         start();
      }

      // A fresh thread is started on each start, because pauseApp ended the old one by nulling
      // loop.
      loop = new Thread(this);
      loop.start();
   }

   // sets the game's parts going, in the order each needs the one before
   final void start() {
      canvas.setFullScreenMode(true);
      Display display = Display.getDisplay(this);
      Resources.load();
      Screen.init(canvas, display);
      Navigator.init(this);
      FlowerGame.initPlatform();
      FlowerGame.init();
      // Not quiet, so FlowerGame.enterState runs for state 0 before the canvas is shown.
      Navigator.setState(0, false);
      display.setCurrent(canvas);
   }

   static final void tick() {
      Screen.tick();
      Navigator.update();
      Screen.canvas.repaint();
   }

   public void run() {
      Thread self = Thread.currentThread();
      // The loop ends once pauseApp or destroyApp clears loop, or once a newer thread has replaced
      // it.
      while(loop == self) {
         long start = System.currentTimeMillis();
         tick();
         // Sleeps for whatever is left of the 40 ms, but never less than 5 ms; for example, 36 ms
         // of work gives rest 4, which is raised to 5.
         long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 5 ? rest : 5);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   protected void pauseApp() {
      loop = null;
   }

   protected void destroyApp(boolean unconditional) {
      loop = null;
   }

   final void exit() {
      destroyApp(true);
      notifyDestroyed();
   }
}
