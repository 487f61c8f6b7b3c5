/*
 * Checks that the splash image fills the 128x128 device, and that a first start with no save
 * offers a menu without Continue or High scores.
 */
package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashGivesWayToTheMenu() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.canvas;
    Phone.waitFor("the splash", () -> c.state == 9 && c.screenType == 6);
    assertEquals(128, c.currentImage.getWidth());
    assertEquals(128, c.getWidth());
    assertEquals(128, c.getHeight());
    assertArrayEquals(new String[] {"New game", "Help", "About", "Exit"}, phone.menuEntries());
    assertTrue(!BoidsCanvas.hasSave);
  }
}
