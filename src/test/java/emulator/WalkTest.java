package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
  @Test
  public void keysWalkWallsStopTheCameraFollowsAndRedFloorHurts() {
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    short[] player = c.globals;
    // Up to the wall of row 0, which stops the player
    phone.walk(Canvas.KEY_NUM2, "the wall", () -> player[4] < 40);
    // Keeps pushing for a second to be sure the wall has stopped the player.
    phone.hold(Canvas.KEY_NUM2, 1000);
    int stopped = player[4];
    assertTrue(stopped > 8 && stopped < 40);
    // Field 12 is the facing: 0 up, 4 down, 2 up and right.
    assertEquals(0, player[12]);
    phone.hold(Canvas.KEY_NUM2, 500);
    assertEquals(stopped, player[4]);
    // Down onto the red floor, which drains health
    phone.walk(Canvas.KEY_NUM8, "the red floor", () -> player[17] < 20);
    assertEquals(4, player[12]);
    // Off it diagonally, up and right, then right with the arrow: the camera follows
    phone.hold(Canvas.KEY_NUM3, 600);
    assertEquals(2, player[12]);
    assertTrue(player[17] > 0);
    int camera = c.scrollOffsetX;
    phone.walk(phone.arrow(Canvas.RIGHT), "the camera", () -> c.scrollOffsetX > camera + 16);
    assertTrue(player[3] > 100);
    // Down at the left edge of the wall of column 10: the wall stops it and it slides round
    phone.place(10, 3);
    player[3] -= 8;
    phone.walk(Canvas.KEY_NUM8, "the wall's side", () -> player[4] > 100);
    // It slid round to the left of the wall.
    assertTrue(player[3] < 160);
  }
}
