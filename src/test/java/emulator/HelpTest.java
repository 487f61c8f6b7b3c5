/*
 * Opens Help from the menu and checks the title and the start of the text, then scrolls one line
 * down and one line back up with the arrow keys, and leaves with 5.
 */
package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
  @Test
  public void helpScrollsAndReturnsToTheMenu() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.canvas;
    phone.choose("Help");
    Phone.waitFor("the help text", () -> c.state == 5 && c.visibleLines > 0);
    assertEquals("Help", c.titleText);
    assertTrue(String.join(" ", c.textLines).startsWith("Walk with 2, 4, 6 and 8"));
    // The text has to be longer than the screen, or the down arrow would have nothing to scroll.
    assertTrue(c.textLines.length > c.visibleLines);
    phone.key(phone.arrow(Canvas.DOWN));
    Phone.waitFor("a line down", () -> c.scrollOffset == 1);
    phone.key(phone.arrow(Canvas.UP));
    Phone.waitFor("a line up", () -> c.scrollOffset == 0);
    phone.key(Phone.FIRE);
    phone.menu();
  }
}
