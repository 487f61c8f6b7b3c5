package emulator;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless on a 128x128 device, and drives it as a user
 * would: keys on the canvas, entries of the menu list, commands of the forms.
 */
public class Phone {
  public final BoidsMIDlet midlet;
  public final BoidsCanvas canvas;

  public Phone(String rms) {
    // With "file" the record stores outlive the JVM, as ContinueTest needs. The cast below works
    // only if this code and the MIDlet share one class loader, else it throws ClassCastException.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "128", "128",
        "--propertiesjad", "target/boids.jad", "emulator.BoidsMIDlet"});
    midlet = (BoidsMIDlet) MIDletBridge.getCurrentMIDlet();
    canvas = midlet.canvas;
  }

  public Phone() {
    this("memory");
  }

  public static void waitFor(String what, BooleanSupplier condition) {
    // Polls every 20 ms and fails after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      pause(20);
    }
  }

  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Turned unchecked so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public Phone menu() {
    // Waits for the list to be on screen as well as for state 4, so commandAction reaches the
    // shown list.
    waitFor("the menu", () -> canvas.state == 4 && canvas.menuList != null
        && canvas.display.getCurrent() == canvas.menuList);
    return this;
  }

  /** Chooses the menu entry with this label. */
  public void choose(String label) {
    menu();
    List list = canvas.menuList;
    for (int k = 0; k < list.size(); k++) {
      if (list.getString(k).equals(label)) {
        // Selecting and then sending SELECT_COMMAND does what the select key does on an implicit
        // List.
        list.setSelectedIndex(k, true);
        canvas.commandAction(List.SELECT_COMMAND, list);
        return;
      }
    }
    throw new AssertionError("no menu entry " + label);
  }

  public String[] menuEntries() {
    List list = menu().canvas.menuList;
    String[] entries = new String[list.size()];
    for (int k = 0; k < entries.length; k++) entries[k] = list.getString(k);
    return entries;
  }

  /** Answers the form on screen with the command of this priority: 2 OK, 3 Cancel, 6 Back. */
  public void answer(int priority) {
    waitFor("a form", () -> canvas.state == 18 && canvas.display.getCurrent() == canvas.form);
    // If no command has this priority, nothing happens and the caller goes on.
    for (Command c : canvas.commands) {
      if (c.getPriority() == priority) {
        canvas.commandAction(c, canvas.form);
        return;
      }
    }
  }

  /** Presses and releases a key; codes are the keypad's, or a game action's for the arrows. */
  public void key(int code) {
    hold(code, 100);
  }

  public void hold(int code, long ms) {
    canvas.keyPressed(code);
    pause(ms);
    canvas.keyReleased(code);
    // The pause after release lets the game thread see it before the next key.
    pause(100);
  }

  public int arrow(int gameAction) {
    // Arrow key codes differ between devices, so the canvas is asked for them.
    return canvas.getKeyCode(gameAction);
  }

  public static final int FIRE = Canvas.KEY_NUM5;

  /** Starts a new game and waits until the level runs. */
  public Phone newGame() {
    choose("New game");
    return level();
  }

  /** Holds a key until the condition holds. */
  public void walk(int code, String what, BooleanSupplier until) {
    // The key is released even when the wait times out, so a failure leaves no key held.
    canvas.keyPressed(code);
    try {
      waitFor(what, until);
    } finally {
      canvas.keyReleased(code);
    }
  }

  /** Puts the player on the centre of a tile, as a shortcut through the level. */
  public void place(int tileX, int tileY) {
    // For example, tile 21 gives 21 * 16 + 8 = 344.
    canvas.globals[3] = (short) (tileX * 16 + 8);
    canvas.globals[4] = (short) (tileY * 16 + 8);
  }

  /** Puts the player beside the exit of level 1 and waits until level 2 runs. */
  public void finishLevel1() {
    // Tile (21, 14) is beside the exit at (22, 14). Level 2 has one part.
    place(21, 14);
    waitFor("level 2", () -> canvas.levelIndex == 1 && canvas.partCount == 1 && canvas.state == 1
        && canvas.levelBuffer != null);
  }

  /** Walks from the red floor's side to the potion of level 1 and picks it up with 5. */
  public int pickUpPotion() {
    int potion = find(257);
    // Tile (5, 6) is right of the red floor in columns 3 and 4, and left of the potion at (7, 6).
    place(5, 6);
    // 96 is the left edge of column 6.
    walk(Canvas.KEY_NUM6, "the potion", () -> canvas.globals[3] > 96);
    hold(Canvas.KEY_NUM6, 300);
    key(FIRE);
    waitFor("the potion in the inventory", () -> canvas.globals[55] == potion);
    return potion;
  }

  /** How many sprites are made from this object id. */
  public int count(int objectId) {
    int n = 0;
    for (short[] sprite : canvas.sprites) {
      if (sprite != null && sprite[0] == objectId) n++;
    }
    return n;
  }

  /** The first sprite made from this object id, or -1. */
  public int find(int objectId) {
    short[][] sprites = canvas.sprites;
    for (int k = 0; k < sprites.length; k++) {
      if (sprites[k] != null && sprites[k][0] == objectId) return k;
    }
    return -1;
  }

  /** Makes every random roll 0: enemies always strike, damage rolls lowest, tables pick first. */
  public static void fixRandom() {
    // Only nextInt() returns 0, and other Random methods still roll. The field is static, so this
    // lasts for every later test in the JVM.
    ScriptCanvas.random = new java.util.Random() {
      public int nextInt() {
        return 0;
      }
    };
  }

  public Phone level() {
    // A level runs when state is 1 and its buffer is loaded.
    waitFor("the level", () -> canvas.state == 1 && canvas.levelBuffer != null);
    return this;
  }
}
