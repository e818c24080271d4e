package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Numbered entries and texts. Entry N is the table in /data/N.txt (a row a line, numbers apart by
 * spaces, # starts a comment), or else the picture /sprites/N.png as a table of its pixels. Texts
 * come from /data/texts.txt, one "id text" a line, with \n for a line break and {0}, {1}, {2} for
 * the arguments of the formatText calls.
 */
public final class Resources {
   private static final Hashtable tables = new Hashtable();
   /**
    * Ids run 0 to 255; an id of 256 or more in texts.txt throws when load stores it.
    */
   private static final String[] templates = new String[256];
   /**
    * Starts equal to the template; formatText replaces only this copy, so each format begins from
    * the unfilled template.
    */
   private static final String[] texts = new String[256];

   private Resources() {
   }

   public static final void load() {
      // texts.txt must exist: a missing file gives null here and lines.length then fails.
      String[] lines = readLines("/data/texts.txt");

      for(int i = 0; i < lines.length; i++) {
         int space = lines[i].indexOf(' ');
         // A line without a space is skipped; the part before the space must be a decimal id or
         // parseInt throws.
         if(space > 0) {
            int id = Integer.parseInt(lines[i].substring(0, space));
            templates[id] = unescape(lines[i].substring(space + 1));
            texts[id] = templates[id];
         }
      }
   }

   // the lines of a resource file, blank and comment lines left out; null when it is missing
   private static String[] readLines(String path) {
      InputStream in = Resources.class.getResourceAsStream(path);
      if(in == null) {
         return null;
      }

      Vector lines = new Vector();

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int count;
         while((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }

         in.close();
         // The whole file is decoded at once, so a multi-byte UTF-8 character is never split
         // across buffer reads.
         String content = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;
         while(start < content.length()) {
            int end = content.indexOf('\n', start);
            if(end == -1) {
               end = content.length();
            }

            // trim also drops the '\r' of a CRLF line end.
            String line = content.substring(start, end).trim();
            if(line.length() > 0 && line.charAt(0) != '#') {
               lines.addElement(line);
            }

            start = end + 1;
         }
      } catch (IOException e) {
         // After a read or decoding error the result is an empty array, not null, so getTable
         // parses an empty table instead of trying the picture.
         Platform.reportError();
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static String unescape(String text) {
      StringBuffer result = new StringBuffer();

      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // Only \n is an escape: "a\nb" becomes a, line break, b, and any other backslash is kept
         // as it is.
         if(c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
            c = '\n';
            i++;
         }

         result.append(c);
      }

      return result.toString();
   }

   private static int[][] getTable(int id) {
      Integer key = new Integer(id);
      int[][] table = (int[][])tables.get(key);
      if(table == null) {
         String[] lines = readLines(new StringBuffer().append("/data/").append(id).append(".txt").toString());
         // A text table wins over a picture of the same number. Either result is cached until
         // prepareMap removes it.
         table = lines != null ? parseTable(lines) : readPicture(id);
         tables.put(key, table);
      }

      return table;
   }

   private static int[][] parseTable(String[] lines) {
      int[][] table = new int[lines.length][];

      for(int row = 0; row < lines.length; row++) {
         Vector values = new Vector();
         String line = lines[row];
         int start = 0;
         while(start < line.length()) {
            int end = start;
            // Any character up to ' ' separates values; runs of them give empty pieces, which the
            // check below drops.
            while(end < line.length() && line.charAt(end) > ' ') {
               end++;
            }

            if(end > start) {
               values.addElement(line.substring(start, end));
            }

            start = end + 1;
         }

         // Rows may differ in length; getColumnCount reports only row 0.
         table[row] = new int[values.size()];
         for(int column = 0; column < table[row].length; column++) {
            String value = (String)values.elementAt(column);
            // "0x" means hex: "0x1F" is 31. Hex above 0x7FFFFFFF overflows parseInt and throws.
            table[row][column] = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
         }
      }

      return table;
   }

   // a picture's pixels, a row a table row
   private static int[][] readPicture(int id) {
      try {
         Image image = Image.createImage(new StringBuffer().append("/sprites/").append(id).append(".png").toString());
         int width = image.getWidth();
         int[][] table = new int[image.getHeight()][];
         for(int row = 0; row < table.length; row++) {
            table[row] = new int[width];
            image.getRGB(table[row], 0, width, 0, row, width, 1);
         }

         return table;
      } catch (IOException e) {
         Platform.reportError();
         // A missing picture caches as a table with no rows.
         return new int[0][];
      }
   }

   public static final int getTableValue(int table, int row, int column) {
      return getTable(table)[row][column];
   }

   public static final int getRowCount(int table) {
      return getTable(table).length;
   }

   public static final int getColumnCount(int table) {
      int[][] rows = getTable(table);
      return rows.length == 0 ? 0 : rows[0].length;
   }

   // the i-th value of a one-column table
   public static final int getTableEntry(int table, int index) {
      return getTable(table)[index][0];
   }

   // the renderer holds its own copy now; the table is read again when next asked for
   public static final void prepareMap(int table) {
      tables.remove(new Integer(table));
   }

   public static final String getText(int id) {
      // Only reading checks the range; setText and formatText throw on an id outside 0 to 255.
      return id >= 0 && id < texts.length ? texts[id] : null;
   }

   public static final void setText(int id, String text) {
      texts[id] = text;
   }

   /**
    * Fills {0}, {1}, ... of the text's own template with args and stores the result as the text.
    */
   public static final void formatText(int id, String[] args) {
      String template = templates[id];
      StringBuffer result = new StringBuffer();

      for(int i = 0; i < template.length(); i++) {
         char c = template.charAt(i);
         // Only one digit fits between the braces: "{3}" is left as written when args has three or
         // fewer entries. "The {0} key" with "B" gives "The B key".
         int arg = i + 2 < template.length() && c == '{' && template.charAt(i + 2) == '}' ? template.charAt(i + 1) - '0' : -1;
         if(arg >= 0 && arg < args.length) {
            result.append(args[arg] != null ? args[arg] : "");
            i += 2;
         } else {
            result.append(c);
         }
      }

      texts[id] = result.toString();
   }

   public static final void formatTextWith(int id, String first, String second) {
      formatText(id, new String[]{first, second});
   }

   public static final void formatTextSingle(int id, String first) {
      formatText(id, new String[]{first});
   }

   public static final int stringWidth(String text, Font font) {
      return font.stringWidth(text);
   }

   // whether the rectangle (left, top, right, bottom) overlaps x, y, width, height
   public static final boolean isVisible(int[] rect, int x, int y, int width, int height) {
      // Right and bottom are exclusive: (0, 0, 10, 10) does not overlap a box starting at x 10.
      return rect[0] < x + width && rect[2] > x && rect[1] < y + height && rect[3] > y;
   }

   public static final void setRect(int[] rect, int x, int y, int width, int height) {
      rect[0] = x;
      rect[1] = y;
      rect[2] = x + width;
      rect[3] = y + height;
   }
}
