/*
 * Walks left from the start until the sign's text screen appears, checks that it opens with the
 * first TEXT line, then closes it with 5.
 */
package emulator;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SignTest {
  @Test
  public void touchingTheSignShowsItsText() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    phone.walk(Canvas.KEY_NUM4, "the sign's text", () -> c.state == 5);
    assertEquals("Welcome!", c.textLines[0].substring(0, 8));
    phone.key(Phone.FIRE);
    phone.level();
  }
}
