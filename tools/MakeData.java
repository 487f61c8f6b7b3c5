import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the MIDlet's data into src/main/resources: the labels, the blank placeholder screens and
 * the nine world sections in the formats ScriptCanvas and BoidsCanvas read. Run from the project
 * root with: java tools/MakeData.java
 */
public class MakeData {
  static final String OUT = "src/main/resources/";

  // Bytecode, as ScriptCanvas.executeOp reads it
  static final int OP_JMP_EXT = 12, OP_RET = 15, OP_JNZ = 16, OP_PUSH_SHORT = 19, OP_PUSH_VAR = 21,
      OP_COMMAND = 24, OP_EQ = 6, OP_ADD_SP = 38;
  // Script variables: the running sprite and the player
  static final int SELF = 255, PLAYER = 254;

  // Object ids (OBJECT record id + 256)
  static final int THROWN = 256, POTION = 257, CHASER = 258, THROWER = 260, SPAWNER = 261,
      QUIVER = 262, SIGN = 263, DOOR = 264, EXIT = 265, PLAYER_OBJECT = 266;
  // Hooks in TRIGGERS record 0
  static final int HOOK_SIGN = 0, HOOK_DOOR = 1, HOOK_EXIT = 2, HOOK_ITEM = 3;
  // Tiles
  static final int FLOOR = 0, WALL = 1, HARM = 2;

  public static void main(String[] args) throws Exception {
    // Unset labels are written as empty lines so every label keeps its line index.
    String[] labels = new String[76];
    java.util.Arrays.fill(labels, "");
    labels[0] = "Boids";
    labels[1] = "Start a new game? The saved game will be lost.";
    labels[2] = "Boids";
    labels[3] = "High scores";
    labels[4] = "Your name";
    labels[5] = "A name has 3 to 10 letters, digits, spaces or - . _";
    labels[7] = "Registering";
    labels[8] = "Sending score";
    labels[10] = "Top five";
    labels[11] = "You";
    labels[12] = "Place";
    labels[14] = "Score";
    labels[15] = "Help";
    labels[16] = "Walk with 2, 4, 6 and 8 or the arrows, and with 1, 3, 7 and 9 on the diagonals. "
        + "Key 5 or * strikes what is in front of you, or picks up an item. Key 0 throws. "
        + "Key # opens the inventory: the arrows choose an item, 5 uses it and 0 drops it. "
        + "Press # again for your stats and once more to play on. Walls stop you, red floor hurts. "
        + "Read the signs, go through the doors and find the exit of each level. "
        + "Kills raise your score, and a high score raises your level and your health.";
    labels[17] = "5: back";
    labels[20] = "Save failed";
    labels[21] = "The game could not be saved.";
    labels[22] = "Load failed";
    labels[23] = "The game could not be loaded.";
    labels[24] = "Level failed";
    labels[25] = "The level could not be stored.";
    labels[26] = "Level";
    labels[29] = "About";
    // '|' splits the lines and :v: takes the version.
    labels[30] = "Boids|Version :v:|A small adventure|for phones";
    labels[32] = "Game over";
    labels[33] = "You win!";
    labels[34] = "BOIDS";
    labels[35] = "No connection to the score server. Try again?";
    labels[37] = "Please wait...";
    labels[38] = "Kills";
    labels[60] = "Exit";
    labels[61] = "New game";
    labels[62] = "Continue";
    labels[63] = "High scores";
    labels[64] = "Menu";
    labels[66] = "OK";
    labels[67] = "Cancel";
    labels[68] = "Back";
    labels[71] = "Next";
    labels[72] = "Previous";
    labels[74] = "Level";
    labels[75] = "Level up! Health +";
    write("SystemText.bin", lines(labels));

    // Blank placeholder screens
    write("vel.jpg", image(128, 128, Color.BLACK, "jpg"));
    write("inv.png", image(100, 60, Color.DARK_GRAY, "png"));
    write("inv2.png", image(100, 60, Color.DARK_GRAY, "png"));

    // ANIMATIONS: per set, per action, eight facings of (image, time / 8) pairs
    List<byte[][][]> sets = new ArrayList<>();
    // The image index runs on across sets, one image per action, so SPRITE record k is image k.
    int[] image = {0};
    Color[] colours = {Color.BLUE, Color.RED, Color.ORANGE, Color.WHITE, Color.YELLOW, Color.CYAN,
        Color.GREEN, Color.PINK, Color.LIGHT_GRAY, Color.MAGENTA};
    List<byte[]> sprites = new ArrayList<>();
    // Sets 0 to 2 are used by the player, the chaser and the thrower. Set 9 is the spawner's.
    int[] actions = {4, 4, 4, 1, 1, 1, 1, 1, 1, 2};
    for (int set = 0; set < colours.length; set++) {
      byte[][][] set_ = new byte[actions[set]][8][];
      for (int action = 0; action < actions[set]; action++) {
        // Set 3, the thrown object's, is 4 pixels square.
        int size = set == 3 ? 4 : 8;
        // Plain colours, darker for the hurt and attack frames
        Color c = action == 2 ? colours[set].darker() : action == 3 ? colours[set].brighter() : colours[set];
        sprites.add(image(size, size, c, "png"));
        for (int facing = 0; facing < 8; facing++) {
          // Walking, hurt and attack frames run in two steps of 100 ms
          set_[action][facing] = action == 0 ? new byte[] {(byte) image[0], 25}
              : new byte[] {(byte) image[0], 12, (byte) image[0], 12};
        }
        image[0]++;
      }
      sets.add(set_);
    }
    ByteArrayOutputStream anim = new ByteArrayOutputStream();
    // write(int) keeps only the low byte, so every count must stay below 256.
    anim.write(sets.size());
    for (byte[][][] set : sets) {
      anim.write(set.length);
      for (byte[][] action : set) {
        anim.write(action.length);
        for (byte[] frames : action) {
          // The count is in bytes, two for each pair.
          anim.write(frames.length);
          anim.write(frames);
        }
      }
    }
    section("ANIMATIONS", anim.toByteArray());
    section("SPRITE", sprites.toArray(new byte[0][]));

    // ICON: 0 throws, 1 kills, 2 inventory full, 3 health bar, 4 spare, 5 digits (ten 6x7 cells)
    section("ICON", image(8, 8, Color.WHITE, "png"), image(8, 8, Color.RED, "png"),
        image(8, 8, Color.YELLOW, "png"), image(40, 6, Color.GREEN, "png"),
        image(8, 8, Color.GRAY, "png"), digits());

    // TILES: 128 tiles, 16 a row, as tile bytes run from 0 to 127: floor, wall and harmful floor,
    // the others blank and free; then a flag byte a tile
    BufferedImage tiles = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = tiles.createGraphics();
    Color[] tileColours = {new Color(0x306030), Color.GRAY, new Color(0xA02020)};
    byte[] flags = new byte[128];
    // 0x80 is set on every walkable tile. The wall clears it, and harmful floor adds 0x01.
    java.util.Arrays.fill(flags, (byte) 0x80);
    flags[WALL] = 0x00;
    flags[HARM] = (byte) 0x81;
    // Tile t sits at x = t * 8 in the top row.
    for (int t = 0; t < 3; t++) {
      g.setColor(tileColours[t]);
      g.fillRect(t * 8, 0, 8, 8);
    }
    section("TILES", png(tiles), flags);

    // PROBABILITY: 0 what spawners make, 1 what enemies drop (-1 nothing)
    section("PROBABILITY", new byte[] {0, 100, CHASER - 256, 100},
        new byte[] {0, 100, POTION - 256, 40, QUIVER - 256, 70, -1, 100});

    // TEXT: the world's texts
    section("TEXT", lines(new String[] {
        "Welcome! Walk through the door below to the next room. The exit is in the far corner, past the enemies.",
        "Beware of the red floor."}));

    // OBJECT: record k is object 256 + k
    byte[][] objects = new byte[11][];
    short[] o;
    o = object(THROWN, 8, 3);
    o[8] = 4; o[17] = 1; o[18] = 1; o[20] = 2; o[23] = 1; o[25] = 20; o[44] = 5;
    objects[0] = shorts(o);
    o = object(POTION, 2, 7);
    // Using a potion adds its 10 to the player's field 17, the health.
    o[22] = 17; o[44] = 10; o[40] = HOOK_ITEM;
    objects[1] = shorts(o);
    o = object(CHASER, 3, 1);
    // Field 46, 510, is added to the player's field 46 when the chaser is killed.
    o[8] = 1; o[17] = 30; o[18] = 30; o[20] = 1; o[25] = 40; o[28] = 1; o[29] = 600; o[33] = 1;
    o[44] = 6; o[45] = 2; o[46] = 510; o[48] = 1;
    objects[2] = shorts(o);
    // Record 3 keeps the ids in order, and no setup creates object 259.
    objects[3] = shorts(object(259, 6, 4));
    o = object(THROWER, 3, 2);
    o[17] = 24; o[18] = 24; o[25] = 60; o[32] = 1; o[33] = -5; o[34] = 1500;
    o[44] = 6; o[46] = 300; o[48] = 0;
    objects[4] = shorts(o);
    o = object(SPAWNER, 5, 9);
    o[8] = 2; o[20] = 3; o[23] = 1; o[25] = 100; o[44] = 2000;
    objects[5] = shorts(o);
    o = object(QUIVER, 2, 8);
    // A quiver adds 5 to field 51, the throws.
    o[22] = 51; o[44] = 5; o[40] = HOOK_ITEM;
    objects[6] = shorts(o);
    o = object(SIGN, 6, 4);
    o[27] = HOOK_SIGN; o[28] = 1; o[29] = 30000; o[44] = 0;
    objects[7] = shorts(o);
    o = object(DOOR, 6, 5);
    // Field 44 is the part the door leads to: 1 here, and 0 for the door back that setup makes in
    // part 1.
    o[23] = 1; o[27] = HOOK_DOOR; o[28] = 1; o[29] = 3000; o[44] = 1;
    objects[8] = shorts(o);
    o = object(EXIT, 6, 6);
    o[23] = 1; o[27] = HOOK_EXIT; o[28] = 1; o[29] = 3000;
    objects[9] = shorts(o);
    o = object(PLAYER_OBJECT, 1, 0);
    o[17] = 20; o[18] = 20; o[20] = 1000; o[25] = 25; o[44] = 10; o[45] = 1; o[49] = 0; o[50] = 0;
    o[51] = 5; o[52] = THROWN; o[53] = 10; o[54] = 0;
    // Six inventory slots, -1 while empty.
    for (int k = 55; k <= 60; k++) o[k] = -1;
    objects[10] = shorts(o);
    section("OBJECT", objects);

    // TRIGGERS: a jump a hook (5 bytes each), then the hook bodies
    Code sign = new Code().get(SELF, 44).command(7).ret();
    Code door = new Code().get(SELF, 44).command(5).ret();
    Code exit = new Code().command(6).ret();
    // Field 2 is -1 while the item is carried: then using it adds its field 44 to the player's
    // field named by its field 22 and consumes it, else it is picked up.
    Code use = new Code().pushVar(PLAYER).get(SELF, 22).get(SELF, 44).command(11).pushVar(SELF).command(4).ret();
    // JNZ's offset 5 skips pushVar (2 bytes), command 14 (2) and ret (1), onto the use code
    // appended after it.
    Code item = new Code().get(SELF, 2).push(-1).op(OP_EQ).op(OP_JNZ).op(5).pushVar(SELF).command(14).ret();
    item.append(use);
    Code[] hooks = {sign, door, exit, item};
    Code triggers = new Code();
    // A jump counts from its own end, h * 5 + 5. Hook 0's body starts at 20, so its offset is 15.
    int at = hooks.length * 5;
    for (int h = 0; h < hooks.length; h++) {
      triggers.op(OP_JMP_EXT).int32(at - (h * 5 + 5));
      at += hooks[h].size();
    }
    for (Code hook : hooks) triggers.append(hook);
    section("TRIGGERS", triggers.bytes());

    // LEVEL: per level a header (part count), the parts and the setup code
    List<byte[]> level = new ArrayList<>();
    // Level 1, part 0: the start, a sign, red floor, a wall, items, enemies, the door and the exit
    byte[][] map = room(24, 16);
    for (int y = 6; y <= 8; y++) for (int x = 3; x <= 4; x++) map[y][x] = HARM;
    for (int y = 5; y <= 10; y++) map[y][10] = WALL;
    // -1 keeps field 44 from the object record.
    Code setup1 = new Code().create(SIGN, 0, 1, 3, -1).create(POTION, 0, 7, 6, -1)
        .create(QUIVER, 0, 8, 6, -1).create(DOOR, 0, 6, 13, -1).create(CHASER, 0, 20, 4, -1)
        .create(THROWER, 0, 20, 12, -1).create(SPAWNER, 0, 19, 13, -1).create(EXIT, 0, 22, 14, -1)
        .create(DOOR, 1, 8, 6, 0).ret();
    // The header byte is the part count, so these two parts must follow.
    level.add(new byte[] {2});
    level.add(part(map, 3, 3));
    // Part 1: one room with the door back
    level.add(part(room(16, 13), 3, 6));
    // The setup code comes after the parts.
    level.add(setup1.bytes());
    // Level 2: the exit near the start
    level.add(new byte[] {1});
    level.add(part(room(16, 13), 2, 2));
    level.add(new Code().create(EXIT, 0, 8, 2, -1).ret().bytes());
    section("LEVEL", level.toArray(new byte[0][]));
  }

  /** An object record with no hooks, no AI and one animation set, as createSprite reads it. */
  static short[] object(int id, int kind, int set) {
    short[] o = new short[61];
    // These fields start at -1 and the rest at 0. The objects above set some of them, such as 27
    // and 40 for hooks.
    for (int k : new int[] {20, 21, 24, 27, 31, 36, 38, 39, 40, 41, 42, 43, 47, 48}) o[k] = -1;
    o[0] = (short) id;
    o[1] = (short) kind;
    o[11] = 4;
    o[12] = 4;
    o[13] = (short) set;
    return o;
  }

  static byte[][] room(int w, int h) {
    byte[][] map = new byte[h][w];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        map[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? WALL : FLOOR);
      }
    }
    return map;
  }

  /** A map part: width and height in tiles, start x and y in half pixels, then the tiles. */
  static byte[] part(byte[][] map, int startX, int startY) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Four 16-bit values, low byte first; start tile 3 gives 56. Then one byte for each tile, row
    // by row.
    for (int v : new int[] {map[0].length, map.length, centre(startX), centre(startY)}) {
      out.write(v & 0xff);
      out.write(v >> 8 & 0xff);
    }
    for (byte[] row : map) out.write(row, 0, row.length);
    return out.toByteArray();
  }

  /** The centre of a tile, in the half pixels that sprite positions use. */
  static int centre(int tile) {
    return tile * 16 + 8;
  }

  static class Code {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    Code op(int b) {
      out.write(b);
      return this;
    }

    Code int32(int v) {
      // Low byte first. * binds before >> and >> before &, so this is (v >> 8k) & 0xff.
      for (int k = 0; k < 4; k++) out.write(v >> 8 * k & 0xff);
      return this;
    }

    Code push(int v) {
      // Low byte, then high; -1 gives FF FF.
      return op(OP_PUSH_SHORT).op(v & 0xff).op(v >> 8 & 0xff);
    }

    Code pushVar(int var) {
      return op(OP_PUSH_VAR).op(var);
    }

    Code command(int n) {
      return op(OP_COMMAND).op(n);
    }

    /** Pushes field of the sprite in variable var. */
    Code get(int var, int field) {
      return pushVar(var).push(field).command(2);
    }

    Code ret() {
      return op(OP_RET);
    }

    /** Creates object id on map part at tile (x, y); field 44 is set to arg unless it is -1. */
    Code create(int id, int part, int x, int y, int arg) {
      // Command 0 leaves the new sprite on the stack. ADD_SP -1 drops it, or command 1 takes it to
      // set field 44.
      push(id).push(part).push(centre(x)).push(centre(y)).command(0);
      if (arg == -1) return op(OP_ADD_SP).op(-1);
      return push(44).push(arg).command(1);
    }

    Code append(Code other) {
      byte[] b = other.bytes();
      out.write(b, 0, b.length);
      return this;
    }

    int size() {
      return out.size();
    }

    byte[] bytes() {
      return out.toByteArray();
    }
  }

  static byte[] shorts(short[] values) {
    byte[] b = new byte[values.length * 2];
    for (int k = 0; k < values.length; k++) {
      // The cast keeps the low 8 bits, and >> 8 gives the high byte, sign included.
      b[2 * k] = (byte) values[k];
      b[2 * k + 1] = (byte) (values[k] >> 8);
    }
    return b;
  }

  /** Lines ending in CR LF, the last one too. */
  static byte[] lines(String[] lines) {
    StringBuilder sb = new StringBuilder();
    for (String line : lines) sb.append(line).append("\r\n");
    // Characters outside US-ASCII become '?'.
    return sb.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  static byte[] image(int w, int h, Color c, String format) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(c);
    g.fillRect(0, 0, w, h);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  static byte[] png(BufferedImage img) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** Ten 6x7 cells, digit d drawn as d + 1 dots so the cells can be told apart. */
  static byte[] digits() throws Exception {
    BufferedImage img = new BufferedImage(60, 7, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    for (int d = 0; d < 10; d++) {
      // Dots sit 2 pixels apart, three to a row; d = 9 fills rows 0, 2 and 4 and puts one dot on
      // row 6.
      for (int k = 0; k <= d; k++) g.fillRect(d * 6 + k % 3 * 2, k / 3 * 2, 1, 1);
    }
    return png(img);
  }

  /** A section: little-endian ints giving where each record starts and the last one ends. */
  static void section(String name, byte[]... records) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The table has records.length + 1 ints, so the first record starts right after it; 3 records
    // give 16.
    int offset = (records.length + 1) * 4;
    for (int k = 0; k <= records.length; k++) {
      for (int b = 0; b < 4; b++) out.write(offset >> 8 * b & 0xff);
      // The last int is where the last record ends, which is the file's size.
      if (k < records.length) offset += records[k].length;
    }
    for (byte[] r : records) out.write(r, 0, r.length);
    write(name + ".bin", out.toByteArray());
  }

  static void write(String name, byte[] data) throws Exception {
    // FileOutputStream makes no folders, so src/main/resources must exist.
    try (FileOutputStream out = new FileOutputStream(new File(OUT + name))) {
      out.write(data);
    }
  }
}
