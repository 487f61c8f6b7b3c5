package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
  @Test
  public void strikesHurtAndKillAnEnemyAndTheScoreLevelsUp() {
    Phone.fixRandom();
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    int chaser = phone.find(258);
    short[] enemy = c.sprites[chaser];
    // The player goes two tiles left of the chaser, which setup makes at (20, 4).
    phone.place(18, 4);
    // Strikes until it dies: the hits take health, show the hurt frames and knock it back
    boolean hurt = false;
    while (enemy[17] >= 0) {
      assertTrue("the player died", c.globals[17] > 0);
      c.keyPressed(Phone.FIRE);
      Phone.pause(50);
      // Action 2 is the hurt frames.
      hurt |= enemy[19] == 2;
    }
    assertTrue(hurt);
    Phone.waitFor("the level-up message", () -> c.state == 5);
    // The chaser's field 46, 510, is added to a score that starts at 0.
    assertEquals(510, c.globals[46]);
    assertEquals(1, c.globals[54]);
    assertEquals(-3, c.slotImages[0]);
    assertTrue(c.textLines[0].startsWith("Level up! Health +5"));
    assertEquals(1, c.globals[49]);
    // Health and its maximum rise from 20 by 5 to 25.
    assertEquals(25, c.globals[17]);
    assertEquals(25, c.globals[18]);
    phone.key(Phone.FIRE);
    phone.level();
    // It sinks, is removed and drops the first item of table 1, a potion
    Phone.waitFor("its removal", () -> c.sprites[chaser] != enemy);
    // The count is the potion made by setup plus the one dropped.
    assertEquals(2, phone.count(257));
  }
}
