/*
 * Checks a first run: with the record store deleted and record 7 zeroed in memory, starting the
 * MIDlet must open state 0 and write record 7 and the default high-score table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StartTest {
   @Test
   public void aFirstRunStartsInTheMainMenuWithDefaultHighScores() throws Exception {
      Device.start();
      RecordStore.deleteRecordStore("flowergame");
      Navigator.setRecordValue(7, 0);
      Device.midlet.start();
      Device.paint();
      assertEquals(0, Navigator.getState());
      assertEquals(105000, Navigator.getRecordValue(7));
      assertEquals(15000, Navigator.getRecordValue(16));
      assertEquals('A' + ('N' << 8) + ('N' << 16), Navigator.getRecordValue(17));
      assertEquals('J' + ('O' << 8) + ('E' << 16), Navigator.getRecordValue(26));
   }
}
