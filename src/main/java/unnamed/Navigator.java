/*
 * Runs the menu state machine around the game: each state's row in table 62 supplies its menu
 * items, body text, softkeys and screen type, and each item's row in table 61 maps it to an action
 * and a parameter. update is called once per tick: it runs the game's timers, times out the text
 * box queue and consumes keys. paint draws one of three things: a loading line, the game with its
 * text box, or a text-and-menu screen. Framework actions are handled here and every other action
 * goes to FlowerGame.handleAction. The records array is persisted as 27 big-endian ints in record
 * 1 of a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * States, menus, softkeys, records, the text box, the loading screen and sound. Row N of table 62
 * describes state N: menu table (variant 0), menu table (variant 1), body text, left, middle and
 * right softkey items, screen type (0 text and menu, 1 with the high-score table, 2 the game, 3
 * with the store's message), body text colour. Row N of table 61 is item N: text, action, param.
 */
public final class Navigator {
   private static final int STATE_TABLE = 62;
   private static final int ITEM_TABLE = 61;
   private static final int SOUND_OFF_ITEM = 6;
   private static final int SOUND_ON_ITEM = 17;
   static final int TEXT_COLOR = -10872824;
   static final int SELECTED_COLOR = -3407872;
   static final int HIGHLIGHT_COLOR = -3402;
   private static final int MARGIN = 8;
   private static final String RECORD_STORE = "flowergame";
   // framework actions; every other action goes to the game
   private static final int OPEN_STATE = 1;
   private static final int RESUME = 2;
   private static final int SOUND_ON = 3;
   private static final int MAIN_MENU = 4;
   private static final int SOUND_OFF = 5;
   private static final int BACK = 6;
   private static final int PLAY = 7;
   private static final int SELECT = 10;
   private static final int BUY = 11;
   private static final int EXIT = 16;
   public static boolean soundEnabled = true;
   private static FlowerMIDlet midlet;
   /**
    * Starts at -1, so the first setState records -1 as previousState.
    */
   private static int state = -1;
   private static int previousState;
   /**
    * Indexed by state and holding the column of table 62 to read the menu table from (0 or 1), so
    * state numbers must stay below 28.
    */
   private static final int[] menuVariants = new int[28];
   /**
    * Item ids of the current menu, one per slot; slots holding -1, or items that isShown rejects,
    * are skipped when drawing and moving.
    */
   private static int[] items = new int[0];
   private static int selected;
   /**
    * When this is -1 the selected item is drawn in SELECTED_COLOR instead of HIGHLIGHT_COLOR.
    */
   private static int highlighted;
   /**
    * At -1, drawScreen places the items half a line below the body text; otherwise they start at
    * this fixed y.
    */
   private static int menuTop;
   private static final int[] softkeys = new int[3];
   private static boolean softkeysVisible;
   private static String[] bodyLines = new String[0];
   private static final int[] records = new int[27];
   /**
    * Text ids waiting for the box, with the head at index 0; texts beyond 8 are dropped.
    */
   private static final int[] boxQueue = new int[8];
   private static int boxCount;
   /**
    * Ticks left for the head text; at 0 or below the text waits for a key instead.
    */
   private static int boxTicks;
   private static int boxTicksSetting;
   private static int boxMargin;
   private static int boxTop;
   private static int boxFirstLine;
   private static boolean boxModal;
   private static int loadingText = -1;

   private Navigator() {
   }

   /**
    * Loads the records; on the first run the game fills in its default high scores.
    */
   public static final void init(FlowerMIDlet owner) {
      midlet = owner;
      if(!loadRecords()) {
         FlowerGame.resetHighScores();
         saveRecords();
      }
   }

   public static final int getState() {
      return state;
   }

   public static final void setState(int next, boolean quiet) {
      // Re-entering the same state keeps the earlier previousState, so BACK still leads out of it.
      if(next != state) {
         previousState = state;
      }

      state = next;
      for(int i = 0; i < 3; i++) {
         // Columns 3 to 5 hold the left, middle and right softkey items.
         softkeys[i] = Resources.getTableValue(STATE_TABLE, state, 3 + i);
      }

      // Items, selection and softkeys are reset before enterState, so anything the game changes
      // there is not overwritten afterwards; refreshMenu lays out the body text last.
      resetMenuItems();
      resetMenu();
      setSoftkeysVisible(true);
      if(!quiet) {
         FlowerGame.enterState(state);
      }

      refreshMenu();
   }

   public static final int getScreenType() {
      return Resources.getTableValue(STATE_TABLE, state, 6);
   }

   public static final void doAction(int action) {
      doAction(action, 0);
   }

   private static void doAction(int action, int param) {
      switch(action) {
      case OPEN_STATE:
         setState(param, false);
         return;
      case RESUME:
         setState(7, false);
         return;
      case SOUND_ON:
      case SOUND_OFF:
         soundEnabled = action == SOUND_ON;
         // the selection moves onto the item that switches back
         for(int i = 0; i < items.length; i++) {
            // Turning sound on moves the selection to item 6 (sound off), and turning it off moves
            // it to item 17.
            if(items[i] == (soundEnabled ? SOUND_OFF_ITEM : SOUND_ON_ITEM)) {
               selected = i;
            }
         }
         return;
      case MAIN_MENU:
         setState(0, false);
         return;
      case BACK:
         // Example: from state 3 opened out of state 0, BACK returns to 0 and makes 3 the new
         // previousState, so a second BACK goes to 3 again.
         setState(previousState, false);
         return;
      case PLAY:
         // a new game starts without the last one's text boxes
         boxCount = 0;
         FlowerGame.loadStage(true);
         setState(7, false);
         return;
      case SELECT:
         // selected can equal items.length after a snap that found no shown item, and this check
         // keeps activate from reading past the array's end.
         if(selected < items.length) {
            activate(items[selected]);
         }
         return;
      case BUY:
         try {
            // The store's purchase link is opened through the MIDlet; any exception is only
            // counted by reportError.
            midlet.platformRequest(Platform.getPurchaseInfo());
         } catch (Exception e) {
            Platform.reportError();
         }
         return;
      case EXIT:
         midlet.exit();
         return;
      default:
         FlowerGame.handleAction(action, param);
      }
   }

   private static void activate(int item) {
      // -1 marks an empty softkey or slot, and activating it does nothing.
      if(item != -1) {
         doAction(Resources.getTableValue(ITEM_TABLE, item, 1), Resources.getTableValue(ITEM_TABLE, item, 2));
      }
   }

   private static boolean isShown(int item) {
      if(item == -1) {
         return false;
      }

      // Item 6 is shown only while sound is on; every other item asks the game.
      return item == SOUND_OFF_ITEM ? soundEnabled : FlowerGame.isItemEnabled(item);
   }

   private static String getItemText(int item) {
      return Resources.getText(Resources.getTableValue(ITEM_TABLE, item, 0));
   }

   /**
    * One tick: name entry, the state's timer, the text box, then keys; the game runs in state 7.
    */
   public static final void update() {
      FlowerGame.handleNameInput();
      // When the game's timers return true, this tick ends before boxes and keys are handled.
      if(FlowerGame.updateTimers()) {
         return;
      }

      // The head text leaves when its countdown reaches zero, or, without a countdown, when
      // Screen.wasPressed(-1) is true; the next text then gets a fresh boxTicksSetting. For
      // example, 50 ticks at 40 ms a tick keeps a text up for about 2 s.
      if(boxCount > 0 && (boxTicks > 0 ? --boxTicks == 0 : Screen.wasPressed(-1))) {
         boxCount--;
         // Shifts the queue left so index 0 holds the next text.
         System.arraycopy(boxQueue, 1, boxQueue, 0, boxCount);
         boxTicks = boxTicksSetting;
      }

      // Softkeys come first; on the game screen type they are the only keys handled here, and all
      // other keys are left to FlowerGame.update.
      if(softkeysVisible && Screen.wasPressed(Screen.KEY_SOFT_LEFT)) {
         activate(softkeys[0]);
      } else if(softkeysVisible && Screen.wasPressed(Screen.KEY_SOFT_RIGHT)) {
         activate(softkeys[2]);
      } else if(getScreenType() == 2) {
         // A modal box pauses the game until the queue is empty.
         if(boxCount == 0 || !boxModal) {
            FlowerGame.update();
         }
      } else if(Screen.wasPressed(Screen.KEY_FIRE)) {
         // A middle softkey, when one is set, replaces selecting the current menu item.
         if(softkeys[1] != -1) {
            activate(softkeys[1]);
         } else {
            doAction(SELECT);
         }
      } else if(Screen.wasPressed(Screen.KEY_UP)) {
         moveSelection(-1);
      } else if(Screen.wasPressed(Screen.KEY_DOWN)) {
         moveSelection(1);
      }
   }

   private static void moveSelection(int step) {
      // Searches from the next slot in the step's direction for a shown item; if it reaches either
      // end without one, the selection stays where it is, so the menu does not wrap.
      for(int slot = selected + step; slot >= 0 && slot < items.length; slot += step) {
         if(isShown(items[slot])) {
            selected = slot;
            return;
         }
      }
   }

   // menus
   public static final void resetMenu() {
      selected = 0;
      highlighted = 0;
      menuTop = -1;
   }

   public static final void resetMenuItems() {
      // menuVariants[state] picks column 0 or 1 of the state's row; a -1 in that column means the
      // state has no menu.
      int table = Resources.getTableValue(STATE_TABLE, state, menuVariants[state]);
      items = new int[table == -1 ? 0 : Resources.getRowCount(table)];
      for(int i = 0; i < items.length; i++) {
         items[i] = Resources.getTableEntry(table, i);
      }
   }

   public static final void setItemValue(int menu, int slot, int item) {
      // Changes to another state's menu are ignored, since only the current state's items are
      // held; that menu is read again from the table on the next setState.
      if(menu == state && slot < items.length) {
         items[slot] = item;
      }
   }

   /**
    * With snap the selection moves on from slot to the first item shown; -1 starts at the top.
    */
   public static final void setSelectedItem(int slot, boolean snap) {
      // Negative slots start at 0; with snap and no shown item from there on, selected ends at
      // items.length.
      selected = slot < 0 ? 0 : slot;
      while(snap && selected < items.length && !isShown(items[selected])) {
         selected++;
      }
   }

   public static final void setHighlightedItem(int item) {
      highlighted = item;
   }

   public static final void setMenuTop(int top) {
      menuTop = top;
   }

   public static final int getMenuTop() {
      return menuTop;
   }

   /**
    * Chooses the menu variant a state shows from its next entry on.
    */
   public static final void configureMenu(int menu, int slot, int variant) {
      // The variant is stored even for states other than the current one, and resetMenuItems uses
      // it when that state is next entered.
      menuVariants[menu] = variant;
      if(menu == state) {
         resetMenuItems();
         setSelectedItem(slot, true);
      }
   }

   // lays the body text out again after its texts changed
   public static final void refreshMenu() {
      int textId = Resources.getTableValue(STATE_TABLE, state, 2);
      String text = textId == -1 ? "" : Resources.getText(textId);
      // Screen type 3 adds the game's platform text after a blank line.
      if(getScreenType() == 3) {
         text = new StringBuffer().append(text).append("\n\n").append(FlowerGame.getPlatformText()).toString();
      }

      // Wrapped to the screen width minus MARGIN on each side; for example, a width of 176 gives
      // 160.
      bodyLines = wrap(text, Screen.getWidth() - 2 * MARGIN);
   }

   public static final void setSoftkeys(int left, int middle, int right) {
      softkeys[0] = left;
      softkeys[1] = middle;
      softkeys[2] = right;
   }

   public static final void setSoftkeysVisible(boolean visible) {
      softkeysVisible = visible;
   }

   public static final String getKeyName(int key) {
      Canvas canvas = Screen.canvas;
      // Key 0 gets the name of the key mapped to FIRE; any other value gets the name of raw key
      // code -7.
      return canvas.getKeyName(key == 0 ? canvas.getKeyCode(Canvas.FIRE) : -7);
   }

   // records
   public static final int getRecordValue(int record) {
      return records[record];
   }

   public static final void setRecordValue(int record, int value) {
      records[record] = value;
   }

   public static final boolean isFlagSet(int record, int bit) {
      // Tests a single bit of a record; for example, bit 3 checks mask 8.
      return (records[record] & 1 << bit) != 0;
   }

   public static final void setFlag(int record, int bit) {
      records[record] |= 1 << bit;
   }

   // false when no records were saved yet
   static final boolean loadRecords() {
      try {
         // Opening with create set to false throws when the store does not exist yet, which makes
         // this method return false so init fills in the defaults.
         RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
         // Record 1 is the first id that addRecord gives out in a new store, and saveRecords keeps
         // the whole array there.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         for(int i = 0; i < records.length; i++) {
            records[i] = in.readInt();
         }

         store.closeRecordStore();
         // A record that is too short makes readInt throw, and the method returns false with the
         // ints read so far already changed.
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final void saveRecords() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for(int i = 0; i < records.length; i++) {
            out.writeInt(records[i]);
         }

         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
         // A new store receives the data as its first record, numbered 1; after that, record 1 is
         // overwritten.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         Platform.reportError();
      }
   }

   // the text box over the game; line is the first line shown
   public static final void resetTextBox(int line) {
      boxFirstLine = line;
   }

   /**
    * Queues a text for the box; ticks -1 keeps each text up until a key is pressed.
    */
   public static final void showTextBox(int margin, int textId, int top, int ticks, boolean modal) {
      // A text beyond the 8th is dropped, but the margin, top, tick and modal settings below still
      // apply to the whole queue.
      if(boxCount < boxQueue.length) {
         boxQueue[boxCount++] = textId;
      }

      boxMargin = margin;
      boxTop = top;
      boxTicksSetting = ticks;
      // Only the first text's countdown starts here; later texts get theirs when update moves them
      // to the head.
      if(boxCount == 1) {
         boxTicks = ticks;
      }

      boxModal = modal;
   }

   private static void drawTextBox(Graphics graphics) {
      if(boxCount == 0) {
         return;
      }

      int width = Screen.getWidth() - 2 * boxMargin;
      // The head text is wrapped again on each frame, with 4 pixels of padding on each side.
      String[] lines = wrap(Resources.getText(boxQueue[0]), width - 8);
      int y = boxTop + 4;
      graphics.setColor(-1);
      graphics.fillRect(boxMargin, boxTop, width, (lines.length - boxFirstLine) * Screen.lineHeight + 8);
      graphics.setColor(TEXT_COLOR);
      graphics.drawRect(boxMargin, boxTop, width, (lines.length - boxFirstLine) * Screen.lineHeight + 8);
      for(int i = boxFirstLine; i < lines.length; i++) {
         FlowerGame.drawText(graphics, Screen.font, TEXT_COLOR, lines[i], boxMargin + 4, y, Graphics.TOP | Graphics.LEFT);
         y += Screen.lineHeight;
      }
   }

   public static final void showLoading(int textId) {
      loadingText = textId;
      Screen.canvas.repaint();
      // serviceRepaints paints the loading text before this call returns, so it stays visible
      // during whatever work follows.
      Screen.canvas.serviceRepaints();
   }

   public static final void hideLoading() {
      loadingText = -1;
   }

   public static final void playSound(int sound) {
      if(soundEnabled) {
         try {
            // Each sound number raises the tone by 4 semitones from note 64, played for 120 ms at
            // volume 80; for example, sound 2 gives note 72.
            Manager.playTone(64 + sound * 4, 120, 80);
         } catch (Exception e) {
            Platform.reportError();
         }
      }
   }

   public static final void drawText(Graphics graphics, Font font, int color, String text, int x, int y, int anchor) {
      if(text != null) {
         graphics.setFont(font);
         graphics.setColor(color);
         graphics.drawString(text, x, y, anchor);
      }
   }

   // splits text at line breaks and between words so each line fits width
   private static String[] wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      // Each pass emits one line and moves start just past the character that ended it; a null
      // text gives no lines. Example: for "ab cd", where only "ab" fits, the first pass gives "ab"
      // and moves start to 3, and the second gives "cd".
      while(text != null && start < text.length()) {
         int end = start;
         int lineEnd = start;
         while(end < text.length() && text.charAt(end) != '\n') {
            int wordEnd = end + 1;
            // wordEnd runs to the next space or line break, so each step adds one word along with
            // the space in front of it.
            while(wordEnd < text.length() && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') {
               wordEnd++;
            }

            // The first word of a line is always taken, even when it alone is too wide, so every
            // pass moves on.
            if(lineEnd > start && Screen.font.substringWidth(text, start, wordEnd - start) > width) {
               break;
            }

            lineEnd = end = wordEnd;
         }

         // trim removes the leading space a break leaves behind; start = lineEnd + 1 then skips
         // the space or newline at lineEnd.
         lines.addElement(text.substring(start, lineEnd).trim());
         start = lineEnd + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static final void paint(Graphics graphics) {
      int width = Screen.getWidth();
      int height = Screen.getHeight();
      if(loadingText != -1) {
         // The game draws its background for state -1 behind the centred loading text.
         FlowerGame.drawState(-1, 0, MARGIN, height);
         FlowerGame.drawText(graphics, Screen.font, TEXT_COLOR, Resources.getText(loadingText), width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
      } else if(getScreenType() == 2) {
         FlowerGame.paint(graphics);
         drawTextBox(graphics);
      } else {
         drawScreen(graphics, width, height);
      }

      // Drawn last, over every kind of screen.
      FlowerGame.drawTrialOverlay(graphics);
   }

   private static void drawScreen(Graphics graphics, int width, int height) {
      // the body starts a line down, below the trial notice
      int y = Screen.lineHeight + bodyLines.length * Screen.lineHeight;
      int tableTop = y;
      if(getScreenType() == 1) {
         // Screen type 1 keeps ten lines below the body for the high-score table, which is drawn
         // at tableTop.
         y += 10 * Screen.lineHeight;
      }

      int itemY = menuTop >= 0 ? menuTop : y + (Screen.lineHeight >> 1);
      // bottom starts one line above itemY and gains a line for each shown item, ending at the top
      // of the last one; for example, itemY 100, lineHeight 12 and 3 shown items give 124.
      int bottom = itemY - Screen.lineHeight;
      for(int i = 0; i < items.length; i++) {
         if(isShown(items[i])) {
            bottom += Screen.lineHeight;
         }
      }

      // The game draws the state's background down to that bottom before the text goes on top.
      FlowerGame.drawState(state, 0, MARGIN, bottom);
      y = Screen.lineHeight;
      int bodyColor = Resources.getTableValue(STATE_TABLE, state, 7);
      for(int i = 0; i < bodyLines.length; i++) {
         FlowerGame.drawText(graphics, Screen.font, bodyColor, bodyLines[i], MARGIN, y, Graphics.TOP | Graphics.LEFT);
         y += Screen.lineHeight;
      }

      if(getScreenType() == 1) {
         FlowerGame.drawHighScores(graphics, tableTop);
      }

      for(int i = 0; i < items.length; i++) {
         if(isShown(items[i])) {
            // Unselected items use TEXT_COLOR; the selected one uses HIGHLIGHT_COLOR unless
            // highlighted is -1, and the game may then change either colour.
            int color = i != selected ? TEXT_COLOR : (highlighted != -1 ? HIGHLIGHT_COLOR : SELECTED_COLOR);
            color = FlowerGame.getItemColor(graphics, color, itemY, items[i]);
            FlowerGame.drawText(graphics, Screen.boldFont, color, getItemText(items[i]), width >> 1, itemY + 1, Graphics.TOP | Graphics.HCENTER);
            itemY += Screen.lineHeight;
         }
      }

      // Only the left and right softkeys get labels, in the bottom corners; the middle softkey is
      // never labelled.
      if(softkeysVisible) {
         graphics.setFont(Screen.font);
         if(softkeys[0] != -1) {
            FlowerGame.drawSoftkeyLabel(graphics, 2, height - 1, getItemText(softkeys[0]), true);
         }

         if(softkeys[2] != -1) {
            FlowerGame.drawSoftkeyLabel(graphics, width - 2, height - 1, getItemText(softkeys[2]), false);
         }
      }
   }
}
