/*
 * Runs a small stack-based bytecode interpreter and a tile-and-sprite game engine on a full-screen
 * canvas. Scripts run through runScript and executeOp over one of two code banks. runSpriteScript
 * points currentSprite, current and vars[255] at a sprite before running one of that sprite's
 * script fields, and updateSprites calls it in one pass over the valid sprites, advancing timers,
 * AI, contact checks and animation before rebuilding drawOrder, sorted by y, for paintSprites.
 * Most sprite methods act on the currentSprite/current pair rather than on a parameter, so callers
 * set that pair first and restore it afterwards. Sprite records come from .bin resource sections
 * through openSection and readChunk, script code and text can arrive over HTTP through requestUrl,
 * and reset must run before any script because it allocates the stack, variables and flags.
 */
package emulator;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is abstract: subclasses supply run, which is what the fetch thread started by
 * requestUrl executes. onEvent, onCommand, getTileFlags and getTileDamage have empty or
 * zero-returning bodies here and are public and non-final, so a subclass can override them.
 */
public abstract class ScriptCanvas extends FullCanvas implements Runnable {
    /**
     * Opcode numbers dispatched by executeOp. 18, 26 and every value above 39 have no case there,
     * and because the switch has no default, such a byte is consumed and does nothing.
     */
    static final int OP_ADD = 0;
    static final int OP_SUB = 1;
    static final int OP_AND = 2;
    static final int OP_OR = 3;
    static final int OP_XOR = 4;
    static final int OP_NOT = 5;
    static final int OP_EQ = 6;
    static final int OP_GE = 7;
    static final int OP_GT = 8;
    static final int OP_LE = 9;
    static final int OP_LT = 10;
    static final int OP_JMP = 11;
    static final int OP_JMP_EXT = 12;
    static final int OP_JSR = 13;
    static final int OP_JSR_EXT = 14;
    static final int OP_RET = 15;
    static final int OP_JNZ = 16;
    static final int OP_JZ = 17;
    static final int OP_PUSH_SHORT = 19;
    static final int OP_PUSH_BOOL_VAR = 20;
    static final int OP_PUSH_VAR = 21;
    static final int OP_POP_BOOL_VAR = 22;
    static final int OP_POP_VAR = 23;
    static final int OP_COMMAND = 24;
    static final int OP_EVENT = 25;
    static final int OP_BOOL_AND = 27;
    static final int OP_BOOL_OR = 28;
    static final int OP_BOOL_XOR = 29;
    static final int OP_BOOL_NOT = 30;
    static final int OP_JNZ_EXT = 31;
    static final int OP_JZ_EXT = 32;
    static final int OP_RET_N = 39;
    static final int OP_MUL = 33;
    static final int OP_DIV = 34;
    static final int OP_PUSH_BYTE = 35;
    static final int OP_PUSH_LOCAL = 36;
    static final int OP_POP_LOCAL = 37;
    static final int OP_ADD_SP = 38;
    public String[] imagePaths = new String[]{
        null, 
        "/vel.jpg", 
        null, 
        null, 
        "/inv.png", 
        "/inv2.png"
    };
    public String[] labels = new String[0];
    public String[] hints = new String[0];
    public volatile Thread animThread = null;
    public final BoidsMIDlet midlet;
    public final Display display;
    public static Random random = new Random();
    public int tileSize;
    public int comboStep;
    /**
     * -1 means no direction. updateSpriteAi's player state turns 0 to 7 into a one-unit step: 0
     * left, 1 right, 2 up, 3 down, then 4 to 7 for the diagonals up-left, up-right, down-left and
     * down-right.
     */
    public volatile int keyDirection = -1;
    /**
     * Set outside this class and consumed by the player state (1000) of updateSpriteAi, which
     * performs one attack or interaction and then clears it. requestUse is handled the same way
     * for the usable item.
     */
    public boolean pendingAction;
    public boolean requestUse;
    public static final boolean enabled = true;
    public static final boolean disabled = false;
    /**
     * Absolute start address of the chunk held in each of the two code banks. storeData and
     * loadChunk set it together with the matching loaded entry, and jump targets add bases[bank].
     */
    public int[] bases = new int[] {0, 0};
    public boolean[] loaded = new boolean[] {false, false};
    /**
     * Index into code[bank] of the next byte to read. Once it is negative or at or past the array
     * end, runScript's loop stops.
     */
    public int pc;
    public byte[][] code;
    /**
     * Selects which code array readByte reads and which base executeOp adds to jump targets and
     * saved return addresses.
     */
    public byte bank;
    /**
     * Stays at Integer.MAX_VALUE until a chunk shorter than 1024 bytes arrives, then becomes that
     * chunk's base plus its length. loadChunk fetches nothing at or past this address.
     */
    public int codeLimit;
    public boolean offline;
    public String fileId;
    /**
     * Holds 512 shorts, with sp as the index of the top value and -1 meaning empty. pushShort
     * refuses to go past index 511.
     */
    public short[] stack;
    public int sp;
    /**
     * Stack index just above the current call frame's three saved shorts: frame-3 and frame-2 hold
     * the high and low halves of the return address, frame-1 holds the caller's frame, and locals
     * start at frame itself.
     */
    public int frame;
    /**
     * The 256 script variables. Slot 255 holds the index of the sprite whose script is running,
     * and both updateSprites and runSpriteScript write it.
     */
    public short[] vars;
    /**
     * Boolean script variables packed eight to a byte, which gives 2048 flags in 256 bytes.
     */
    public byte[] flags;
    public volatile Thread fetchThread = null;
    /**
     * requestUrl and waitForFetches enter this monitor with an empty block, purely to wait until
     * whichever thread holds it lets go.
     */
    public Object lock = new Object();
    /**
     * Together with urlIds, forms a queue of pending background requests: the URL and its id sit
     * at the same index, and requestUrl appends to both arrays.
     */
    public String[] urls = new String[0];
    public String lastResponse;
    public long[] urlIds = new long[0];
    /**
     * Length of fetchText's buffer after the latest appended character, so it tracks progress
     * while a response is still being read.
     */
    int responseLength;
    /**
     * Count of non-null slots in sprites. createSprite increments it and removeSprite decrements
     * it.
     */
    public byte spriteCount = 0;
    /**
     * Each non-null entry is a sprite's field array. The code reads field 1 as type, 2 as map
     * part, 3 and 4 as centre x and y in half-pixels (paintSprites shifts them right once), 9 and
     * 10 as size, 11 as 8-way direction, 12 as facing, 13, 14, 15 and 16 as animation, frame,
     * frame timer and image, 17 and 18 as health and maximum, 19 as animation set, 20 as AI state
     * and 42 as the removal mark.
     */
    public short[][] sprites = new short[10][];
    public byte activeCount = 0;
    /**
     * Indexes of the drawable sprites, ordered by y. updateSprites rebuilds it and spawnSprite
     * appends to it, while paintSprites and checkCollision walk it.
     */
    public short[] drawOrder = new short[0];
    /**
     * Parallel to groupMembers: each slot holds a sprite type, with 0 marking a free slot, and
     * groupMembers at the same index lists the indexes of that type's sprites as bytes.
     */
    public short[] groupKeys = new short[5];
    public byte[][] groupMembers = new byte[5][];
    /**
     * Indexed as animations[animation][set][facing]. Each innermost array alternates an image
     * number and a duration byte, and the duration is shifted left by 3 when used.
     */
    public byte[][][][] animations;
    public int scrollX;
    public int scrollY;
    public short tickCounter;
    public short currentSprite;
    /**
     * Field array of currentSprite. moveTo, checkCollision, triggerSprite and updateSpriteAi read
     * and write this pair, so callers switch both fields together and restore both afterwards.
     */
    public short[] current;
    public short playerSprite;
    /**
     * Read with sprite field numbers for the player, such as 2 for part, 3 and 4 for position, 9
     * and 10 for size, and 19 for animation set. It also holds counters: 44 and 53 feed the attack
     * formula, 46 is the score, 49 the level, 51 and 52 the usable item count and id, 54 rises on
     * each kill, and 55 to 60 are inventory slots.
     */
    public short[] globals;
    public byte[] hits;
    /**
     * Player position (globals 3 and 4) copied at the start of each updateSprites pass.
     */
    short[] tickStartPos = new short[] {0, 0};
    /**
     * When spawnSprite is asked for the player sprite, it copies these coordinates into globals 3
     * and 4 instead of creating anything.
     */
    int[] savedPos = new int[] {0, 0};
    short screenWidth;
    short viewTilesW;
    short visibleWidth;
    short visibleHeight;
    short viewHeight;
    short rowCount;
    short pixelWidth;
    short pixelHeight;
    short halfViewW;
    short viewTilesH;
    /**
     * Weighted random tables read by findTableValue. Updates use table 1 for drops from type-3
     * sprites removed by the player, and spawners use table 0.
     */
    public byte[][] probTables;
    /**
     * (dx, dy) pairs for directions 0 to 7, starting with 0 pointing up (0, -1) and turning
     * clockwise, so direction d uses entries 2d and 2d+1.
     */
    public short[] dirOffsets = new short[] {
        0, -1, 
        1, -1, 
        1, 0, 
        1, 1, 
        0, 1, 
        -1, 1, 
        -1, 0, 
        -1, -1
    };
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    Image[] images;
    public static int ANCHOR = Graphics.TOP | Graphics.LEFT;
    /**
     * Tiles per map row. updateSprites builds a tile index as column + rowStride * row.
     */
    short rowStride;
    short halfViewH;
    short visibleCols;
    short visibleRows;
    public short[][] tables;
    /**
     * Score needed to pass each level: addScore compares against entry level+1. The score is a
     * short, so it can never exceed the final 32767.
     */
    public static final short[] levelThresholds = new short[] {
        0, 500, 
        1000, 2000, 
        3500, 5000, 
        7500, 10000, 
        13000, 16000, 
        32767 
    };
    /**
     * Health and maximum health for each level, indexed by globals[49] in advanceLevel.
     */
    public static final short[] levelHealth = new short[] {
        20, 25, 
        30, 35, 
        45, 55, 
        65, 75, 
        80, 99
    };
    public short shownHealth = 0;
    public boolean finished;
    /**
     * Up to five queued notification values, each paired with a countdown in slotTimers at the
     * same index. registerSlot fills the first free entry (-1) and unregisterSlot shifts the later
     * entries down.
     */
    int[] slotImages = new int[5];
    int[] slotTimers = new int[5];
    int slotCount = 0;
    public boolean errorShown = false;
    public boolean wrapped;
    public int[] powersOf10 = new int[] {
        1, 
        10, 
        100, 
        1000, 
        10000, 
        100000, 
        1000000, 
        10000000
    };
    int savedClipX;
    int savedClipY;
    int savedClipW;
    int savedClipH;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    /**
     * Offsets of the open section's entries from the start of the file. Entry i runs from
     * sectionIndex[i] up to sectionIndex[i + 1], so the last offset only marks an end.
     */
    public int[] sectionIndex;
    public InputStream sectionStream;
    /**
     * Number of bytes of the open section already consumed. -1 means no section is open.
     */
    public int streamPos = -1;
    public int currentSection;
    /**
     * Resource base names, indexed by section number: openSection loads "/" + name + ".bin", so
     * section 3 is the OBJECT file that createSprite reads.
     */
    public String[] sectionNames = new String[] {
        "ANIMATIONS", 
        "ICON", 
        "LEVEL", 
        "OBJECT", 
        "PROBABILITY", 
        "SPRITE", 
        "TEXT", 
        "TILES", 
        "TRIGGERS"
    };

    /**
     * Returns the number of entries, which is the offset count minus one. If the section was not
     * already open, it opens it just long enough to read the index and closes it again, so an open
     * stream on another section is closed as a side effect.
     */
    public int entryCount(int section) {
        boolean reopened = false;
        if (sectionStream == null || streamPos == -1 || section != currentSection) {
            closeSection();
            openSection(section);
            reopened = true;
        }
        int count = sectionIndex.length - 1;
        if (reopened) {
            closeSection();
        }
        return count;
    }

    public ScriptCanvas(BoidsMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * Throws only when the stack is empty (sp is -1). It does not check against the frame, so a
     * script can pop its caller's saved frame values.
     */
    public short popShort() throws Exception {
        if (sp < 0) {
            throw new Exception("Stack underflow");
        } else {
            return stack[sp--];
        }
    }

    /**
     * The value is narrowed to short, so 40000 is stored as -25536.
     */
    public void pushShort(int value) throws Exception {
        if (sp >= 511) {
            throw new Exception("Stack overflow");
        } else {
            stack[++sp] = (short) value;
        }
    }

    /**
     * Any nonzero value counts as true, so both -1 from comparisons and a plain 1 give true.
     */
    public boolean popBool() throws Exception {
        if (sp < 0) {
            throw new Exception("Stack underflow");
        } else {
            return (stack[sp--] & 0xFFFF) != 0;
        }
    }

    /**
     * True is stored as 0xFFFF, which reads back as the short -1, the same value the comparison
     * opcodes produce.
     */
    public void pushBool(boolean value) throws Exception {
        pushShort(value ? 0xFFFF : 0);
    }

    /**
     * Saves the absolute return address bases[bank] + pc as two shorts, high half first, then the
     * caller's frame. Precedence makes the first push (bases[bank] + pc) >> 16. The new frame then
     * begins just above the three saved values.
     */
    public void pushCallFrame() throws Exception {
        pushShort(bases[bank] + pc >> 16);
        pushShort(bases[bank] + pc & 0xFFFF);
        pushShort(frame);
        frame = sp + 1;
    }

    /**
     * Pushes 0xFFFF for both halves of the return address, so a RET from this frame rebuilds
     * 0xFFFFFFFF, which is -1, and the negative pc stops runScript.
     */
    public void pushNullFrame() throws Exception {
        pushShort(0xFFFF);
        pushShort(0xFFFF);
        pushShort(frame);
        frame = sp + 1;
    }

    // Executes one bytecode instruction at the current program counter.
    public void executeOp() throws Exception {
        // The opcode byte is signed, so values of 128 and above arrive negative and match no case.
        // Every operand is read immediately after the opcode, which leaves pc at the next
        // instruction before any jump is computed.
        int op = readByte();
        switch (op) {
            case OP_ADD: {
                short v = popShort();
                // The compound assignment narrows back to short, so results wrap at 16 bits: 32767
                // + 1 becomes -32768.
                stack[sp] += v;
                break;
            }
            case OP_SUB: {
                short v = popShort();
                stack[sp] -= v;
                break;
            }
            case OP_AND: {
                short v = popShort();
                stack[sp] &= v;
                break;
            }
            case OP_OR: {
                short v = popShort();
                stack[sp] |= v;
                break;
            }
            case OP_XOR: {
                short v = popShort();
                stack[sp] ^= v;
                break;
            }
            case OP_NOT: {
                // The NOT is bitwise. It turns a true comparison result (-1) into 0, but it turns
                // 1 into -2, which still counts as true.
                stack[sp] = (short) ~stack[sp];
                break;
            }
            case OP_EQ: {
                short v = popShort();
                // Each comparison pops the right operand and replaces the left one with -1 for
                // true or 0 for false, comparing them as signed shorts.
                stack[sp] = (short) (stack[sp] == v ? 0xFFFF : 0);
                break;
            }
            case OP_GE: {
                short v = popShort();
                stack[sp] = (short) (stack[sp] >= v ? 0xFFFF : 0);
                break;
            }
            case OP_GT: {
                short v = popShort();
                stack[sp] = (short) (stack[sp] > v ? 0xFFFF : 0);
                break;
            }
            case OP_LE: {
                short v = popShort();
                stack[sp] = (short) (stack[sp] <= v ? 0xFFFF : 0);
                break;
            }
            case OP_LT: {
                short v = popShort();
                stack[sp] = (short) (stack[sp] < v ? 0xFFFF : 0);
                break;
            }
            case OP_JMP: {
                byte offset = readByte();
                // Targets are relative to the end of the instruction: with pc at 10 after reading
                // a one-byte offset of -4 and a base of 0, execution continues at 6.
                jump(offset + bases[bank] + pc);
                break;
            }
            case OP_JMP_EXT: {
                int offset = readInt();
                jump(offset + bases[bank] + pc);
                break;
            }
            case OP_JSR:
            case OP_JSR_EXT: {
                // The call operand is read before the frame is pushed, so the saved return address
                // is the instruction after the call.
                int address = op == OP_JSR ? readByte() : readInt();
                pushCallFrame();
                jump(address + bases[bank] + pc);
                break;
            }
            case OP_RET_N:
            case OP_RET: {
                // True when anything sits above the saved caller frame (frame-1). Exactly one
                // value is popped as the return value, so at most one value may remain there when
                // RET executes.
                boolean hasReturn = frame - 1 < sp;
                short ret = 0;
                if (hasReturn) {
                    ret = popShort();
                }
                byte numArgs = 0;
                if (op == OP_RET_N) {
                    numArgs = readByte();
                }
                frame = popShort();
                // The low half is popped first, because it was pushed last, and then the high
                // half: low 0x0010 with high 0x0001 gives 0x10010.
                jump((popShort() & 0xFFFF) + ((popShort() & 0xFFFF) << 16));
                // Drops the caller's pushed arguments, which lie below the saved return address,
                // after the frame is gone. The return value is then pushed back in their place.
                sp -= numArgs;
                if (hasReturn) {
                    pushShort(ret);
                }
                break;
            }
            case OP_JNZ: {
                byte offset = readByte();
                // Conditional jumps pop the value and test it as a whole short, so -1 and 1 both
                // count as nonzero.
                if (popShort() != 0) {
                    jump(bases[bank] + pc + offset);
                }
                break;
            }
            case OP_JZ: {
                byte offset = readByte();
                if (popShort() == 0) {
                    jump(bases[bank] + pc + offset);
                }
                break;
            }
            case OP_PUSH_SHORT: {
                pushShort(readShort());
                break;
            }
            case OP_PUSH_BOOL_VAR: {
                // The boolean variable index is a signed 16-bit operand. Negative values, and
                // values of 2048 or more, fail inside getBoolVar and throw.
                pushBool(getBoolVar(readShort()));
                break;
            }
            case OP_PUSH_VAR: {
                // The unsigned byte index 0 to 255 always falls inside vars.
                pushShort(getVar(readByte() & 0xFF));
                break;
            }
            case OP_POP_BOOL_VAR: {
                setBoolVar(readShort(), popBool());
                break;
            }
            case OP_POP_VAR: {
                setVar(readByte() & 0xFF, popShort());
                break;
            }
            case OP_COMMAND: {
                onCommand(readByte());
                break;
            }
            case OP_EVENT: {
                // Operands take four bytes (1 + 1 + 2), so offset is the address just past them.
                // After onEvent returns, execution skips arg bytes beyond the instruction, and a
                // negative arg jumps backwards.
                int offset = bases[bank] + pc + 4;
                int index1 = readByte();
                int index2 = readByte();
                int arg = readShort();
                onEvent(index1, index2, arg);
                jump(offset + arg);
                break;
            }
            case OP_BOOL_AND: {
                boolean b = popBool();
                pushBool(popBool() && b);
                break;
            }
            case OP_BOOL_OR: {
                boolean b = popBool();
                pushBool(popBool() || b);
                break;
            }
            case OP_BOOL_XOR: {
                boolean b1 = popBool();
                boolean b2 = popBool();
                // True exactly when one of the two values is true.
                pushBool(b2 && !b1 || !b2 && b1);
                break;
            }
            case OP_BOOL_NOT: {
                pushBool(!popBool());
                break;
            }
            case OP_JNZ_EXT: {
                int offset = readInt();
                if (popShort() != 0) {
                    jump(bases[bank] + pc + offset);
                }
                break;
            }
            case OP_JZ_EXT: {
                int offset = readInt();
                if (popShort() == 0) {
                    jump(bases[bank] + pc + offset);
                }
                break;
            }
            case OP_MUL: {
                short v = popShort();
                // The product wraps to 16 bits: 300 * 300 = 90000, which is stored as 24464.
                stack[sp] *= v;
                break;
            }
            case OP_DIV: {
                short v = popShort();
                // Integer division truncates toward zero, so -7 / 2 gives -3. A zero divisor
                // throws ArithmeticException out of executeOp and runScript.
                stack[sp] /= v;
                break;
            }
            case OP_PUSH_BYTE: {
                pushShort(readByte());
                break;
            }
            case OP_PUSH_LOCAL: {
                // The operand is a signed byte relative to frame: 0 and up are locals, while -4 is
                // the last argument the caller pushed before the call, -5 the one before it, and
                // so on.
                pushShort(stack[frame + readByte()]);
                break;
            }
            case OP_POP_LOCAL: {
                stack[frame + readByte()] = popShort();
                break;
            }
            case OP_ADD_SP: {
                // Reserves local slots with a positive operand or drops values with a negative
                // one, with no bounds check on sp.
                sp += readByte();
                break;
            }
        }
    }

    public void onEvent(int index1, int index2, int arg) {}

    public void onCommand(int com) throws Exception {}

    /**
     * Reads from the current bank only and advances pc. Running past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte readByte() {
        return code[bank][pc++];
    }

    public short readShort() {
        // Operands are little-endian: the bytes 0x34 then 0x12 give 0x1234. The cast keeps the
        // sign, so 0xFF 0xFF gives -1.
        return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
    }

    public int readInt() {
        // Four little-endian bytes assembled into a full signed int, lowest byte first.
        return (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24);
    }

    public void jump(int target) {
        pc = target;
    }

    public void reset(boolean offline) {
        // Both banks become empty arrays and their bases and loaded flags are cleared. Stack,
        // variables and flags are reallocated, which discards all script state; bank itself is
        // left as it was.
        code = new byte[2][0];
        codeLimit = Integer.MAX_VALUE;
        pc = 0;
        stack = new short[512];
        sp = -1;
        vars = new short[256];
        flags = new byte[256];
        this.offline = offline;
        bases[1] = 0;
        bases[0] = 0;
        loaded[1] = false;
        loaded[0] = false;
    }

    public void runScript(int index) throws Exception {
        // The null frame makes the script's final RET set pc to -1. Because the stack is not
        // cleared, a value returned from the top level stays on it afterwards.
        pushNullFrame();
        jump(index);
        // The loop also stops as soon as pc runs outside the current bank, for example after a
        // jump to the array length.
        while (pc < code[bank].length && pc >= 0) {
            executeOp();
        }
    }

    public void runSubroutine(byte[] data, int index) throws Exception {
        byte[] oldData = null;
        try {
            // In offline mode the call returns without running or changing anything.
            if (offline) {
                return;
            }
            // setCode calls reset, which clears the stack, the variables and the flags both before
            // and after the script runs. Only the code array of the current bank is restored, also
            // when the script fails; the failure is passed on.
            oldData = code[bank];
            setCode(data);
            runScript(index);
            setCode(oldData);
        } catch (Exception ex) {
            setCode(oldData);
            throw ex;
        }
    }

    /**
     * Bit (index & 7) of byte index >> 3: for index 10 that is byte 1, mask 4. An out-of-range
     * index is reported as an Exception carrying the index.
     */
    public boolean getBoolVar(int index) throws Exception {
        try {
            int byteOffset = index >> 3;
            int bit = 1 << (index & 7);
            return (flags[byteOffset] & bit) == bit;
        } catch (Exception ex) {
            throw new Exception("getBoolVariable: Invalid bool variable index: " + index);
        }
    }

    public void setBoolVar(int index, boolean value) throws Exception {
        try {
            int byteOffset = index >> 3;
            int bit = 1 << (index & 7);
            if (value) {
                flags[byteOffset] |= bit;
            } else {
                flags[byteOffset] &= ~bit;
            }
        } catch (Exception ex) {
            throw new Exception("setBoolVariable: Invalid bool variable index: " + index + ", value " + value);
        }
    }

    /**
     * Any index outside 0 to 255 is rethrown as an Exception carrying the index.
     */
    public short getVar(int index) throws Exception {
        try {
            return vars[index];
        } catch (Exception ex) {
            throw new Exception("getVariable: Invalid variable index: " + index);
        }
    }

    /**
     * The value is narrowed to short before it is stored.
     */
    public void setVar(int index, int value) throws Exception {
        try {
            vars[index] = (short) value;
        } catch (Exception ex) {
            throw new Exception("setVariable: Invalid variable index: " + index + ", value " + value);
        }
    }

    public boolean isFetching() {
        // Reports whether a background fetch thread is currently set. Something outside this
        // class's shown methods must clear fetchThread.
        return fetchThread != null;
    }

    // Reads the response as text; a leading number terminated by '^' sets the maximum length.
    public String fetchText(String url) {
        // Defaults to a 1024-character cap. Each byte read becomes one char, with no character
        // decoding.
        int length = 1024;
        boolean gotLength = false;
        String result = "";
        HttpConnection con = null;
        InputStream stream = null;
        try {
            con = (HttpConnection) Connector.open(url);
            stream = con.openInputStream();
            StringBuffer sb = new StringBuffer();
            int count;
            while (sb.length() < length && (count = stream.read()) != -1) {
                // Only the first '^' that follows some text is special: the text before it is
                // parsed as the cap and then discarded. With "12^hello world!!!" the result is
                // "hello world!". A '^' with nothing before it is dropped and still waits for a
                // length, text that fails to parse leaves the cap at 1024, and later carets are
                // kept as text.
                if (count == '^' && !gotLength) {
                    if (sb.length() > 0) {
                        try {
                            length = Integer.parseInt(sb.toString());
                            gotLength = true;
                        } catch (Exception ex) {
                            gotLength = true;
                        }
                        sb.setLength(0);
                    }
                } else {
                    sb.append((char) count);
                    // Updated after every append, so another thread reading it can follow progress
                    // while the response is still arriving.
                    responseLength = sb.length();
                }
            }
            result = sb.toString();
            stream.close();
            con.close();
            return result;
        } catch (Exception ex) {
            result = "";
            try { stream.close(); } catch (Exception e) { }
            try { con.close(); } catch (Exception e) { }
        }
        return result;
    }

    public synchronized String requestUrl(String url, long id, boolean waitForResponse) {
        // URLs that don't start with "http" are treated as relative and appended to a fixed script
        // address on the game server.
        if (!url.startsWith("http")) {
            url = "http://www.game-host.example/midp6/rotknb.php" + url;
        }
        // The synchronous path waits for the lock to be free, fetches on the calling thread, and
        // stores the text in lastResponse as well as returning it.
        if (waitForResponse) {
            // waits until the lock is free before fetching
            synchronized (lock) {}
            return lastResponse = fetchText(url);
        }
        // The asynchronous path grows both parallel arrays by one and puts the URL and its id at
        // the same new index. It returns null, since the response only arrives later.
        int length = urls.length;
        String[] newUrls = new String[length + 1];
        System.arraycopy(urls, 0, newUrls, 0, length);
        newUrls[length] = url;
        urls = newUrls;
        long[] newIds = new long[length + 1];
        System.arraycopy(urlIds, 0, newIds, 0, length);
        newIds[length] = id;
        urlIds = newIds;
        // Only one fetch thread is started at a time. It runs this object's run at minimum
        // priority and is reused while fetchThread stays non-null.
        if (fetchThread == null) {
            fetchThread = new Thread(this);
            fetchThread.setPriority(Thread.MIN_PRIORITY);
            fetchThread.start();
        }
        return null;
    }

    public void waitForFetches() {
        // Spins until fetchThread becomes null. The field is volatile, so a write from the fetch
        // thread is seen here, and each pass briefly enters lock.
        while (fetchThread != null) {
            synchronized (lock) {}
        }
    }

    public void storeData(long id, String data) {
        // The top byte of id selects the action. A value of 0 installs a code chunk: bits 48 to 55
        // pick the bank and the low 32 bits its base, so 0x0001000000000400 loads bank 1 at
        // address 1024. Any other top byte just stores the text in lastResponse.
        switch ((byte) (id >> 56)) {
            case 0: {
                int index = (int) ((id >> 48) & 0xFF);
                bases[index] = (int) (id & 0xFFFFFFFF);
                code[index] = data.getBytes();
                // A chunk shorter than the 1024-byte request size is taken as the end of the code,
                // so codeLimit becomes its base plus its length. getBytes uses the platform's
                // default encoding.
                if (code[index].length < 1024) {
                    codeLimit = bases[index] + code[index].length;
                }
                loaded[index] = true;
                break;
            }
            default: {
                lastResponse = data;
            }
        }
    }

    private void loadChunk(int index, int id, boolean fetch) {
        // Fetches only when the address is below codeLimit, the bank holds a different or unloaded
        // chunk, and fetch is set. The request waits for its response, and pc is reset to 0, the
        // start of the fresh chunk.
        if (id < codeLimit && (bases[index] != id || !loaded[index]) && fetch) {
            code[index] = requestUrl("get?f=" + fileId + "&b=" + id + "&l=" + 1024, -1, true).getBytes();
            if (code[index].length < 1024) {
                codeLimit = id + code[index].length;
            }
            bases[index] = id;
            loaded[index] = true;
            pc = 0;
        }
    }

    public void setCode(byte[] data) {
        // reset empties both banks first, so only the current bank holds the new code and all
        // stack, variable and flag state is lost.
        reset(false);
        code[bank] = data;
    }

    public short findTableValue(int tableOffset) {
        // Rolls a number in [0, table[1]), treating byte 1 as the total weight. From byte 2
        // onwards the table holds pairs of an id byte followed by a cumulative threshold byte.
        byte[] table = probTables[tableOffset];
        int total = randomBelow(table[1]);
        int i;
        // Stops at the first threshold, read unsigned, that is not below the roll. With table {x,
        // 100, 5, 30, 7, 100}, a roll of 20 stops at index 3 and a roll of 50 stops at index 5.
        for (i = 3; i < table.length && (table[i] & 0xFF) < total; i += 2) {}
        // Returns the id before the chosen threshold plus 256, giving 261 or 263 in the example
        // above, which createSprite loads as OBJECT entry 5 or 7. Running past the end, or an id
        // byte of -1, gives -1, meaning nothing.
        return (short) (i < table.length && table[i - 1] != -1 ? (table[i - 1] & 0xFF) + 256 : -1);
    }

    public void updateSprites(int delta) {
        try {
            // Any exception ends the pass silently. If that happens before the draw list is
            // rebuilt, drawOrder keeps its previous contents.
            tickStartPos[0] = globals[3];
            tickStartPos[1] = globals[4];
            short[] drawOrderTmp = new short[spriteCount];
            byte activeCountTmp = 0;
            for (currentSprite = 0; currentSprite < sprites.length; currentSprite++) {
                current = sprites[currentSprite];
                if (isInvalid(currentSprite)) {  }
                else {
                    // Lets scripts run during this sprite's update read its index from variable
                    // 255.
                    vars[255] = currentSprite;
                    // Field 42 other than -1 marks the sprite for removal and holds who removed
                    // it, such as the player, another sprite or -2. Its script 41 runs, an object
                    // may be left behind at its position, and it is taken out of the inventory
                    // before removeSprite.
                    if (current[42] != -1) {
                        if (current[41] != -1) {
                            runSpriteScript(currentSprite, 41, false);
                        }
                        short objectType;
                        if (current[1] != 4) {
                            objectType = current[43];
                            // When a type-3 sprite removed by the player has no fixed drop (field
                            // 43 is -1), the drop is rolled from probability table 1.
                            if (objectType == -1 && current[1] == 3 && current[42] == playerSprite) {
                                objectType = findTableValue(1);
                            }
                            if (objectType != -1) {
                                createSprite(objectType, current[2], current[3], current[4]);
                            }
                        }
                        // If the removed sprite sits in an inventory slot, the slot is compacted
                        // and a notification is queued. Type-4 sprites queue one in any case.
                        removeFromInventory(currentSprite, true);
                        if (current[1] == 4) {
                            registerSlot(currentSprite);
                        }
                    }
                    if (current[42] != -1) {
                        removeSprite(currentSprite);
                    }
                    else {
                        // Inventory items have part -1 (set by addToInventory), which keeps them
                        // out of the draw list.
                        if (current[2] != -1) {
                            // Sprites spawned during the loop into later slots are counted too.
                            if (activeCountTmp == drawOrderTmp.length) drawOrderTmp = (short[]) resizeArray(drawOrderTmp, activeCountTmp + 1);
                            drawOrderTmp[activeCountTmp++] = currentSprite;
                        }
                        // Field 26 is a countdown with period field 25. When it runs out, the tick
                        // script (field 24) and the AI (field 20, -1 meaning none) run once per
                        // period elapsed.
                        if (current[24] != -1 || current[20] != -1) {
                            if (current[26] >= 0) {
                                current[26] -= delta;
                            }
                            // Catches up at most three periods per pass. With a period of 100, a
                            // countdown at 20 and delta 270, the countdown becomes -250 and rises
                            // to -150, -50 and 50 over three runs; with delta 400 it still ends at
                            // -80 and carries the rest over.
                            for (byte i = 3; current[26] < 0 && i-- > 0;) {
                                if (current[24] != -1) {
                                    runSpriteScript(currentSprite, 24, false);
                                }
                                if (current[20] != -1) {
                                    updateSpriteAi(currentSprite, delta);
                                    // Arriving exactly at the target point held in fields 5 and 6
                                    // runs script 38, the same field moveTo runs when a move is
                                    // blocked.
                                    if (current[38] != -1 && current[3] == current[5] && current[4] == current[6]) {
                                        runSpriteScript(currentSprite, 38, false);
                                    }
                                }
                                current[26] += current[25];
                                // Standing on tile kind 1 drains field 17 by the damage
                                // value of the tile under the sprite's feet. The check skips
                                // sprites that are already dying (state 1001).
                                if ((current[1] == 1 || current[1] == 3) && (getTileFlags(current[3], current[4]) & ~128) == 1 && current[17] > 0 && current[20] != 1001) {
                                    // The probe point starts from the sprite's centre in pixels,
                                    // lowered by field 10 shifted right once. Facing 2 or 6 moves
                                    // it sideways by field 9 shifted right twice, and facing 4
                                    // instead puts it 2 pixels above the centre.
                                    int xoff = 0;
                                    int yoff = current[10] >> 1;
                                    switch (current[12]) {
                                        case 2: {
                                            xoff = (-current[9]) >> 2;
                                            break;
                                        }
                                        case 6: {
                                            xoff = current[9] >> 2;
                                            break;
                                        }
                                        case 4: {
                                            yoff = -2;
                                            break;
                                        }
                                    }
                                    int tilePos = toTile((current[3] >> 1) + xoff) + rowStride * toTile((current[4] >> 1) + yoff);
                                    int value = getTileDamage(tilePos);
                                    current[17] -= value;
                                    if (current[17] <= 0) {
                                        // Damage at least equal to the maximum health (field 18)
                                        // starts the sinking death (state 1001) at once. Field 6
                                        // becomes the y at which sinking ends and field 7 the clip
                                        // height that shrinks meanwhile.
                                        if (value >= current[18]) {
                                            current[20] = 1001;
                                            current[25] = globals[25];
                                            current[6] = (short) (current[4] + current[10]);
                                            current[7] = current[10];
                                            current[5] = playerSprite;
                                        }
                                        else {
                                            // Smaller lethal damage plays the hurt animation
                                            // instead, with 1001 queued in field 47 so the sprite
                                            // starts sinking when that animation ends.
                                            setSpriteField(currentSprite, 19, 2);
                                            current[47] = 1001;
                                        }
                                        if (currentSprite != playerSprite) {
                                            addScore(current[46]);
                                            globals[54]++;
                                            registerSlot((short) -3);
                                        }
                                    }
                                }
                            }
                        }
                        // Sinking sprites skip timers, contact checks and animation; their sinking
                        // is driven only by state 1001 in updateSpriteAi.
                        if (current[20] != 1001) {
                            // Field 36 is a one-shot timed script: field 37 counts down, and
                            // clear=true sets field 36 to -1 once it runs.
                            if (current[36] != -1) {
                                current[37] -= delta;
                                if (current[37] < 0) {
                                    runSpriteScript(currentSprite, 36, true);
                                }
                            }
                            // Contact check, used by script 27, or by sprites with a trigger
                            // behaviour (field 48) whose field 33 is 1. The box is the sprite
                            // grown by 2 units each way, and only group field 28 is searched.
                            if (current[27] != -1 || current[33] == 1 && current[48] != -1) {
                                short sT = current[2];
                                int sW = current[9] + 2;
                                int sH = current[10] + 2;
                                int sX = current[3] - (sW >> 1);
                                int sY = current[4] - (sH >> 1);
                                hits = findSpritesAt(sT, sX, sY, sX + sW, sY + sH, current[28], false);
                                if (hits.length > 0) {
                                    current[30] -= delta;
                                    if (current[30] < 0) {
                                        if (current[48] != -1) {
                                            triggerSprite(currentSprite, delta);
                                        }
                                        runSpriteScript(currentSprite, 27, false);
                                        current[30] += current[29];
                                    }
                                }
                                else {
                                    // Resetting the contact countdown to 0 makes the next contact
                                    // fire on its first pass, since 0 - delta is negative for any
                                    // positive delta.
                                    current[30] = 0;
                                }
                            }
                            // Area check, used by script 31 or by trigger sprites whose field 33
                            // is not 1. Field 33 gives the area size in tiles, and field 32 names
                            // the group searched.
                            if (current[31] != -1 || current[33] != 1 && current[48] != -1) {
                                int sX = current[3] - (current[9] >> 1);
                                int sY = current[4] - (current[10] >> 1);
                                int borderSize = current[33] << 1;
                                int sW;
                                int sH;
                                // A negative field 33 gives a square centred on the sprite: with
                                // -1, borderSize is 2, so the side is toPixel(2) = 16 and the box
                                // runs 8 either side of the centre.
                                if (borderSize < 0) {
                                    borderSize = -borderSize;
                                    sW = toPixel(borderSize);
                                    int oS = sW >> 1;
                                    sX -= oS - (current[9] >> 1);
                                    sY -= oS - (current[10] >> 1);
                                    sH = sW;
                                }
                                else {
                                    // A positive field 33 gives a square of side toPixel(2 * field
                                    // 33) + 2, shifted by oX and oY according to direction field
                                    // 11. Directions with no case here, such as 3, leave the box's
                                    // top-left at the sprite's top-left.
                                    int oS = toPixel(borderSize >> 1);
                                    int oX = 0;
                                    int oY = 0;
                                    sW = toPixel(borderSize) + 2;
                                    sH = sW;
                                    borderSize = sW - tileSize;
                                    switch (current[11]) {
                                        case 0: {
                                            oX = oS;
                                            oY = borderSize;
                                            break;
                                        }
                                        case 1: {
                                            oX = 0;
                                            oY = borderSize;
                                            break;
                                        }
                                        case 2: {
                                            oX = 0;
                                            oY = oS;
                                            break;
                                        }
                                        case 4: {
                                            oX = oS;
                                            oY = 0;
                                            break;
                                        }
                                        case 5: {
                                            oX = borderSize;
                                            oY = 0;
                                            break;
                                        }
                                        case 6: {
                                            oX = borderSize;
                                            oY = oS;
                                            break;
                                        }
                                        case 7: {
                                            oX = borderSize;
                                            oY = borderSize;
                                            break;
                                        }
                                    }
                                    sX -= oX;
                                    sY -= oY;
                                }
                                short sT = current[32];
                                hits = findSpritesAt(current[2], sX - 1, sY - 1, sX + sW, sY + sH, sT, false);
                                if (hits.length > 0) {
                                    current[35] -= delta;
                                    if (current[35] < 0) {
                                        if (current[48] != -1) {
                                            triggerSprite(currentSprite, delta);
                                        }
                                        runSpriteScript(currentSprite, 31, false);
                                        current[35] += current[34];
                                    }
                                }
                                else {
                                    current[35] = 0;
                                }
                            }
                            if (current[13] != -1) {
                                // 10000 is added by setSpriteField as a marker. The first pass
                                // after an animation change removes it without spending delta, so
                                // the new frame keeps its full duration.
                                if (current[15] >= 10000) {
                                    current[15] -= 10000;
                                }
                                else {
                                    current[15] -= delta;
                                    if (current[15] < 0) {
                                        try {
                                            short d = current[12];
                                            // Facing 2 for types 1, 3 and 8 uses the facing-6
                                            // sequence; paintSprites flips facing-2 sprites
                                            // horizontally.
                                            if (d == 2 && (current[1] == 3 || current[1] == 1 || current[1] == 8)) {
                                                d = 6;
                                            }
                                            byte[] seq = animations[current[13]][current[19]][d];
                                            for (boolean loop = true; loop;) {
                                                // The frame index counts pairs, so a 6-byte sequence
                                                // has 3 frames and advancing from frame 2 wraps to
                                                // 0. A wrap runs the end script (field 39) and
                                                // applies any state or animation queued in field 47.
                                                if (++current[14] << 1 >= seq.length) {
                                                    current[14] = 0;
                                                    if (current[39] != -1) {
                                                        runSpriteScript(currentSprite, 39, false);
                                                    }
                                                    if (current[47] != -1) {
                                                        if (current[47] >= 1000) {
                                                            current[20] = current[47];
                                                            if (current[20] == 1001) {
                                                                current[25] = globals[25];
                                                                current[6] = (short) (current[4] + current[10]);
                                                                current[7] = current[10];
                                                                current[5] = playerSprite;
                                                                break;
                                                            }
                                                        }
                                                        else {
                                                            setSpriteField(currentSprite, 19, current[47]);
                                                        }
                                                        current[47] = -1;
                                                    }
                                                }
                                                int k = current[14] << 1;
                                                // Each frame lasts its duration byte times 8, so a
                                                // byte of 5 lasts 40. Adding rather than assigning
                                                // carries any overshoot into the next frame.
                                                current[15] += (seq[k + 1] & 0xFF) << 3;
                                                // A frame whose image is not loaded is skipped
                                                // straight away, and the next frame's duration is
                                                // added as well.
                                                loop = !prepareFrame(currentSprite);
                                            }
                                        }
                                        catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A changed count needs a new exact-length array; otherwise the existing array is
            // overwritten in place.
            if (activeCount != activeCountTmp) {
                activeCount = activeCountTmp;
                drawOrder = (short[]) resizeArray(drawOrderTmp, activeCountTmp);
            } else {
                System.arraycopy(drawOrderTmp, 0, drawOrder, 0, activeCount);
            }
            // bubble sort by y position so lower sprites are drawn later
            boolean sorted;
            // sorted is set when a swap happens, so passes repeat until one makes no swap, and
            // equal y values keep their order.
            do {
                sorted = false;
                for (int i = 1; i < drawOrder.length; i++) {
                    if (sprites[drawOrder[i - 1]][4] > sprites[drawOrder[i]][4]) {
                        short temp = drawOrder[i - 1];
                        drawOrder[i - 1] = drawOrder[i];
                        drawOrder[i] = temp;
                        sorted = true;
                    }
                }
            } while (sorted);
        }
        catch (Exception ex) { }
    }

    /**
     * Looks up the image for the current frame, mapping facing 2 to 6 for types 1, 3 and 8. When
     * the image is loaded it stores its number and twice its pixel size, so a 16×24 image gives
     * fields 9 and 10 of 32 and 48. It returns false when there is no animation or no such image.
     */
    public boolean prepareFrame(int index) {
        short[] sprite = sprites[index];
        if (sprite[13] == -1) {
            return false;
        }
        short direction = sprite[12];
        if (direction == 2 && (sprite[1] == 3 || sprite[1] == 1 || sprite[1] == 8)) {
            direction = 6;
        }
        short imageNum = (short) (animations[sprite[13]][sprite[19]][direction][sprite[14] << 1] & 0xFF);
        if (images[imageNum] != null) {
            sprite[16] = imageNum;
            sprite[9] = (short) (images[sprite[16]].getWidth() << 1);
            sprite[10] = (short) (images[sprite[16]].getHeight() << 1);
            return true;
        }
        return false;
    }

    /**
     * Does nothing if the field already holds value. Otherwise it restarts the frame index,
     * defaults facing -1 to 0 and arms the frame timer with 10000 plus the first duration. A
     * missing animation entry throws inside and leaves the timer at 0.
     */
    public void setSpriteField(int index, int offset, int value) {
        if (sprites[index][offset] != value) {
            short[] sprite = sprites[index];
            sprite[14] = 0;
            sprite[offset] = (short) value;
            if (sprite[12] == -1) {
                sprite[12] = 0;
            }
            if (sprite[13] != -1) {
                try {
                    sprite[15] = (short) (10000 + ((animations[sprite[13]][sprite[19]][sprite[12]][1] & 0xFF) << 3));
                    prepareFrame(index);
                }
                catch (Exception ex) {
                    sprite[15] = 0;
                }
            }
        }
    }

    /**
     * Ranges are inclusive, so 0..10 and 10..20 count as overlapping.
     */
    public boolean overlaps1D(int start1, int end1, int start2, int end2) {
        return end1 >= start2 && start1 <= end2;
    }

    /**
     * The widths and heights are added to the origins, so both boxes include their far edges.
     */
    public boolean overlaps2D(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return overlaps1D(x1, x1 + width1, x2, x2 + width2) && overlaps1D(y1, y1 + height1, y2, y2 + height2);
    }

    /**
     * Returns the tile flags when the tile has the blocking bit (128), 130 when the box leaves the
     * visible area, 132 when it overlaps a blocking sprite, and 0 when the position is free. Each
     * nonzero result counts as blocked for callers testing against 0.
     */
    public int checkCollision(int x, int y) {
        int flags = getTileFlags(x, y);
        if ((flags & 128) != 0) {
            return flags;
        }
        int width = current[9] + 2;
        int height = current[10] + 2;
        // Precedence makes these (x - width) >> 1 and (y - height) >> 1.
        int xTop = x - width >> 1;
        int yTop = y - height >> 1;
        if (xTop - scrollOffsetX < 0 || xTop + (width >> 1) - scrollOffsetX > visibleWidth || yTop - scrollOffsetY < 0 || yTop + (height >> 1) - scrollOffsetY > visibleHeight) {
            return 130;
        }
        for (int i = 0; i < drawOrder.length; i++) {
            int index = drawOrder[i];
            short[] sprite = sprites[index];
            // Only solid sprites (field 23 is 0) block, except that two type-4 sprites always
            // block each other. Sprite boxes are in half-pixels, like the other sprites' fields.
            if (index != currentSprite && sprite != null && (sprite[23] == 0 || sprite[1] == 4 && current[1] == 4) && overlaps2D(x - (width >> 1), y - (height >> 1), width, height, sprite[3] - (sprite[9] >> 1), sprite[4] - (sprite[10] >> 1), sprite[9], sprite[10])) {
                return 132;
            }
        }
        return 0;
    }

    /**
     * Creates id next to the current sprite and registers it for drawing. Requesting the player
     * sprite instead restores the player's saved position. It returns the new index, or -1 when an
     * object id of 256 or more finds no free spot.
     */
    public short spawnSprite(int id) {
        if (id == playerSprite) {
            globals[3] = (short) savedPos[0];
            globals[4] = (short) savedPos[1];
            return playerSprite;
        }
        short[] parent = current;
        short index = createSprite(id, parent[2], parent[3], parent[4]);
        sprites[index][21] = currentSprite;
        // New sprites of types 3 and 8 take the parent's facing, provided their animation set has
        // an entry for it; setting field 11 to -1 first forces setDirection to apply it.
        boolean ai = sprites[index][1] == 3 || sprites[index][1] == 8;
        try {
            if (ai && animations[sprites[index][13]][sprites[index][19]].length > parent[12]) {
                sprites[index][11] = -1;
                setDirection(index, parent[12]);
            }
        }
        catch (Exception ex) { }
        prepareFrame(index);
        short xPos = parent[3];
        short yPos = parent[4];
        short xNewPos = xPos;
        short yNewPos = yPos;
        short direction = parent[12];
        // Distance from the parent's centre to the child's centre when they touch: precedence
        // makes this (parent size + child size) >> 1.
        int ow = parent[9] + sprites[index][9] >> 1;
        int oh = parent[10] + sprites[index][10] >> 1;
        // Parents in state 3, or with field 0 equal to 261, place the child on the tile grid at
        // tileSize - 2 spacing.
        if (parent[20] == 3 || parent[0] == 261) {
            oh = ow = tileSize - 2;
            xNewPos = xPos = (short) alignTile(xPos);
            yNewPos = yPos = (short) alignTile(yPos);
        }
        // Only a solid parent (field 23 is 0) pushes the child out in its facing direction, with 0
        // up, 2 right, 4 down and 6 left. A non-solid parent spawns the child on top of itself.
        if (current[23] == 0) {
            switch (direction) {
                case 0: {
                    yNewPos -= oh + 3;
                    break;
                }
                case 2: {
                    xNewPos += ow + 2;
                    break;
                }
                case 4: {
                    yNewPos += oh + 2;
                    break;
                }
                case 6: {
                    xNewPos -= ow + 2;
                    break;
                }
            }
        }
        boolean valid = false;
        short old = currentSprite;
        currentSprite = index;
        current = sprites[index];
        // checkCollision tests against current and currentSprite, so the child is made current
        // during the search and the parent is restored afterwards.
        if (checkCollision(xNewPos, yNewPos) == 0) {
            valid = true;
        }
        else if (current[1] != 8) {
            // Except for type 8, a blocked child tries all 8 directions from the parent's facing
            // onwards at one and then two spacings out. With facing 2 and j = 0, dirOffsets gives
            // (1, 0), which is straight right.
            for (int i = 1; i <= 2 && !valid; i++) {
                for (int j = 0; j < 8; j++) {
                    short offset = (short) ((direction + j) % 8);
                    xNewPos = (short) (xPos + dirOffsets[offset << 1] * ((ow + 1) * i));
                    yNewPos = (short) (yPos + dirOffsets[(offset << 1) + 1] * ((oh + 1) * i));
                    if (checkCollision(xNewPos, yNewPos) == 0) {
                        valid = true;
                        break;
                    }
                }
            }
        }
        currentSprite = old;
        current = parent;
        // Object ids of 256 or more are removed when no spot is free. Fixed-slot ids below 256 are
        // placed at the last tried position anyway.
        if (!valid && id >= 256) {
            removeSprite(index);
            return -1;
        }
        else {
            sprites[index][3] = xNewPos;
            sprites[index][4] = yNewPos;
            activeCount++;
            drawOrder = (short[]) resizeArray(drawOrder, drawOrder.length + 1);
            drawOrder[drawOrder.length - 1] = index;
            return index;
        }
    }

    /**
     * Field 11 holds the 8-way direction and field 12 the 4-way facing (0, 2, 4, 6). A diagonal
     * keeps the facing if it is adjacent, so direction 3 keeps facing 4, otherwise it picks 2 for
     * 1 and 3 or 6 for 5 and 7. Repeating the stored value changes nothing.
     */
    public void setDirection(short index, int value) {
        short[] sprite = sprites[index];
        if (sprite[11] == value) {
            return;
        }
        sprite[11] = (short) value;
        if (isOdd(sprite[11])) {
            if (sprite[12] != (value + 1) % 8 && sprite[12] != (value + 7) % 8) {
                setSpriteField(index, 12, value == 7 || value == 5 ? 6 : 2);
            }
        }
        else {
            setSpriteField(index, 12, value);
        }
    }

    /**
     * Collects the indexes of sprites whose box touches the given box on map part part. which
     * names one sprite-type group, or is -1 for all groups except the current sprite.
     */
    public byte[] findSpritesAt(int part, int x0, int y0, int x1, int y1, int which, boolean all) {
        byte[] result = new byte[20];
        int count = 0;
        int length = groupKeys.length;
        for (int i = 0; i < length; i++) {
            if (which == -1 || groupKeys[i] == which) {
                if (groupMembers[i] != null) {
                    byte[] members = groupMembers[i];
                    for (byte rawIndex : members) {
                        // Members are stored as bytes, so the mask turns them back into indexes 0
                        // to 255.
                        short index = (short) (rawIndex & 0xFF);
                        short[] sprite = sprites[index];
                        // Skips invalid, sinking and to-be-removed sprites, and sprites with
                        // negative health other than the player. Type-3 sprites with field 45 at
                        // 100 or more are skipped as well.
                        if (!isInvalid(index) && sprite[20] != 1001 && sprite[42] == -1 && (sprite[17] >= 0 || index == playerSprite) && (sprite[45] < 100 || sprite[1] != 3) && (which != -1 || index != currentSprite)) {
                            short otherPart = sprite[2];
                            short ow = sprite[9];
                            short oh = sprite[10];
                            int ox = sprite[3] - (ow >> 1);
                            int oy = sprite[4] - (oh >> 1);
                            // field 2 is the map part, which must match exactly. The box test is
                            // inclusive on all sides.
                            if (part == otherPart && x0 <= ox + ow && x1 >= ox && y0 <= oy + oh && y1 >= oy) {
                                if (count >= result.length) {
                                    result = (byte[]) resizeArray(result, count + 20);
                                }
                                result[count++] = (byte) index;
                                // Without all, the first hit is returned alone, in a one-element
                                // array.
                                if (!all) {
                                    return (byte[]) resizeArray(result, count);
                                }
                            }
                        }
                    }
                }
            }
        }
        return (byte[]) resizeArray(result, count);
    }

    /**
     * Field 3 shifted right once is the centre in pixels, and field 9 shifted right twice is half
     * the pixel width. So with x 100, width 32 and scrollOffsetX 10, the image is drawn at 50 - 10
     * - 8 = 32.
     */
    public void paintSprites(Graphics g) {
        for (int i = 0; i < drawOrder.length; i++) {
            short index = drawOrder[i];
            short[] sprite = sprites[index];
            if (sprite != null && sprite[13] != -1) {
                try {
                    if (sprite[20] == 1001){
                        // Sinking sprites are clipped to field 7 half-pixels of height from their
                        // top. Each sinking step lowers the sprite by one half-pixel while field 7
                        // shrinks by one, which keeps the clip's bottom edge fixed as the sprite
                        // sinks into it.
                        setClipRect(g, 
                            (sprite[3] >> 1) - scrollOffsetX - (sprite[9] >> 2), 
                            (sprite[4] >> 1) - scrollOffsetY - (sprite[10] >> 2), 
                            sprite[9] >> 1, 
                            sprite[7] >> 1 
                        );
                        // Facing 2 is drawn mirrored through DirectGraphics.FLIP_HORIZONTAL,
                        // reusing the facing-6 images that prepareFrame selects.
                        if (sprite[12] == 2) {
                            DirectUtils.getDirectGraphics(g).drawImage(images[sprite[16]], 
                                (sprite[3] >> 1) - scrollOffsetX - (sprite[9] >> 2), 
                                (sprite[4] >> 1) - scrollOffsetY - (sprite[10] >> 2), 
                                ANCHOR, 
                                DirectGraphics.FLIP_HORIZONTAL
                            );
                        }
                        else {
                            g.drawImage(images[sprite[16]], 
                                (sprite[3] >> 1) - scrollOffsetX - (sprite[9] >> 2), 
                                (sprite[4] >> 1) - scrollOffsetY - (sprite[10] >> 2), 
                                ANCHOR
                            );
                        }
                        // Resets the clip to a large fixed rectangle rather than restoring the
                        // previous clip.
                        g.setClip(0, 0, 1000, 1000);
                    }
                    else {
                        if (sprite[12] == 2) {
                            DirectUtils.getDirectGraphics(g).drawImage(images[sprite[16]], 
                                (sprite[3] >> 1) - scrollOffsetX - (sprite[9] >> 2), 
                                (sprite[4] >> 1) - scrollOffsetY - (sprite[10] >> 2), 
                                ANCHOR, 
                                DirectGraphics.FLIP_HORIZONTAL
                            );
                        }
                        else {
                            g.drawImage(images[sprite[16]], 
                                (sprite[3] >> 1) - scrollOffsetX - (sprite[9] >> 2), 
                                (sprite[4] >> 1) - scrollOffsetY - (sprite[10] >> 2), 
                                ANCHOR
                            );
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs the script whose number is stored in the given field, with that sprite current and its
     * index in variable 255. It returns false when the field is -1, the address is out of range or
     * the script throws, and true after a normal finish.
     */
    public boolean runSpriteScript(int index, int field, boolean clear) {
        short old = currentSprite;
        short[] oldPtr = current;
        if (sprites[index][field] == -1) {
            return false;
        }
        currentSprite = vars[255] = (short) index;
        current = sprites[index];
        // Scripts start at five times their number, so script 3 starts at address 15.
        int value = sprites[index][field] * 5;
        if (clear) {
            sprites[index][field] = -1;
        }
        boolean result;
        // inRange includes the upper bound, so an address equal to the code length is accepted;
        // runScript then stops before executing anything.
        if (inRange(value, 0, code[bank].length)) {
            try {
                runScript(value);
                result = true;
            }
            catch (Exception ex) {
                result = false;
            }
        }
        else {
            result = false;
        }
        // Restores the previous current sprite, pointer and variable 255, so the calls can nest
        // inside updateSprites.
        vars[255] = old;
        currentSprite = old;
        current = oldPtr;
        return result;
    }

    /**
     * Type 0 marks a slot that is not in use, as does a null slot; type 0 is also the free-slot
     * key in groupKeys.
     */
    public boolean isInvalid(int index) {
        return sprites[index] == null || sprites[index][1] == 0;
    }

    public boolean inRange(int value, int lower, int upper) {
        return value >= lower && value <= upper;
    }

    /**
     * Dispatches on the AI state in field 20 for the current sprite. It moves the sprite, sets its
     * animation and facing, and performs its attacks. index is used only for some setSpriteField
     * calls, so current must already be the sprite at index.
     */
    public void updateSpriteAi(int index, int delta) {
        // A sprite playing its hurt animation (set 2) stands still unless it is sinking.
        if (current[19] == 2 && current[20] != 1001) {
            return;
        }
        switch (current[20]) {
            // Sinking: y drops one half-pixel per step and the sprite stops blocking. Once y
            // reaches field 6 it is marked for removal by the sprite in field 5, and y is moved
            // back up by its height.
            case 1001:
                if (++current[4] < current[6]) {
                    current[7]--;
                    current[23] = 1;
                }
                else {
                    current[42] = current[5];
                    current[4] -= current[10]; 
                }
                return;
            // State 1 chases the player's position, except for a single step after triggerSprite
            // set a fixed target (field 48 is 0 and field 7 is 1); that step uses the fixed target
            // and clears the flag.
            case 1:
                if (current[48] == 0 && current[7] == 1) {
                    current[7] = 0;
                }
                else {
                    current[5] = globals[3];
                    current[6] = globals[4];
                }
                // fall through
            case 5: {
                // A sprite in its attack animation (set 3) does not move.
                if ((current[19] == 3)) {
                    return;
                }
                if (current[7] == -1) {
                    current[7] = 0;
                }
                // Field 7 chooses the x axis (0) or the y axis (1). A one-in-ten roll flips that
                // choice, so the path zigzags.
                if (randomBelow(10) == 5) {
                    current[7] = (short) ((1 + current[7]) % 2);
                }
                short[] pos = new short[] {
                    current[3], 
                    current[4]
                };
                short[] origPos = new short[] {
                    pos[0], 
                    pos[1]
                };
                int dX = current[3] - current[5];
                int dY = current[4] - current[6];
                int dist;
                int axis;
                int otherAxis;
                int otherDist;
                // alternates between the x and y axis while moving towards the target
                if (current[7] == 0 && dX != 0) {
                    axis = 0;
                    dist = dX;
                    otherAxis = 1;
                    otherDist = dY;
                    current[7] = 0;
                }
                else {
                    axis = 1;
                    dist = dY;
                    otherAxis = 0;
                    otherDist = dX;
                    current[7] = 1;
                }
                // dX is own position minus target, so a positive value means the target lies left
                // or up and the speed in field 8 is subtracted.
                if (dist > 0) {
                    pos[axis] -= current[8];
                }
                else if (dist < 0) {
                    pos[axis] += current[8];
                }
                // If the preferred axis is blocked, the other axis is tried from the original
                // position instead.
                if (!moveTo(pos[0], pos[1])) {
                    pos[0] = current[3];
                    pos[1] = current[4];
                    if (otherDist > 0) {
                        pos[otherAxis] -= current[8];
                    }
                    else if (otherDist < 0) {
                        pos[otherAxis] += current[8];
                    }
                    moveTo(pos[0], pos[1]);
                }
                // No movement switches to the idle set (0). Otherwise the set becomes 1 and the
                // sprite turns to the direction of travel: moving right makes the old position lie
                // in direction 6, and (6 + 4) % 8 gives 2.
                if (current[3] == origPos[0] && current[4] == origPos[1]) {
                    setSpriteField(index, 19, 0);
                }
                else {
                    setSpriteField(index, 19, 1);
                    setDirection(currentSprite, (directionTo(currentSprite, origPos[0], origPos[1], false) + 4) % 8);
                }
                return;
            }
            // State 2 is a projectile. It moves field 8 units along direction field 11; diagonal
            // directions have no case and leave it in place.
            case 2: {
                short[] movePos = new short[] {
                    current[3], 
                    current[4]
                };
                switch (current[11]) {
                    case 2: {
                        movePos[0] += current[8];
                        break;
                    }
                    case 4: {
                        movePos[1] += current[8];
                        break;
                    }
                    case 0: {
                        movePos[1] -= current[8];
                        break;
                    }
                    case 6: {
                        movePos[0] -= current[8];
                        break;
                    }
                }
                // Tile kinds 0, 1 and 4 let it pass. Any other kind marks it for removal with -2.
                int tileKind = getTileFlags(movePos[0], movePos[1]) & ~128;
                switch (tileKind) {
                    case 0:
                    case 1:
                    case 4: {
                        // The hit box is half the sprite's size and centred on the new position:
                        // with width 16, it runs from x - 4 to x + 4.
                        int ox = movePos[0] - (current[9] >> 2); 
                        int oy = movePos[1] - (current[10] >> 2); 
                        int ow = ox + (current[9] >> 1);
                        int oh = oy + (current[10] >> 1);
                        // Shots from a type-3 parent (field 21) hit type-1 sprites, and all other
                        // shots hit type 3.
                        int targetType = 3;
                        if (sprites[current[21]][1] == targetType) {
                            targetType = 1;
                        }
                        byte[] found = findSpritesAt(current[2], ox, oy, ow, oh, -1, false);
                        if (found.length > 0) {
                            // Hits only the first sprite found, and only if it is not in its hurt
                            // animation, is not the shooter and has the target type. The shot's
                            // field 44 is its damage, and a field 0 of 259 keeps the shot alive
                            // after a hit.
                            if (sprites[found[0]][19] != 2 && found[0] != current[21] && sprites[found[0]][1] == targetType) {
                                applyDamage(found[0], current[44], true);
                                if (current[0] != 259) {
                                    current[42] = found[0];
                                }
                            }
                        }
                        else if (tileKind == 4) {
                            current[42] = -1;
                        }
                        current[3] = movePos[0];
                        current[4] = movePos[1];
                        return;
                    }
                    default:
                        current[42] = -2;
                        return;
                }
            }
            // State 3 is a spawner that acts only in animation set 0. Field 7 counts down to the
            // next spawn, field 5 flags a spawn as due, and field 8 counts the spawns left.
            case 3: {
                switch (current[19]) {
                    case 0: {
                        // The spawn happens once the set-1 animation has returned to set 0,
                        // through field 47 being 0. The spawner marks itself for removal after its
                        // last successful spawn.
                        if (current[5] == 1) {
                            current[5] = 0;
                            short v = current[43];
                            if (v == -1) {
                                v = findTableValue(0);
                            }
                            if (spawnSprite(v) != -1) {
                                if (--current[8] <= 0) {
                                    current[42] = -2;
                                }
                            }
                        }
                        // The delay is field 44 plus a roll below field 44, so 500 gives between
                        // 500 and 999.
                        if (current[7] < 0) {
                            current[7] = (short) (current[44] + randomBelow(current[44]));
                            setSpriteField(currentSprite, 19, 1);
                            current[47] = 0;
                            current[5] = 1;
                        }
                        else {
                            current[7] -= delta;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // State 0 takes its target like state 1 but moves as state 4 does, stepping first
            // along the axis with the larger distance.
            case 0:
                if (current[48] == 0 && current[7] == 1) {
                    current[7] = 0;
                }
                else {
                    current[5] = globals[3];
                    current[6] = globals[4];
                }
                // fall through
            case 4: {
                if (current[19] != 3) {
                    short[] pos = new short[] {
                        current[3], 
                        current[4]
                    };
                    short[] origPos = new short[] {
                        pos[0], 
                        pos[1]
                    };
                    int dX = current[3] - current[5];
                    int dY = current[4] - current[6];
                    int dist;
                    int axis;
                    int otherAxis;
                    int otherDist;
                    // moves along the axis with the larger distance first
                    if (Math.abs(dX) >= Math.abs(dY)) {
                        axis = 0;
                        dist = dX;
                        otherAxis = 1;
                        otherDist = dY;
                    }
                    else {
                        axis = 1;
                        dist = dY;
                        otherAxis = 0;
                        otherDist = dX;
                    }
                    if (dist > 0) {
                        pos[axis] -= current[8];
                    }
                    else if (dist < 0) {
                        pos[axis] += current[8];
                    }
                    if (!moveTo(pos[0], pos[1])) {
                        pos[0] = current[3];
                        pos[1] = current[4];
                        if (otherDist > 0) {
                            pos[otherAxis] -= current[8];
                        }
                        else if (otherDist < 0) {
                            pos[otherAxis] += current[8];
                        }
                        moveTo(pos[0], pos[1]);
                    }
                    if (current[3] == origPos[0] && current[4] == origPos[1]) {
                        setSpriteField(index, 19, 0);
                    }
                    else {
                        setSpriteField(index, 19, 1);
                        setDirection(currentSprite, (directionTo(currentSprite, origPos[0], origPos[1], false) + 4) % 8);
                    }
                }
                return;
            }
            // State 1000 is the player. It moves one unit per step in keyDirection while in sets
            // 0, 1 or 3, then handles a pending attack and item use.
            case 1000: {
                // Records before moving whether the attack animation was already playing; moving
                // can switch the set, and this flag drives the combo bonus below.
                boolean alt = current[19] == 3;
                switch (current[19]) {
                    case 0:
                    case 1:
                    case 3: {
                        short xPos = current[3];
                        short yPos = current[4];
                        short xNewPos = xPos;
                        short yNewPos = yPos;
                        switch (keyDirection) {
                            case 0:
                                xNewPos--;
                                break;
                            case 1:
                                xNewPos++;
                                break;
                            case 2:
                                yNewPos--;
                                break;
                            case 3:
                                yNewPos++;
                                break;
                            case 4:
                                xNewPos--;
                                yNewPos--;
                                break;
                            case 5:
                                xNewPos++;
                                yNewPos--;
                                break;
                            case 6:
                                xNewPos--;
                                yNewPos++;
                                break;
                            case 7:
                                xNewPos++;
                                yNewPos++;
                                break;
                        }
                        moveTo(xNewPos, yNewPos);
                        // The walk or idle set follows the requested step even when moveTo was
                        // blocked.
                        if (xNewPos != xPos || yNewPos != yPos) {
                            setSpriteField(index, 19, 1);
                        }
                        else if (current[19] == 1) {
                            setSpriteField(index, 19, 0);
                        }
                        break;
                    }
                }
                // An attack plays set 3 and returns to set 0 afterwards. It first searches type-3
                // sprites in a box on the facing side of the player's centre, full size across and
                // about half size deep.
                if (pendingAction) {
                    setSpriteField(currentSprite, 19, 3);
                    current[47] = 0;
                    int dX = globals[3];
                    int dY = globals[4];
                    int dW = globals[9];
                    int dH = globals[10];
                    int ow1 = dW >> 1;
                    int oh1 = dH >> 1;
                    int ow2 = ow1;
                    int oh2 = oh1;
                    switch (current[12]) {
                        case 0: {
                            dX = dX - ow1;
                            dY = dY - oh1 - 2;
                            ow2 = dW;
                            oh2 -= 2;
                            break;
                        }
                        case 2: {
                            dX = dX + 2;
                            dY -= oh1;
                            ow2 -= 2;
                            oh2 = dH;
                            break;
                        }
                        case 4: {
                            dX = dX - ow1;
                            dY += 2;
                            ow2 = dW;
                            oh2 -= 2;
                            break;
                        }
                        case 6: {
                            dX = dX - ow1 - 2;
                            dY -= oh1;
                            ow2 -= 2;
                            oh2 = dH;
                            break;
                        }
                    }
                    byte[] found = findSpritesAt(globals[2], dX, dY, dX + ow2, dY + oh2, 3, false);
                    // With nothing in front, it searches the whole player box grown by 2 each way,
                    // and turns the player toward the first hit.
                    if (found.length == 0) {
                        dX = globals[3] - ow1 - 2;
                        dY = globals[4] - oh1 - 2;
                        found = findSpritesAt(globals[2], dX, dY, dX + (dW + 4), dY + (dH + 4), 3, false);
                        if (found.length > 0) {
                            setDirection(currentSprite, directionTo(currentSprite, sprites[found[0]][3], sprites[found[0]][4], true));
                        }
                    }
                    if (found.length > 0) {
                        short strength = globals[53];
                        // Attacks made while the attack animation is still playing build a combo:
                        // step 1 adds a quarter, step 2 adds a half, and step 3 resets without a
                        // bonus. Otherwise a target in its hurt animation takes a quarter more.
                        if (alt) {
                            comboStep++;
                            switch (comboStep) {
                                case 1:
                                    strength += strength >> 2;
                                    break;
                                case 2:
                                    strength += strength >> 1;
                                    break;
                                default:
                                    comboStep = 0; 
                                    break;
                            }
                        }
                        else {
                            comboStep = 0;
                            if (sprites[found[0]][19] == 2) {
                                strength += strength >> 2;
                            }
                        }
                        // Precedence makes this (globals[44] + strength) >> 1. With globals[53]
                        // 20, globals[44] 10 and no bonus: (10 + 20) >> 1 = 15, then 15 + 7 + a
                        // roll below 15 gives 22 to 36.
                        strength = (short) (globals[44] + strength >> 1);
                        strength += (strength >> 1) + randomBelow(strength);
                        applyDamage(found[0], strength, false);
                    }
                    else {
                        // With no enemy to hit, a box of half the player's size near the facing
                        // side is searched for type-2 sprites, and the first one found runs its
                        // interaction script.
                        dX = globals[3];
                        dY = globals[4];
                        int quarterW = ow1 >> 1;
                        switch (current[12]) {
                            case 2: {
                                dY -= oh1;
                                break;
                            }
                            case 0: {
                                dX -= quarterW; dY -= oh1; break;
                            }
                            case 4: {
                                dX -= quarterW; dY += quarterW; break;
                            }
                            case 6: {
                                dX -= ow1; dY -= oh1; break;
                            }
                        }
                        found = findSpritesAt(globals[2], dX, dY, dX + ow1, dY + oh1, 2, false);
                        if (found.length > 0) {
                            setSpriteField(index, 19, 0);
                            tryInteract(found[0], true);
                        }
                    }
                    pendingAction = false;
                }
                // Uses the item id in globals[52] by spawning it next to the player. The count in
                // globals[51] drops only when the spawn succeeds.
                if (requestUse) {
                    if (globals[52] != -1 && globals[51] > 0 && spawnSprite(globals[52]) != -1) {
                        globals[51]--;
                    }
                    requestUse = false;
                }
            }
        }
    }

    /**
     * Trigger behaviour from field 48 for the current sprite. It does nothing while the sprite is
     * hurt, sinking or marked for removal, or while the player is in its hurt animation.
     */
    public void triggerSprite(int index, int delta) {
        if (current[19] == 2 || current[20] == 1001 || current[42] != -1) {
            return;
        }
        switch (current[48]) {
            // Behaviour 1 is melee: the sprite turns to the player, and one time in three checks a
            // box in front of it for type-1 sprites, damaging the player on a hit.
            case 1: {
                if (globals[19] == 2) {
                    return;
                }
                setDirection(currentSprite, directionTo(currentSprite, globals[3], globals[4], true));
                if (randomBelow(3) == 0) {
                    int oX = current[3];
                    int oY = current[4];
                    int oW = current[9];
                    int oH = current[10];
                    int ow = oW >> 1;
                    int oh = oH >> 1;
                    switch (current[12]) {
                        case 0:
                            oX = oX - ow;
                            oY = oY - oh - 2;
                            oH -= 2;
                            break;
                        case 2:
                            oX = oX + 2;
                            oY -= oh;
                            oW -= 2;
                            break;
                        case 4:
                            oX = oX - ow;
                            oY = oY + 2;
                            oH -= 2;
                            break;
                        case 6:
                            oX = oX - ow - 2;
                            oY -= oh;
                            oW -= 2;
                            break;
                    }
                    if (findSpritesAt(current[2], oX, oY, oX + oW, oY + oH, 1, false).length > 0) {
                        setSpriteField(currentSprite, 19, 3);
                        current[47] = 0;
                        // Damage is half of field 44 plus a roll below that half: with 10 it is 5
                        // to 9.
                        short strength = (short) (current[44] >> 1);
                        strength += randomBelow(strength);
                        applyDamage(playerSprite, strength, false);
                    }
                }
                break;
            }
            // Behaviour 0 is ranged: the sprite turns to the player, plays its attack animation
            // and, half of the time, spawns object 256 carrying its own damage in field 44.
            case 0: {
                if (globals[19] == 2) {
                    return;
                }
                setDirection(currentSprite, directionTo(currentSprite, globals[3], globals[4], true));
                setSpriteField(currentSprite, 19, 3);
                current[47] = 0;
                if (randomBelow(2) == 0) {
                    short spawned = spawnSprite(256);
                    if (spawned != -1) {
                        sprites[spawned][44] = current[44];
                    }
                }
                // The target is set to line up with the player along the shorter gap. From (10,
                // 50) with the player at (14, 10), dX 4 is not above dY 40, so the target is (14,
                // 50). Field 7 = 1 makes state 0 head there for one step.
                int dX = Math.abs(current[3] - globals[3]);
                int dY = Math.abs(current[4] - globals[4]);
                current[5] = current[3];
                current[6] = current[4];
                if (dX <= dY) {
                    current[5] = globals[3];
                }
                else {
                    current[6] = globals[4];
                }
                current[7] = 1;
                break;
            }
        }
    }

    /**
     * Returns 0 unless overridden, which callers read as a free tile of kind 0 because the
     * blocking bit 128 is clear.
     */
    public int getTileFlags(int x, int y) {
        return 0;
    }

    /**
     * Combines the sign of the x difference (±1) with three times the sign of the y difference,
     * giving -4 to 4. That maps onto directions 0 up through 7 up-left, clockwise. Zero, meaning
     * the same point, keeps field 11.
     */
    public short directionTo(short index, int xt, int yt, boolean moving) {
        short direction = 0;
        short[] sprite = sprites[index];
        short value = 0;
        if (xt < sprite[3]) {
            value--;
        }
        else if (xt > sprite[3]) {
            value++;
        }
        if (yt < sprite[4]) {
            value -= 3;
        }
        else if (yt > sprite[4]) {
            value += 3;
        }
        int distX = 0;
        int distY = 0;
        if (moving) {
            distX = xt - sprite[3];
            if (distX < 0) {
                distX = -distX;
            }
            distY = yt - sprite[4];
            if (distY < 0) {
                distY = -distY;
            }
        }
        switch (value) {
            case -1: {
                direction = 6;
                break;
            }
            case -2: {
                direction = 1;
                if (moving) {
                    // With moving set, a diagonal snaps to the dominant axis when that gap is more
                    // than twice the other: dx 10 and dy 3 gives direction 2, since 10 > 6.
                    if (distX > distY << 1) {
                        direction = 2;
                    }
                    else if (distY > distX << 1) {
                        direction = 0;
                    }
                }
                break;
            }
            case -3: {
                direction = 0;
                break;
            }
            case -4: {
                direction = 7;
                if (moving) {
                    if (distX > distY << 1) {
                        direction = 6;
                    }
                    else if (distY > distX << 1) {
                        direction = 0;
                    }
                }
                break;
            }
            case 1: {
                direction = 2;
                break;
            }
            case 2: {
                direction = 5;
                if (moving) {
                    if (distX > distY << 1) {
                        direction = 6;
                    }
                    else if (distY > distX << 1) {
                        direction = 4;
                    }
                }
                break;
            }
            case 3: {
                direction = 4;
                break;
            }
            case 4: {
                direction = 3;
                if (moving) {
                    if (distX > distY << 1) {
                        direction = 2;
                    }
                    else if (distY > distX << 1) {
                        direction = 4;
                    }
                }
                break;
            }
            default: {
                direction = sprite[11];
                break;
            }
        }
        return direction;
    }

    /**
     * Odd values are the diagonal directions.
     */
    public boolean isOdd(int direction) {
        return (direction & 1) == 1;
    }

    /**
     * Moves the current sprite to (xt, yt) if that tile does not block, or else slides along one
     * axis. It returns false when nothing moved, after running bump script 38.
     */
    public boolean moveTo(int xt, int yt) {
        boolean partialMove = false;
        int flags = 0;
        int range = 0;
        int kind = 0;
        if (xt == current[3] && yt == current[4]) {
            return true;
        }
        // Only the player turns to face its own movement here.
        if (currentSprite == playerSprite) {
            setDirection(currentSprite, directionTo(currentSprite, xt, yt, false));
        }
        // Diagonal moves may fall back to moving along just one axis.
        partialMove = isOdd(current[11]);
        flags = getTileFlags(xt, yt);
        if ((flags & 128) == 0) {
            current[3] = (short) xt;
            current[4] = (short) yt;
            return true;
        }
        // A player blocked while moving along a cardinal direction looks for a gap within one
        // tile. Tile kind 3 stops it outright.
        if ((!partialMove) && currentSprite == playerSprite) {
            kind = flags & ~128;
            if (kind == 3) {
                return false;
            }
            // the player slides around corners when a free tile is within one cell
            switch (current[11]) {
                case 0:
                case 4: {
                    range = tileSize;
                    short loc = (short) (xt - range);
                    short max = (short) (xt + range);
                    // The scan runs from the negative side, so the first free spot left of the
                    // target nudges the target one unit left; otherwise it is nudged one unit
                    // right. Moving up with the only gap 3 units to the right shifts the player
                    // one unit right per step.
                    for (; loc <= max; loc++) {
                        if ((getTileFlags(loc, yt) & 128) == 0) {
                            if (loc < xt) {
                                xt--;
                            }
                            else {
                                xt++;
                            }
                            partialMove = true;
                            break;
                        }
                    }
                    break;
                }
                case 2:
                case 6: {
                    range = tileSize;
                    short loc = (short) (yt - range);
                    short max = (short) (yt + range);
                    for (; loc <= max; loc++) {
                        if ((getTileFlags(xt, loc) & 128) == 0) {
                            if (loc < yt) {
                                yt--;
                            }
                            else {
                                yt++;
                            }
                            partialMove = true;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // The x-only move is tried first, then the y-only move, each from the current position.
        if (partialMove && (getTileFlags(xt, current[4]) & 128) == 0) {
            current[3] = (short) xt;
            return true;
        }
        if (partialMove && (getTileFlags(current[3], yt) & 128) == 0) {
            current[4] = (short) yt;
            return true;
        }
        // Runs only after every form of the move has been refused.
        if (current[38] != -1) {
            runSpriteScript(currentSprite, 38, false);
        }
        return false;
    }

    /**
     * Returns the slot of the placed or loaded sprite, or -1 for a negative id. Ids below 256 name
     * fixed slots that are reused when already filled. Other ids load OBJECT entry id - 256, so
     * 261 loads entry 5. The sprite is not added to drawOrder here.
     */
    public short createSprite(int id, int part, int x, int y) {
        if (id < 0) {
            return -1;
        }
        if (id < 256 && id < sprites.length && sprites[id] != null) {
            short[] sprite = sprites[id];
            sprite[2] = (short) part;
            sprite[3] = (short) x;
            sprite[4] = (short) y;
            return (short) id;
        }
        short emptySlot;
        // Grows the table by 10 slots when it is full: 10 sprites in 10 slots become a table of
        // 20.
        if (spriteCount + 1 > sprites.length) {
            sprites = (short[][]) resizeArray(sprites, spriteCount + 10);
        }
        for (emptySlot = 0; emptySlot < sprites.length; emptySlot++) {
            if (sprites[emptySlot] == null) {
                break;
            }
        }
        if (sprites[emptySlot] == null) {
            byte[] data = readChunk(3, id - 256, 0);
            int i = 0;
            int value = 0;
            short[] sprite = new short[data.length >> 1];
            for (int j = 0; j < sprite.length; j++) {
                // Fields are little-endian shorts, so the bytes 0x2C 0x01 give 300.
                sprite[j] = (short) ((data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8));
            }
            sprites[emptySlot] = sprite;
            sprite[2] = (short) part;
            sprite[3] = (short) x;
            sprite[4] = (short) y;
            value = sprite[11];
            // Setting field 11 to -1 first makes setDirection apply the stored direction even when
            // it equals the current value.
            sprite[11] = -1;
            setDirection(emptySlot, value);
            prepareFrame(emptySlot);
            addToGroup(emptySlot);
            spriteCount++;
            return emptySlot;
        }
        else {
            return -1;
        }
    }

    // Makes a player restored from a save a live sprite again: it rejoins its type's group, where
    // findSpritesAt looks for it.
    public void initPlayer(short index) {
        addToGroup(index);
    }

    /**
     * Appends the sprite's index to the group for its type. A new group goes in the first free
     * slot, and the key arrays grow by 5 when none is free.
     */
    public void addToGroup(short index) {
        int i = 0;
        int emptyIndex = -1;
        int groupIndex = -1;
        short type = sprites[index][1];
        for (i = 0; i < groupKeys.length; i++) {
            // The first free slot is remembered, but the loop goes on looking for an existing
            // group of this type.
            if (groupKeys[i] == 0 && emptyIndex == -1) {
                emptyIndex = i;
            }
            else if (groupKeys[i] == type) {
                groupIndex = i;
                break;
            }
        }
        if (groupIndex == -1) {
            if (emptyIndex == -1) {
                emptyIndex = groupKeys.length;
                groupKeys = (short[]) resizeArray(groupKeys, groupKeys.length + 5);
                groupMembers = (byte[][]) resizeArray(groupMembers, groupKeys.length);
            }
            groupKeys[emptyIndex] = type;
            groupIndex = emptyIndex;
        }
        byte[] members = groupMembers[groupIndex];
        if (members == null) {
            members = groupMembers[groupIndex] = new byte[1];
        }
        else {
            members = groupMembers[groupIndex] = (byte[]) resizeArray(members, members.length + 1);
        }
        // Stored as a byte, so only indexes up to 255 can be read back correctly.
        members[members.length - 1] = (byte) index;
    }

    /**
     * Deals damage to sprite index, with current taken as the attacker for knockback and kill
     * credit. kill forces the hurt animation whenever the sprite has death frames.
     */
    public void applyDamage(short index, int value, boolean kill) {
        short[] sprite = sprites[index];
        if (sprite[20] == 1001) {
            return;
        }
        // Only types 1 and 3 with a non-empty animation set 2 count as having death frames. A
        // missing animation entry counts as none.
        boolean hasDeathAnim = sprite[1] == 1 || sprite[1] == 3;
        try {
            hasDeathAnim &= (animations[sprite[13]][2].length > 0);
        }
        catch (Exception ex) {
            hasDeathAnim = false;
        }
        if (sprite[17] > 0) {
            // Field 45 is subtracted from the damage, which is clamped at 0.
            int dmg = value - sprite[45];
            if (dmg < 0) {
                dmg = 0;
            }
            boolean wasAboveHalf = false;
            if (index != playerSprite) {
                // The player never gets the half-health hurt animation.
                wasAboveHalf = sprite[17] > sprite[18] >> 1;
            }
            short health = (short) (sprite[17] - dmg);
            // The hurt animation plays on a kill, on lethal damage, or on first dropping to half
            // of field 18 or below, and only if death frames exist.
            boolean showHurt = kill | (health <= 0);
            showHurt |= wasAboveHalf & (health <= sprite[18] >> 1);
            showHurt &= hasDeathAnim;
            // Field 25 above 0 enables knockback by half the sprite's width away from the
            // attacker. The x axis is used when the x positions differ, otherwise y, and the move
            // happens only onto tile kinds 0 or 1.
            if (sprite[25] > 0) {
                short lx = sprites[index][3];
                short ly = sprites[index][4];
                short tx = current[3];
                short ty = current[4];
                short direction = directionTo(index, tx, ty, false);
                setDirection(index, direction);
                short halfWidth = (short) (sprites[index][9] >> 1);
                // knock the sprite back away from the attacker
                if (lx != tx) {
                    if (lx > tx) {
                        lx = (short) (lx + halfWidth);
                    }
                    else {
                        lx = (short) (lx - halfWidth);
                    }
                }
                else if (ly != ty) {
                    if (ly > ty) {
                        ly = (short) (ly + halfWidth);
                    }
                    else {
                        ly = (short) (ly - halfWidth);
                    }
                }
                short old = currentSprite;
                currentSprite = index;
                current = sprite;
                // getTileFlags can depend on the current sprite, so the victim is made current for
                // the test.
                int tile = getTileFlags(lx, ly);
                tile &= ~128;
                if (tile == 0 || tile == 1) {
                    sprite[3] = lx;
                    sprite[4] = ly;
                }
                currentSprite = old;
                // current is restored from the sprites table using the saved index.
                current = sprites[old];
            }
            if (showHurt) {
                // The hurt animation costs extra health: field 18 shifted right by 7, and at least
                // 1, so 300 gives 2 and 99 gives 1. Field 47 queues a return to idle, or the
                // sinking state if that extra would be lethal.
                short extra = (short) (sprite[18] >> 7);
                if (extra == 0) {
                    extra += 1;
                }
                dmg += extra;
                setSpriteField(index, 19, 2);
                if (health - extra > 0) {
                    sprite[47] = 0;
                }
                else {
                    sprite[47] = 1001;
                }
            }
            // Runs hit script 40. If it doesn't run, a sprite whose field 32 is 1 runs its area
            // script 31 instead.
            if (!runSpriteScript(index, 40, false)) {
                if (sprite[32] == 1) {
                    runSpriteScript(index, 31, false);
                }
            }
            sprite[17] -= dmg;
        }
        // Death needs health strictly below 0. A sprite in its hurt animation is left to its
        // queued field 47; otherwise it starts sinking, or, without death frames, it is marked for
        // removal by the attacker.
        if (sprite[17] < 0 && sprite[20] != 1001 && sprite[42] == -1) {
            if (hasDeathAnim) {
                if (sprite[19] != 2) {
                    sprite[20] = 1001;
                    sprite[25] = globals[25];
                    sprite[6] = (short) (sprite[4] + sprite[10]);
                    sprite[7] = sprite[10];
                    sprite[5] = currentSprite;
                }
            }
            else {
                sprite[42] = currentSprite;
            }
            // Killing anything but the player scores its field 46, counts the kill in globals[54]
            // and queues notification -3.
            if (index != playerSprite) {
                addScore(sprite[46]);
                globals[54]++;
                registerSlot((short) -3);
            }
        }
    }

    public void advanceLevel() {
        globals[49]++;
        // globals[49] is the level, which indexes levelHealth; health and
        // maximum health (globals 17 and 18) are both set from it.
        globals[18] = globals[17] = levelHealth[globals[49]];
        // Each level also adds 3 to globals[44], which feeds the player's attack damage. From
        // level 0, a new level sets health to 25.
        globals[44] += 3;
    }

    public void addScore(short value) {
        if (value > 0) {
            globals[46] += value;
            // Checks only the next threshold, so at level 0 a score of 501 passes 500 and reaches
            // level 1. A single call rises at most one level.
            if (globals[46] > levelThresholds[globals[49] + 1]) {
                advanceLevel();
            }
        }
    }

    /**
     * Stores the sprite in the first empty slot (-1) of globals 55 to 60. If all six are used,
     * notification -4 is queued instead.
     */
    public void addToInventory(short index) {
        boolean okay = false;
        for (short i = 55; i <= 60; i++) {
            if (globals[i] == -1) {
                globals[i] = index;
                okay = true;
                break;
            }
        }
        if (!okay) {
            registerSlot((short) -4);
        }
        else {
            // Part -1 matches no map part, so the item is neither drawn nor found while it is
            // carried.
            sprites[index][2] = -1;
            registerSlot(index);
        }
    }

    /**
     * Removes the sprite from the inventory, moving the last used slot into the gap: [5, 7, 9, -1,
     * ...] without 5 becomes [9, 7, -1, ...].
     */
    public void removeFromInventory(short index, boolean immediate) {
        short slot = -1;
        short last = -1;
        for (short i = 55; i <= 60; i++) {
            if (globals[i] == index) {
                slot = i;
            }
            if (globals[i] != -1) {
                last = i;
            }
        }
        if (slot != -1) {
            globals[slot] = globals[last];
            globals[last] = -1;
            // Without immediate, the item is dropped next to the player: the player is made
            // current, with globals as its field array, for spawnSprite.
            if (!immediate) {
                short old = currentSprite;
                short[] oldPtr = current;
                currentSprite = playerSprite;
                current = globals;
                spawnSprite(index);
                currentSprite = old;
                current = oldPtr;
            }
            else {
                // With immediate, the item is marked as removed by the player, and a notification
                // is queued.
                sprites[index][42] = playerSprite;
                registerSlot(index);
            }
        }
    }

    /**
     * Runs interaction script 40 and reports whether it ran. destroy only queues a notification;
     * it does not remove the sprite.
     */
    public boolean tryInteract(short index, boolean destroy) {
        if (runSpriteScript(index, 40, false)) {
            if (destroy) {
                registerSlot(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Index 0 is never removed; asking for it sets finished instead.
     */
    public void removeSprite(short index) {
        if (index == 0) {
            finished = true;
            return;
        }
        for (int i = 0; i < groupKeys.length; i++) {
            if (groupKeys[i] == sprites[index][1]) {
                byte[] members = groupMembers[i];
                int len = members.length;
                // A group with one member is dropped entirely.
                if (len == 1) {
                    groupMembers[i] = null;
                    groupKeys[i] = 0;
                    break;
                }
                for (int j = 0; j < len; j++) {
                    if ((members[j] & 0xFF) == index) {
                        // The removed index is overwritten by the last member and the array
                        // shrinks by one, so member order is not kept.
                        members[j] = members[len - 1];
                        groupMembers[i] = (byte[]) resizeArray(groupMembers[i], len - 1);
                        sprites[index] = null;
                        spriteCount--;
                        return;
                    }
                }
            }
        }
        sprites[index] = null;
        spriteCount--;
    }

    /**
     * Queues a notification. When all five entries are used, the oldest is dropped first.
     */
    public void registerSlot(short index) {
        if (slotCount == 5) {
            unregisterSlot(0);
        }
        short slotValue;
        if (index >= 0) {
            // A sprite is queued by its current image number (field 16). Negative indexes are
            // queued as codes, such as -3 on a kill and -4 for a full inventory.
            slotValue = sprites[index][16];
        }
        else {
            slotValue = index;
        }
        for (int i = 0; i < 5; i++) {
            // Scanning stops at the first entry that already holds the value, which avoids a
            // duplicate, or at the first free entry (-1).
            if (slotImages[i] == slotValue) {
                break;
            }
            if (slotImages[i] == -1 && (index < 0 || sprites[index] != null)) {
                slotImages[i] = slotValue;
                slotTimers[i] = 2048; 
                slotCount++;
                break;
            }
        }
    }

    /**
     * Removes one entry by shifting the later ones down: removing entry 0 from [a, b, c, -1, -1]
     * gives [b, c, -1, -1, -1]. With all five used, the last entry is cleared.
     */
    void unregisterSlot(int slotNum) {
        int i;
        for (i = slotNum + 1; i < 5 && slotImages[i] != -1; i++) {
            slotImages[i - 1] = slotImages[i];
            slotTimers[i - 1] = slotTimers[i];
        }
        slotImages[i - 1] = -1;
        slotCount--;
    }

    /**
     * Returns 0 unless overridden, so tiles deal no damage here.
     */
    public int getTileDamage(int pos) {
        return 0;
    }

    /**
     * Steps value by sign within [minimum, maximum] and wraps to the other end, recording in
     * wrapped whether it did: 4 + 1 with maximum 4 gives minimum. A sign of 0 returns value
     * unchanged.
     */
    public final int wrapPosition(int value, int minimum, int maximum, int sign) {
        int newValue = value + sign;
        if (sign > 0) {
            if (newValue > maximum) {
                wrapped = true;
                return minimum;
            }
            wrapped = false;
            return newValue;
        }
        if (newValue < minimum) {
            wrapped = true;
            return maximum;
        }
        wrapped = false;
        return newValue;
    }

    // Returns a random number in the range [0, value).
    public int randomBelow(int value) {
        // Scales the int as an unsigned 32-bit fraction: 0x80000000 times 10, shifted right 32,
        // gives 5. The result is 0 when value is 0.
        return (int) ((random.nextInt() & 0xFFFFFFFFL) * value >> 32);
    }

    /**
     * Waits on this object's monitor, so a notify on the canvas ends the pause early.
     * Interruptions are ignored.
     */
    public void sleep(long millis) {
        try {
            synchronized (this) {
                wait(millis);
            }
        }
        catch (Exception ex) { }
    }

    public void collectGarbage() {
        System.gc();
        System.gc();
    }

    /**
     * Records the rectangle so intersectClip can narrow it later.
     */
    public void setClipRect(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        g.setClip(x, y, w, h);
    }

    /**
     * x2 and y2 are added to x1 and y1, so they act as width and height. The recorded clip is not
     * updated.
     */
    public void intersectClip(Graphics g, int x1, int y1, int x2, int y2) {
        int xl = Math.max(clipX, x1);
        int yl = Math.max(clipY, y1);
        g.setClip(xl, yl, Math.min(clipX + clipW, x1 + x2) - xl, Math.min(clipY + clipH, y1 + y2) - yl);
    }

    /**
     * Pairs with restoreClip to return to the exact clip in force before drawing.
     */
    public void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
    }

    public void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Copies the array into a new one of the given length with the same element type.
    public Object resizeArray(Object array, int newLength) {
        // Reads the element type from the class name, such as "[S" for short[] or "[[B" for
        // byte[][]. Only int, short, byte, long and String elements are handled, and any object
        // element type is created as String.
        Object array2 = null;
        String cn = array.getClass().getName();
        int xNr = 1;
        int origLength = 0;
        while (cn.charAt(xNr) == '[') {
            ++xNr;
        }
        switch (cn.charAt(xNr)) {
            case 'I':
                if (xNr == 1) {
                    array2 = new int[newLength];
                    origLength = ((int[]) array).length;
                } else {
                    array2 = new int[newLength][];
                    origLength = ((int[][]) array).length;
                }
                break;
            case 'S':
                if (xNr == 1) {
                    array2 = new short[newLength];
                    origLength = ((short[]) array).length;
                } else {
                    array2 = new short[newLength][];
                    origLength = ((short[][]) array).length;
                }
                break;
            case 'B':
                if (xNr == 1) {
                    array2 = new byte[newLength];
                    origLength = ((byte[]) array).length;
                } else {
                    array2 = new byte[newLength][];
                    origLength = ((byte[][]) array).length;
                }
                break;
            case 'L':
                if (xNr == 1) {
                    array2 = new String[newLength];
                    origLength = ((String[]) array).length;
                } else {
                    array2 = new String[newLength][];
                    origLength = ((String[][]) array).length;
                }
                break;
            case 'J':
                if (xNr == 1) {
                    array2 = new long[newLength];
                    origLength = ((long[]) array).length;
                } else {
                    array2 = new long[newLength][];
                    origLength = ((long[][]) array).length;
                }
                break;
        }
        // Shrinking drops the tail; growing pads with zeros or nulls.
        System.arraycopy(array, 0, array2, 0, Math.min(origLength, newLength));
        return array2;
    }

    public abstract void run();

    /**
     * Replaces the current screen with a form showing the message and the exception, and sets
     * errorShown.
     */
    public Form showError(Exception e, String text) {
        Form form = new Form("Exception");
        form.append(text + "\n");
        form.append(e.toString());
        display.setCurrent(form);
        e.printStackTrace();
        errorShown = true;
        return form;
    }

    /**
     * Tiles are 8 units wide: 20 maps to tile 2.
     */
    public int toTile(int value) {
        return value >> 3;
    }

    public int toPixel(int value) {
        return value << 3;
    }

    /**
     * Clears the low 3 bits, rounding down to a tile boundary: 13 becomes 8 and -3 becomes -8.
     */
    public int alignTile(int value) {
        return value & ~7;
    }

    /**
     * Opens "/NAME.bin" and reads its offset index. Failures are ignored, which leaves the section
     * partly set up.
     */
    public void openSection(int section) {
        try {
            currentSection = section;
            sectionStream = getClass().getResourceAsStream("/" + sectionNames[section] + ".bin");
            byte[] tmp = new byte[4];
            sectionStream.read(tmp);
            // The first little-endian int is the offset of entry 0 and also the index's size in
            // bytes, so 16 means four offsets. streamPos starts there because the whole index has
            // now been read.
            streamPos = readIntLE(tmp, 0);
            sectionIndex = new int[streamPos >> 2];
            sectionIndex[0] = streamPos;
            for (int i = 1; i < sectionIndex.length; i++) {
                sectionStream.read(tmp);
                sectionIndex[i] = readIntLE(tmp, 0);
            }
        } catch (Exception exception) { }
    }

    /**
     * Clears every piece of stream state so the next read reopens the section.
     */
    public void closeSection() {
        try {
            if (sectionStream != null) {
                sectionStream.close();
            }
            sectionStream = null;
            sectionIndex = null;
            streamPos = -1;
            currentSection = -1;
            collectGarbage();
            collectGarbage();
        } catch (Exception exception) { }
    }

    /**
     * Reads entry id of the given section; a nonzero length returns an empty array without
     * reading. A section the method had to open is closed again, while one already open stays open
     * for further forward reads. Any failure returns null.
     */
    public byte[] readChunk(int section, int id, int length) {
        int offsetA = 0, offsetB = 0;
        byte[] res = null;
        System.gc();
        if (length == 0) {
            try {
                // length is reused as a marker that the section was opened here and must be closed
                // afterwards.
                if (sectionStream == null || streamPos == -1 || section != currentSection) {
                    closeSection();
                    openSection(section);
                    length = 1;
                }
                offsetA = sectionIndex[id];
                offsetB = sectionIndex[id + 1];
                // The stream only moves forward, so an earlier entry reopens the section; from
                // streamPos 100 an entry at 140 is reached by skipping 40.
                if (offsetA < streamPos) {
                    closeSection();
                    openSection(section);
                }
                sectionStream.skip(offsetA - streamPos);
                res = new byte[offsetB - offsetA];
                sectionStream.read(res, 0, res.length);
                streamPos = offsetB;
                if (length != 0) {
                    closeSection();
                }
            } catch (Exception exception) { }
            System.gc();
            return res;
        } else {
            return new byte[0];
        }
    }

    /**
     * Little-endian: the bytes 0x10 0x00 0x00 0x00 give 16.
     */
    public int readIntLE(byte[] data, int offset) {
        return (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) +
                ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
    }

    /**
     * Decodes an encoded image from the whole array; MIDP throws IllegalArgumentException for data
     * it cannot decode.
     */
    public Image createImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }
}
