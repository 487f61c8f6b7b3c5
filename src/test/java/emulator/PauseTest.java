/*
 * Shows that leaving the level keeps the player's position: key code -7 opens the menu with
 * Continue, and the same happens when another Displayable covers the canvas for a while.
 */
package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
  @Test
  public void softKeysAndHidingPauseToTheMenuAndContinueResumes() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    phone.hold(Canvas.KEY_NUM6, 500);
    // Read after the walk, so both resumes are compared with where the player stopped.
    short x = c.globals[3];
    phone.key(-7);
    assertArrayEquals(new String[] {"Continue", "New game", "Help", "About", "Exit"}, phone.menuEntries());
    phone.choose("Continue");
    phone.level();
    assertEquals(x, c.globals[3]);
    // Hidden behind another screen, the level goes to the menu once the canvas is back
    c.display.setCurrent(new Form("Call"));
    // Gives the game loop time to see that the canvas is hidden before it is shown again.
    Phone.pause(700);
    c.display.setCurrent(c);
    phone.choose("Continue");
    phone.level();
    assertEquals(x, c.globals[3]);
  }
}
