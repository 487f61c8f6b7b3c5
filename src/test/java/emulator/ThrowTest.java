package emulator;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ThrowTest {
  @Test
  public void zeroThrowsWhileTheCountLasts() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    // The player object starts with 5 in field 51.
    assertEquals(5, c.globals[51]);
    phone.key(Canvas.KEY_NUM0);
    Phone.waitFor("a throw", () -> c.globals[51] == 4);
    int thrown = phone.find(256);
    // The thrown sprite's field 21 is its thrower, the player at index 0. Its field 11 takes the
    // player's facing.
    assertEquals(0, c.sprites[thrown][21]);
    assertEquals(c.globals[12], c.sprites[thrown][11]);
    c.globals[51] = 0;
    phone.key(Canvas.KEY_NUM0);
    Phone.pause(300);
    assertEquals(0, c.globals[51]);
    // With no throws left, the request is cleared and nothing is thrown.
    assertEquals(false, c.requestUse);
    // In level 2 every sprite is in view. Below the exit, a throw is drawn and sorted by height in
    // its own tick: the exit comes first
    phone.finishLevel1();
    phone.key(-6);
    phone.menu();
    phone.place(2, 4);
    c.globals[51] = 1;
    c.requestUse = true;
    c.updateSprites(50);
    assertEquals(0, c.globals[51]);
    // Three are drawn: the exit, the player and the new throw.
    assertEquals(3, c.drawOrder.length);
    assertEquals(phone.find(265), c.drawOrder[0]);
  }
}
