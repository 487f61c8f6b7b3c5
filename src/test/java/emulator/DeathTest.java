/*
 * Walks the player down until health, kept in field 17 of globals, reaches zero, then waits for
 * field 20 to become 1001 and for the game-over screen, whose menu has no Continue or High scores.
 */
package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DeathTest {
  @Test
  public void losingAllHealthSinksThePlayerAndEndsTheGame() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    short[] player = c.globals;
    phone.walk(Canvas.KEY_NUM8, "no health", () -> player[17] <= 0);
    Phone.waitFor("the sinking", () -> player[20] == 1001);
    Phone.waitFor("the game-over screen", () -> c.state == 9 && c.screenType == 2);
    assertEquals("Game over", c.labels[32]);
    assertArrayEquals(new String[] {"New game", "Help", "About", "Exit"}, phone.menuEntries());
  }
}
