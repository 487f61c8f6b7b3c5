package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DoorTest {
  @Test
  public void theDoorLeadsToPartOneAndBackToWherePartZeroWasLeft() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    short[] player = c.globals;
    phone.walk(Canvas.KEY_NUM6, "column 6", () -> player[3] >= 104);
    phone.walk(Canvas.KEY_NUM8, "the door", () -> c.mapId == 1);
    // Read right after the crossing, so the walk back can be checked against the spot where part 0
    // was left.
    short leftX = c.savedSpawn[0];
    short leftY = c.savedSpawn[1];
    assertTrue(leftX >= 104 && leftY > 180);
    // Both are tile centres in half pixels, 3 * 16 + 8 = 56 and 6 * 16 + 8 = 104, which is the
    // start position MakeData gives part 1.
    assertEquals(56, player[3]);
    assertEquals(104, player[4]);
    phone.level();
    phone.walk(Canvas.KEY_NUM6, "the door back", () -> c.mapId == 0);
    assertEquals(leftX, player[3]);
    assertEquals(leftY, player[4]);
  }
}
