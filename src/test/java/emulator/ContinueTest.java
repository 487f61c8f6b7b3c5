package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The first run, in a JVM of its own, plays to the end of level 1 and exits; the second starts the
 * MIDlet anew on the same record store files and continues the saved game.
 */
public class ContinueTest {
  /**
   * Entry point of the child JVM. Any failure leaves exit code 1 through the finally, so the
   * parent sees only 0 as success.
   */
  public static void main(String[] args) {
    try {
      firstRun();
    } finally {
      System.exit(1);
    }
  }

  static void firstRun() {
    Phone phone = new Phone("file");
    BoidsCanvas c = phone.newGame().canvas;
    phone.pickUpPotion();
    c.globals[46] = 120;
    phone.finishLevel1();
    phone.key(-6);
    phone.choose("Exit");
    Phone.waitFor("the end", () -> phone.midlet.canvas == null);
    // Exit 0 is reached only once the MIDlet has ended.
    System.exit(0);
  }

  @Test
  public void aSavedGameContinuesAfterARestart() throws Exception {
    // A new user.home for each run, so both JVMs share record store files that no earlier run has
    // touched.
    String home = new File("target/home-" + System.nanoTime()).getAbsolutePath();
    Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
        "-cp", System.getProperty("java.class.path"), ContinueTest.class.getName()).inheritIO().start();
    assertTrue(first.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, first.exitValue());
    // This is set before the second Phone starts, so this JVM reads what the first run left.
    System.setProperty("user.home", home);
    Phone phone = new Phone("file");
    BoidsCanvas c = phone.canvas;
    assertArrayEquals(new String[] {"Continue", "New game", "Help", "High scores", "About", "Exit"},
        phone.menuEntries());
    phone.choose("Continue");
    phone.level();
    short[] player = c.globals;
    assertEquals(1, c.levelIndex);
    assertEquals(120, player[46]);
    // Slot 55 holds the carried potion's sprite index, and field 0 of a sprite is its object id.
    assertEquals(257, c.sprites[player[55]][0]);
    // A live sprite again: drawn, found by enemies, walking
    Phone.waitFor("drawn", () -> {
      for (short s : c.drawOrder) {
        if (s == 0) return true;
      }
      return false;
    });
    assertEquals(0, c.findSpritesAt(player[2], player[3], player[4], player[3], player[4], 1, false)[0]);
    short x = player[3];
    phone.walk(Canvas.KEY_NUM6, "a step", () -> player[3] > x + 8);
  }
}
