/*
 * Checks the About screen against the JAD's MIDlet-Version property: after choosing About it waits
 * for each page of text in turn and finally for the menu again.
 */
package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class AboutTest {
  @Test
  public void aboutShowsTheVersionTwoLinesAtATime() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.canvas;
    String version = phone.midlet.getAppProperty("MIDlet-Version");
    assertNotNull(version);
    phone.choose("About");
    Phone.waitFor("the first two lines", () -> c.state == 9 && c.screenType == 4 && BoidsCanvas.scrollLine == 0);
    assertEquals("Version " + version, c.textLines[1]);
    Phone.waitFor("the next two lines", () -> c.state == 9 && c.screenType == 4 && BoidsCanvas.scrollLine == 2);
    // The About label has four lines, shown two to a page, so scrollLine steps from 0 to 2.
    assertEquals(4, c.textLines.length);
    // No key is pressed here, so the screen must go back to the menu by itself.
    phone.menu();
  }
}
