package emulator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemiesTest {
  @Test
  public void throwsAndStrikesHurtThePlayerAndTheSpawnerMakesEnemies() {
    Phone.fixRandom();
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    short[] player = c.globals;
    int spawner = phone.find(261);
    short[] chaser = c.sprites[phone.find(258)];
    // Two tiles above the thrower, in its range: it faces the player and throws object 256, whose
    // hit takes the thrower's strength 6, less armour 1, plus 1 for the hurt
    phone.place(20, 10);
    Phone.waitFor("the hit", () -> player[17] < 20);
    // 20 less the hit of 6 leaves 14.
    assertEquals(14, player[17]);
    // The thrower's field 12, its facing, is 0, the player's facing after walking up.
    assertEquals(0, c.sprites[phone.find(260)][12]);
    // The spawner, now in view, makes a chaser from table 0
    Phone.waitFor("a spawned enemy", () -> {
      for (short[] s : c.sprites) {
        // Field 21 of a made sprite is the index of the sprite that made it.
        if (s != null && s[0] == 258 && s[21] == spawner) return true;
      }
      return false;
    });
    // The chaser comes down and strikes: 3 less armour 1
    player[17] = 20;
    // Action 3 is the attack frames.
    Phone.waitFor("a strike", () -> chaser[19] == 3);
    Phone.waitFor("its damage", () -> player[17] == 18);
  }
}
