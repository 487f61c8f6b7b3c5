package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PickUpTest {
  @Test
  public void fivePicksUpItemsUntilTheInventoryIsFull() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    int quiver = phone.find(262);
    int potion = phone.pickUpPotion();
    assertEquals(-1, c.sprites[potion][2]);
    // The first note shows the potion's image, its field 16.
    assertEquals(c.sprites[potion][16], c.slotImages[0]);
    // With six carried, the quiver is not taken and the full note shows
    for (int k = 56; k <= 60; k++) c.globals[k] = (short) potion;
    phone.hold(Canvas.KEY_NUM6, 800);
    phone.key(Phone.FIRE);
    // The full note goes to note 1, since note 0 still shows the pickup.
    Phone.waitFor("the full note", () -> c.slotImages[1] == -4);
    assertEquals(c.mapId, c.sprites[quiver][2]);
    // In the menu, where notes don't expire: with five notes shown, each new one drops the oldest
    phone.key(-6);
    phone.menu();
    // Seven notes in five places: -10 and -11 fall out, and -12 to -16 remain, oldest first.
    for (int k = 0; k < 7; k++) c.registerSlot((short) (-10 - k));
    assertArrayEquals(new int[] {-12, -13, -14, -15, -16}, c.slotImages);
  }
}
