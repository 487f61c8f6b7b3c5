package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void newGameLoadsLevelOneAndAsksBeforeLosingASave() throws Exception {
    Phone phone = new Phone();
    BoidsCanvas c = phone.canvas;
    phone.newGame();
    assertEquals(0, c.levelIndex);
    // Start tile (3, 3) gives 3 * 16 + 8 = 56 half pixels.
    assertEquals(56, c.globals[3]);
    assertEquals(56, c.globals[4]);
    // Level 1 has two parts, and the level store holds two records.
    assertEquals(2, RecordStore.openRecordStore("level", false).getNumRecords());
    // The setup code made the sign, two items, two doors, three enemies and the exit
    assertEquals(10, c.spriteCount);
    assertEquals(266, c.sprites[0][0]);
    // A finished level leaves a save
    phone.finishLevel1();
    assertTrue(BoidsCanvas.hasSave);
    phone.key(-6);
    phone.choose("New game");
    // 3 is Cancel, which keeps the save.
    phone.answer(3);
    phone.menu();
    assertNotNull(c.readGame(true));
    assertEquals(1, c.levelIndex);
    phone.choose("New game");
    // 2 is OK, which drops the save and starts level 1.
    phone.answer(2);
    phone.level();
    assertEquals(0, c.levelIndex);
    assertEquals(0, RecordStore.openRecordStore("game", false).getNumRecords());
    // A setup script that fails (more pops than the stack holds) passes its error on to the load,
    // and the sprite hooks stay in place
    phone.key(-6);
    phone.menu();
    byte[] hooks = c.code[c.bank];
    try {
      byte jz = ScriptCanvas.OP_JZ;
      c.runSubroutine(new byte[] {jz, 0, jz, 0, jz, 0, jz, 0}, 0);
      fail();
    } catch (Exception e) {
    }
    // After the failure, code[bank] must again hold the hooks the script replaced.
    assertSame(hooks, c.code[c.bank]);
  }
}
