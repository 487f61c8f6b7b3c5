package emulator;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ThrowTest {
  @Test
  public void zeroThrowsWhileTheCountLasts() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    assertEquals(5, c.globals[51]);
    phone.key(Canvas.KEY_NUM0);
    Phone.waitFor("a throw", () -> c.globals[51] == 4);
    int thrown = phone.find(256);
    assertEquals(0, c.sprites[thrown][21]);
    assertEquals(c.globals[12], c.sprites[thrown][11]);
    c.globals[51] = 0;
    phone.key(Canvas.KEY_NUM0);
    Phone.pause(300);
    assertEquals(0, c.globals[51]);
    assertEquals(false, c.requestUse);
  }
}
