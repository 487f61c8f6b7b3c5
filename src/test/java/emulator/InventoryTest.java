package emulator;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InventoryTest {
  @Test
  public void theInventorySelectsUsesAndDrops() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    int quiver = phone.find(262);
    int potion = phone.pickUpPotion();
    // Walks right from the potion onto the quiver at tile (8, 6).
    phone.hold(Canvas.KEY_NUM6, 800);
    phone.key(Phone.FIRE);
    // Slot 56, the second, now holds the quiver's sprite index.
    Phone.waitFor("the quiver", () -> c.globals[56] == quiver);
    phone.key('#');
    // The choice starts on slot 55, the first.
    Phone.waitFor("the inventory", () -> c.state == 2 && c.selectedSlot == 55);
    phone.key(phone.arrow(Canvas.RIGHT));
    Phone.waitFor("the quiver chosen", () -> c.selectedSlot == 56);
    // Using the quiver adds its 5 throws and consumes it; the level resumes
    phone.key(Phone.FIRE);
    phone.level();
    // The 5 throws at the start plus the quiver's field 44, 5, give 10 in field 51, the field its
    // field 22 names.
    assertEquals(10, c.globals[51]);
    Phone.waitFor("the quiver gone", () -> c.sprites[quiver] == null);
    assertEquals(-1, c.globals[56]);
    // The choice stays on the emptied slot until an arrow moves it; then 0 drops the potion in
    // front of the player
    phone.key('#');
    Phone.waitFor("the inventory", () -> c.state == 2);
    phone.key(phone.arrow(Canvas.LEFT));
    Phone.waitFor("the potion chosen", () -> c.selectedSlot == 55);
    phone.key(Canvas.KEY_NUM0);
    phone.level();
    assertEquals(-1, c.globals[55]);
    // A dropped sprite gets the current map part back in field 2, which is -1 while it is carried.
    assertEquals(c.mapId, c.sprites[potion][2]);
  }
}
