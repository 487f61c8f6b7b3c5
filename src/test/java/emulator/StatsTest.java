/*
 * Presses # three times from the level: the first opens the inventory, the second opens the stats
 * screen with its 100-pixel-wide image, and the third goes back to the level.
 */
package emulator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatsTest {
  @Test
  public void poundOpensTheStatsAndGoesBackToTheLevel() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    phone.key('#');
    Phone.waitFor("the inventory", () -> c.state == 2);
    phone.key('#');
    Phone.waitFor("the stats", () -> c.state == 3 && c.currentImage != null);
    assertEquals(100, c.currentImage.getWidth());
    phone.key('#');
    Phone.waitFor("the level", () -> c.state == 1);
  }
}
