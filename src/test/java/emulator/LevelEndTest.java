/*
 * Finishes level 1, which writes a save with 1 at byte 7, then walks into level 2's exit: the win
 * screen shows, the save's first byte changes from 0 to 2 and the static gameFinished flag is set.
 */
package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelEndTest {
  @Test
  public void theExitSavesAndLoadsLevelTwoAndTheLastExitWins() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    phone.finishLevel1();
    byte[] save = c.readGame(true);
    assertEquals(0, save[0]);
    assertEquals(1, save[7]);
    phone.walk(Canvas.KEY_NUM6, "the win screen", () -> c.state == 9 && c.screenType == 0);
    assertEquals("You win!", c.labels[33]);
    assertEquals(2, c.readGame(true)[0]);
    // After a win the menu drops Continue but keeps High scores.
    assertArrayEquals(new String[] {"New game", "Help", "High scores", "About", "Exit"}, phone.menuEntries());
    assertTrue(BoidsCanvas.gameFinished);
  }
}
