/*
 * Fills in the name, id and play time, chooses Exit and then reads the prefs record store: record
 * 1 holds the id and the seconds as little-endian ints at offsets 0 and 4, and record 2 holds the
 * name's bytes.
 */
package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitSavesThePrefsAndEndsTheMidlet() throws Exception {
    Phone phone = new Phone();
    BoidsCanvas c = phone.canvas;
    phone.menu();
    c.playerName = "ANNA";
    c.playerId = 7;
    c.elapsedSeconds = 300;
    phone.choose("Exit");
    Phone.waitFor("the end", () -> phone.midlet.canvas == null);
    // The animation thread has to be stopped and cleared before the MIDlet ends.
    assertNull(c.animThread);
    RecordStore prefs = RecordStore.openRecordStore("prefs", false);
    byte[] ids = prefs.getRecord(1);
    assertEquals(7, c.readIntLE(ids, 0));
    // The seconds played, counted on until the end
    assertTrue(c.readIntLE(ids, 4) >= 300 && c.readIntLE(ids, 4) <= c.elapsedSeconds);
    assertEquals("ANNA", new String(prefs.getRecord(2)));
  }
}
