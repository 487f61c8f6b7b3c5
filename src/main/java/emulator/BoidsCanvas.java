/*
 * Runs a game on a Canvas as a state machine. One thread reads the byte field state each frame of
 * at least 50 ms, runs that state's branch, then switches to nextState if one was set. Key and
 * command callbacks on the UI thread only set nextState, keyDirection, gameAction or pending
 * flags, which the loop reads on its next frame. Screen changes go through a transition queue:
 * queueTransition enters state 9, paint draws each queued effect, and when the queue empties the
 * loop jumps to the state kept in progressPercent. Level map parts are copied into the "level"
 * record store and loaded one at a time, and the camera redraws only newly uncovered tiles of an
 * off-screen buffer. Saves and preferences live in the "game" and "prefs" record stores, and the
 * name and high score screens send query strings through requestUrl.
 */
package emulator;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable for the game loop thread and CommandListener for the List and Form screens
 * it puts on the same Display.
 */
public class BoidsCanvas extends ScriptCanvas implements Runnable, CommandListener {
  
  // General
  public volatile byte state = 13;
  /**
   * State that ran on the previous frame; branches test state != previousState to do their
   * one-time entry work on a state's first frame.
   */
  public byte previousState = -1;
  /**
   * -1 means stay; any other value is applied at the end of the frame, after previousState has
   * been updated.
   */
  public byte nextState = -1;
  public byte savedState = state;
  /**
   * Grows by one for every 1000 ms of accumulated frame time in run, and savePrefs stores it as
   * four little-endian bytes.
   */
  public int elapsedSeconds = 0; // Seconds played, sent with the high score
  // Game
  public int levelIndex = 0;  // Level
  /**
   * Written into field 4 of the save record by saveGame and read back by loadSave.
   */
  public int worldIndex = 0;
  /**
   * -1 forces loadWorld to load again; otherwise loadWorld skips all work when this matches the
   * world asked for.
   */
  public int loadedWorld = -1;
  /**
   * Full canvas height, while viewHeight (104) is the map area above the 24-pixel bottom bar that
   * drawBottomBar fills from y 104.
   */
  int screenHeight;
  /**
   * Number of the map part now loaded; isInvalid hides sprites whose field 2 names a different
   * part.
   */
  byte mapId;
  /**
   * Raw record of the current map part: an 8-byte header of four little-endian shorts, then one
   * byte per tile, row by row.
   */
  byte[] levelData; // Map data
  /**
   * Chunk index in section 2 where the current level starts; its map parts follow at offsets 1 to
   * partCount and its setup code at partCount + 1.
   */
  int levelDataOffset; // Parts offset
  int partCount; // Number of parts
  /**
   * A first entry of -1 means no position on part 0 has been saved yet.
   */
  public short[] savedSpawn = {-1, -1}; // Starting position
  /**
   * Set once by countLevels(0) in state 8; onLevelEnd compares levelIndex against it.
   */
  int levelsTotal;
  // Graphics
  public Image[] tileImages; // Map images
  public int tilesPerRow; // Images per row
  /**
   * Indexed by tile value; getBlockState tests bit 0x80 and the low seven bits, and getTileDamage
   * returns the low seven bits.
   */
  public byte[] tileFlags; // Tile blocking flags
  public byte[] tileBytes;
  /**
   * One-entry cache for tileAt: the last header-adjusted offset read and the byte found there.
   */
  int lastTileIndex = -1,
      lastTileValue = -1;
  /**
   * hudImages[5] is the digit strip drawNumber cuts six pixels per digit from; 0, 1 and 3 are
   * drawn by drawBottomBar.
   */
  public Image[] hudImages; // UI images
  /**
   * Makes paint clear the whole screen in state 1 before drawing; flushScreen and wrapText set it.
   */
  public boolean redrawNeeded = false;
  /**
   * Index into fields 55 to 60 of the player, or -1 when no inventory slot is selected.
   */
  short selectedSlot = -1; // Selected inventory slot
  /**
   * One tile larger than the view on each side, so scrolling by less than a tile only moves where
   * it is drawn.
   */
  public Image levelBuffer; // Buffered map
  /**
   * A quarter of levelBuffer on each axis; updateCamera moves the big buffer's contents through it
   * one block at a time.
   */
  public Image miniBuffer; // Used for buffers
  public Graphics levelBufferGraphics, // levelBuffer Graphics
                  miniBufferGraphics; // miniBuffer Graphics
  public int bufferWidth, // levelBuffer width
              bufferHeight; // levelBuffer height
  /**
   * Clamped by clampCamera; updateCamera moves scrollOffsetX and scrollOffsetY toward it.
   */
  public int targetX, targetY; // Camera target
  /**
   * Counts down by frame time; each 50 ms of it lets the camera move up to 2 pixels per axis.
   */
  public int scrollTimer = 50; // Time until next camera frame
  /**
   * Tile-aligned scroll position that the buffer's contents match; updateCamera compares it with
   * the new aligned position to know how far to shift.
   */
  int lastCameraX, // Previous aligned camera X
      lastCameraY; // Previous aligned camera Y
  /**
   * Set by loadLevelRecord so the next updateCamera clears the buffer and redraws it whole.
   */
  boolean cameraDirty; // Camera level update
  /**
   * Top-left corner of each small-buffer-sized block, ordered by computeTileOffsets so no block is
   * overwritten before it is copied.
   */
  public int[] blockOffsetX, // Block copy offsets
              blockOffsetY;
  // Input
  int inputCooldown = -1;
  /**
   * First line of the scrolling text on screen, the automatic scroll delay in ms (0 stops
   * automatic scrolling), and the countdown to the next step.
   */
  public int scrollOffset = 0,
             scrollDelay = 0,
             scrollCounter = 0;
  /**
   * Text box position and size relative to the screen image, set by showTextScreen and read by
   * drawScrollList.
   */
  public int textX,
             textY,
             textWidth, // Text width
             textHeight; // Text height
  /**
   * State that state 6 moves to when the reader closes the text.
   */
  public byte textNextState;
  public int visibleLines; // Visible text lines
  public int textColor; // Text color
  public String[] textLines; // Text lines
  public String titleText, footerText; // Title/footer text
  public Font textFont;
  /**
   * Canvas game action of the last key in states 2 and 5; the loop resets it to -1 or 0 once used.
   */
  public int gameAction = 0; // the game action
  public static int scrollLine; // Line number
  public Image currentImage; // Screen image
  /**
   * Number of the image held in currentImage, so getLevelImage can skip reloading it.
   */
  int currentImageId = -1;
  // Transitions
  public static int maxQueue = 5;
  public int queueSize = 0;
  /**
   * Parallel arrays with one slot per queued transition; slot 0 is the one on screen, and state 9
   * shifts the others down when it ends.
   */
  public int[] queueImageIds = new int[maxQueue],
               queueDelay = new int[maxQueue],
               queueEffect = new int[maxQueue],
               queueColor = new int[maxQueue],
               queueSound = new int[maxQueue],
               queueSoundType = new int[maxQueue];
  /**
   * Serves two purposes: the loading bar fill from 0 to 100, and the state that state 9 moves to
   * when the queue empties, which queueTransition writes from its next argument.
   */
  public static byte progressPercent; // % of load progress
  /**
   * 0 when no effect frame is running; the effects in paint count it up from 1 on each paint until
   * it reaches their cell count.
   */
  public static int animState = 0;
  // Screens
  public byte screenType;
  /**
   * Display time of the current transition in ms, set from its delay and stepped each frame in
   * state 9.
   */
  public int fadeValue;
  /**
   * statusLabel is drawn with the level number on the loading screen.
   */
  String statusLabel, headerLabel;
  public static boolean wrappingText = false, pendingFlag = false;
  boolean transitionQueued;
  // Menu
  public String[] menuLabels; // Menu text
  public byte[] menuActions; // Next states
  public int pendingMenuIndex = -1;
  /**
   * Kept between visits; state 4 updates its entries in place instead of building a new List.
   */
  public List menuList;
  /**
   * Set by showDialog; state 19 then drops both form and menuList.
   */
  public boolean fromMenu;
  public boolean awaitingChoice;
  /**
   * Last selected index of the ChoiceGroup that state 18 reads from item 2 of the form.
   */
  public byte optionState;
  public boolean extraFlag = false;
  /**
   * Built at startup; commandAction tells them apart by priority, which runs from 0 to 8 in array
   * order, so entries 6 and 7 share a label but differ in type and priority.
   */
  public Command[] commands; // Menu commands
  // Save
  public static boolean newGame = false, gameFinished = false, hasSave = false;
  /**
   * commandChoice is 1 when the OK command (priority 2) answered a dialog, 0 for the other
   * commands and -1 while unanswered.
   */
  public int resumeState, commandChoice;
  /**
   * In a dialog, menuCursor is the state to go to on OK and returnState the state for the other
   * commands; in state 4 menuCursor is the chosen entry.
   */
  public byte menuCursor, returnState;
  // Stores
  public Form form;
  public TextField nameField;
  public boolean unusedFlagM, unusedFlagG, unusedFlagR;
  /**
   * Id returned by the name request; savePrefs keeps it in the "prefs" store.
   */
  public int playerId;
  public String playerName;
  
  public BoidsCanvas(BoidsMIDlet instance, Display display) {
    super(instance, display);
  }
  
  /**
   * A new thread replaces animThread; an older thread sees the mismatch and leaves its loop.
   */
  public synchronized void startThread() {
    // Start the thread
    animThread = new Thread(this);
    animThread.start();
  }
  
  /**
   * Clearing animThread ends the loop after its current frame, since run loops only while its own
   * thread is animThread.
   */
  public synchronized void stopThread() {
    // Stop the thread
    animThread = null;
  }
  
  public void run() {
    // This is the main game loop
    Thread currentThread = Thread.currentThread();
    // Only the thread started by startThread runs the loop; any other caller returns at once.
    if (currentThread == animThread) {
      try {
        Thread.sleep(100L);
        // setCurrent is called again and again until the Display reports this canvas as current.
        while (display.getCurrent() != this) {
          display.setCurrent(this);
        }
        // Adds up frame time toward the next whole second of elapsedSeconds.
        int msCounter = 0;
        // Length of the last frame in ms, never below 50, passed to the timers of every state.
        int tickMs = 50;
        previousState = state;
        while (currentThread == animThread) {
          Displayable shown = display.getCurrent(); // Get current display
          // When the shown screen is neither this canvas nor its own form or menu, or is not
          // visible, the loop naps 500 ms at minimum priority instead of running a frame.
          if (shown != this && shown != form && shown != menuList || !shown.isShown()) {
            // We are hidden
            if (state == 1) {
              // Pause the running game
              nextState = 4;
              flushScreen();
            } else if (state != 2 && state != 3 && state != 5) {
              if (state == 4 && levelBuffer != null) resetCache(5);
            } else {
              // Inventory, stats and scrolling text stay as they are but ignore keys for 200 ms
              // once shown again.
              inputCooldown = 200;
            }
            setThreadPriority(Thread.MIN_PRIORITY);
            sleep(500L);
            continue;
          }
          long frameStart = System.currentTimeMillis();
          switch (state) {
            // Drops all world data. loadedWorld -1 makes loadWorld load the world again.
            case 0: // Set up the level
              miniBuffer = null;
              levelBuffer = null;
              images = null;
              hudImages = null;
              probTables = null;
              animations = null;
              tileImages = null;
              labels = null;
              hints = null;
              code = null;
              // Called twice in a row, as at each release point in this class, before the world
              // and level are loaded.
              collectGarbage();
              collectGarbage();
              loadedWorld = -1;
              loadWorld(worldIndex);
              // loadLevel returns false after it has already shown an error dialog; only on
              // success does startLevel queue the fade into state 1.
              if (loadLevel(levelIndex, 0)) startLevel(true);
              break;
            case 1: // Level is running
              // On the first frame back in the running level, the text and screen images of the
              // previous screen are freed.
              if (state != previousState) {
                closeSection();
                currentImage = null;
                textLines = null;
                labels = null;
                hints = null;
                collectGarbage();
                collectGarbage();
              }
              // Sprites move first, then the camera target follows the player and the camera steps
              // toward it, so the repaint shows both at their new positions.
              updateSprites(tickMs);
              centerCamera();
              updateCamera(tickMs);
              // Expire slot images
              for (short slot = 0; slot < 5; slot++) {
                if (slotImages[slot] != -1) {
                  slotTimers[slot] -= tickMs;
                  if (slotTimers[slot] < 0) unregisterSlot(slot);
                }
              }
              repaint();
              serviceRepaints();
              // After the buffers are freed, a 5000 ms transition shows image 3 with screen type
              // 2, the summary drawn by drawScreen, and then leads to the menu in state 4.
              if (finished) {
                miniBuffer = null;
                levelBuffer = null;
                miniBufferGraphics = null;
                levelBufferGraphics = null;
                collectGarbage();
                collectGarbage();
                if (labels == null) labels = loadTexts(-1);
                queueTransition(3, 5000, 1, 2, 4, 0, -1, -1);
                newGame = false;
                finished = false;
              }
              break;
            case 2: { // Inventory
              if (state != previousState) {
                miniBuffer = null;
                levelBuffer = null;
                currentImage = null;
                miniBufferGraphics = null;
                levelBufferGraphics = null;
                collectGarbage();
                collectGarbage();
                // Background image 4 for the inventory, with drawHud drawing the slots over it.
                currentImage = getLevelImage(4);
              }
              // Counts the occupied slots among fields 55 to 60 and picks the first occupied one
              // when nothing is selected.
              int count = 0; // Count inventory items
              for (short slot = 55; slot <= 60; slot++) {
                if (globals[slot] != -1) {
                  count++;
                  if (selectedSlot == -1) selectedSlot = slot; // Select first item
                }
              }
              if (selectedSlot != -1) {
                // The six slots form a two-column grid, so up and down move by two and left and
                // right by one. Example: from slot 57 (offset 2), UP gives offset 0, slot 55.
                short offset = (short) (selectedSlot - 55);
                switch (gameAction) {
                  case Canvas.UP:
                    offset -= 2;
                    break;
                  case Canvas.LEFT:
                    offset--;
                    break;
                  case Canvas.RIGHT:
                    offset++;
                    break;
                  case Canvas.DOWN:
                    offset += 2;
                    break;
                  default:
                    break;
                }
                gameAction = -1; // Reset action
                // Wrapping uses the number of occupied slots, not six: with 4 items, offset -1
                // becomes 3. An offset still outside 0 to count - 1, or on an empty slot, leaves
                // the selection as it was.
                if (offset < 0) offset += count; // Wrap
                if (offset > 5) offset -= count;
                if (inRange(offset, 0, count - 1) && globals[55 + offset] != -1) {
                  selectedSlot = (short) (55 + offset);
                }
                // pendingAction is set by keyPressed for the action key; when tryInteract succeeds
                // on the selected item and its field 42 is set, the fade back into the level is
                // queued.
                if (pendingAction) {
                  // Action button was pressed
                  pendingAction = false;
                  if (selectedSlot == -1) {
                    nextState = 1;
                  } else if (globals[selectedSlot] != -1 && tryInteract(globals[selectedSlot], false)
                      && sprites[globals[selectedSlot]][42] != -1) {
                    queueTransition(-1, 1, 0, 3, 1, 0, -1, 0);
                  }
                } else if (requestUse) {
                  // Remove button was pressed
                  requestUse = false;
                  if (selectedSlot == -1) {
                    queueTransition(-1, 1, 0, 3, 1, 0, -1, 0);
                  } else if (globals[selectedSlot] != -1) {
                    removeFromInventory(globals[selectedSlot], false);
                    queueTransition(-1, 1, 0, 3, 1, 0, -1, 0);
                  }
                }
              }
              repaint();
              serviceRepaints();
              break;
            }
            case 3: // Stats
              if (state != previousState) {
                miniBuffer = null;
                levelBuffer = null;
                currentImage = null;
                miniBufferGraphics = null;
                levelBufferGraphics = null;
                collectGarbage();
                collectGarbage();
                // Background image 5 for the stats screen; drawHud draws the bars and numbers over
                // it.
                currentImage = getLevelImage(5);
              }
              repaint();
              serviceRepaints();
              break;
            case 4: // Menu
              if (state != previousState) {
                closeSection();
                miniBuffer = null;
                levelBuffer = null;
                currentImage = null;
                miniBufferGraphics = null;
                levelBufferGraphics = null;
                collectGarbage();
                collectGarbage();
                if (labels == null) labels = loadTexts(-1);
                // Reloaded from the system texts when null, because startup drops labels after
                // building the commands.
                headerLabel = labels[37];
                statusLabel = labels[26];
                buildMenu();
                if (menuList == null) {
                  menuList = new List(labels[0], List.IMPLICIT, menuLabels, null);
                } else {
                  // Update the existing list
                  for (int k = 0; k < menuLabels.length; k++) {
                    if (k < menuList.size()) {
                      if (!menuLabels[k].equals(menuList.getString(k))) menuList.set(k, menuLabels[k], null);
                    } else {
                      menuList.append(menuLabels[k], null);
                    }
                  }
                  while (menuList.size() > menuLabels.length) menuList.delete(menuLabels.length);
                }
                // commands[0] is List.SELECT_COMMAND, whose priority 0 makes commandAction store
                // the selected index in menuCursor.
                menuList.removeCommand(commands[2]);
                menuList.addCommand(commands[0]);
                menuList.setCommandListener(this);
                if (pendingMenuIndex != -1) menuList.setSelectedIndex(pendingMenuIndex, true);
                pendingMenuIndex = -1;
                display.setCurrent(menuList);
                repaint();
                // -1 means no entry chosen yet; commandAction sets it when an entry is selected.
                menuCursor = -1;
                break;
              }
              if (menuCursor > -1) {
                // An entry was chosen
                flushScreen();
                // The chosen index picks the next state from the parallel menuActions array.
                nextState = menuActions[menuCursor];
                if (previousState != 4) {
                  if (display.getCurrent() != this) display.setCurrent(this);
                  flushScreen();
                  menuLabels = null;
                  menuActions = null;
                  menuList = null;
                  collectGarbage();
                  collectGarbage();
                  inputCooldown = 200;
                }
                if (nextState == 7) {
                  if (hasSave) {
                    // Ask before overwriting the save
                    showDialog(labels[2], labels[1], nextState, 4);
                    break;
                  }
                  if (display.getCurrent() != this) display.setCurrent(this);
                }
                break;
              }
              // With no choice made, the loop only checks the List screen every 250 ms.
              sleep(250L);
              break;
            case 5: // Scrolling text
              if (animState == 0) {
                // Automatic scrolling: while a delay is set and lines remain below the view, the
                // offset moves one line every scrollDelay ms.
                if (scrollDelay > 0 && scrollOffset < textLines.length - visibleLines) {
                  scrollCounter -= tickMs;
                  if (scrollCounter < 0) {
                    scrollOffset++;
                    scrollCounter = scrollDelay;
                  }
                }
                // Holding up or down scrolls one line per 50 ms and zeroes scrollDelay, which
                // stops the automatic scrolling for good.
                if (gameAction == Canvas.UP && scrollOffset > 0
                    || gameAction == Canvas.DOWN && scrollOffset < textLines.length - visibleLines) {
                  scrollCounter -= tickMs;
                  if (scrollCounter < 0) {
                    if (gameAction == Canvas.UP) {
                      scrollOffset--;
                    } else {
                      scrollOffset++;
                    }
                    scrollCounter = 50;
                    scrollDelay = 0;
                    gameAction = 0;
                  }
                }
              }
              repaint();
              break;
            case 6: // Text closed
              // Closing a message shown during play goes through startLevel so the level fades
              // back in; other texts just switch state.
              if (textNextState == 1) {
                startLevel(true);
                break;
              }
              nextState = textNextState;
              break;
            case 7: // Start new game
              newGame = true;
              finished = false;
              gameFinished = false;
              levelIndex = 0;
              worldIndex = 0;
              // reloadLevel only requests state 0, and saveGame(3) empties the save and clears
              // hasSave, so the menu stops offering the old game.
              reloadLevel();
              saveGame(3);
              break;
            case 8: // Load settings
              // Runs once after the splash: reads prefs and the save status, counts the levels of
              // world 0 and sets an 8-pixel tile grid; globals and current are cleared so no game
              // runs until one is started or loaded.
              loadPrefs();
              pc = 0;
              code = null;
              loadedWorld = -1;
              levelsTotal = countLevels(0);
              textColor = -1;
              for (int k = 0; k < 5; k++) {
                slotImages[k] = -1;
              }
              tileSize = 8;
              // Example: a 128-pixel-wide screen gives 16 columns, and viewHeight 104 gives 13
              // rows.
              visibleCols = (short) toTile(screenWidth);
              visibleRows = (short) toTile(viewHeight);
              nextState = 4;
              current = null;
              globals = null;
              break;
            case 9: // Transition
              // While an effect is still animating the loop only repaints, and paint advances the
              // effect; the action key cuts this short.
              if (animState != 0 && !pendingAction) {
                repaint();
                break;
              }
              // The entry ends once wrapped is set; an action key press forces that at once.
              fadeValue = wrapPosition(fadeValue, 1, 30000, -tickMs);
              if (pendingAction) {
                wrapped = true;
                pendingAction = false;
              }
              if (wrapped) {
                animState = 0;
                repaint();
                // Screen type 4 falls through into 7, so both keep the image and clear
                // redrawNeeded, and type 4 also restarts the effect; all other types free the
                // image.
                switch (screenType) {
                  case 4:
                    animState = 1;
                  case 7:
                    redrawNeeded = false;
                    break;
                  default:
                    currentImage = null;
                    collectGarbage();
                    collectGarbage();
                    break;
                }
                // Remove the shown entry from the queue
                for (int k = 0; k < queueSize - 1; k++) {
                  queueImageIds[k] = queueImageIds[k + 1];
                  queueEffect[k] = queueEffect[k + 1];
                  queueDelay[k] = queueDelay[k + 1];
                  queueColor[k] = queueColor[k + 1];
                  queueSound[k] = queueSound[k + 1];
                  queueSoundType[k] = queueSoundType[k + 1];
                }
                queueSize--;
                if (queueSize > 0) {
                  // The next entry starts now and plays its sound if its type is 0 or 2; types 1
                  // and 3 play in paint when the effect ends.
                  currentImage = getLevelImage(queueImageIds[0]);
                  fadeValue = queueDelay[0];
                  if (queueSound[0] != -1 && queueSoundType[0] == 0) playTone(queueSound[0], 9);
                  if (queueSound[0] != -1 && queueSoundType[0] == 2) playMelody(queueSound[0], 9, 100);
                  animState = 1;
                }
                if (queueSize == 0) {
                  // Queue is now empty
                  animState = 0;
                  queueSize = 0;
                  switch (screenType) {
                    case 2:
                    case 6:
                      resumeState = state;
                      break;
                    case 4:
                      animState = 1;
                    case 7:
                      redrawNeeded = false;
                      break;
                    default:
                      currentImage = null;
                      collectGarbage();
                      collectGarbage();
                      break;
                  }
                  // The follow-up state comes from progressPercent, which queueTransition sets
                  // from its next argument. For example, the startup entry passes 8, so the
                  // settings state runs after the splash.
                  nextState = progressPercent;
                  screenType = -1;
                }
                break;
              }
              repaint();
              break;
            case 11: // Quit command
              // animThread is cleared first so the loop ends after this frame, and prefs are
              // written before the MIDlet quits.
              animThread = null;
              savePrefs();
              midlet.quit();
              break;
            case 12: { // Continue game
              if (display.getCurrent() != this) display.setCurrent(this);
              flushScreen();
              // A new game not yet finished is still in memory, so it resumes straight into the
              // level; otherwise the save is read and state 0 reloads its world and level.
              if (newGame && !gameFinished) {
                animState = 1;
                queueSize = 0;
                startLevel(true);
                break;
              }
              newGame = true;
              gameFinished = false;
              loadSave(false);
              nextState = 0;
              break;
            }
            case 13: // Startup
              screenHeight = getHeight(); // Screen size
              // The width is aligned to the tile grid, and viewHeight is fixed at the 104 pixels
              // above the bottom bar.
              screenWidth = (short) alignTile(getWidth());
              viewHeight = 104;
              // queueTransition switches to state 9 at once, so the rest of this branch runs in
              // the same frame as the splash starts.
              queueTransition(1, 1000, 1, 6, 8, 0, -1, 0);
              labels = loadTexts(-1); // Load text
              // Array order matches the priorities 0 to 8, which commandAction uses to tell the
              // commands apart.
              commands = new Command[]{
                  List.SELECT_COMMAND,
                  new Command(labels[64], Command.SCREEN, 1),
                  new Command(labels[66], Command.OK, 2),
                  new Command(labels[67], Command.CANCEL, 3),
                  new Command(labels[71], Command.SCREEN, 4),
                  new Command(labels[72], Command.SCREEN, 5),
                  new Command(labels[68], Command.BACK, 6),
                  new Command(labels[68], Command.SCREEN, 7),
                  new Command(labels[60], Command.EXIT, 8)};
              // labels is dropped again; later branches reload it with loadTexts(-1) when they
              // find it null.
              labels = null;
              break;
            case 14: { // High scores
              if (state != previousState) {
                // Without a player name the name screen (27) runs first; with a name, the request
                // runs on the next frame, when state equals previousState.
                if (playerName == null) nextState = 27;
                break;
              }
              // Thirteen chosen bytes of the save record are sent as two lowercase hex digits
              // each. Example: 10 gives "0a" and 255 gives "ff".
              byte[] record = readGame(true);
              int[] indices = {0, 7, 8, 9, 10, 93, 94, 99, 100, 101, 102, 109, 110};
              StringBuffer buffer = new StringBuffer();
              for (int k = 0; k < indices.length; k++) {
                // Two hex digits per value
                String padded = "0" + Integer.toHexString(record[indices[k]] & 0xff);
                buffer.append(padded.substring(padded.length() - 2));
              }
              // Comma-separated fields: player id, labels[34], an empty field, seconds played, an
              // empty field, the encoded platform name, the MIDlet version, an empty field and the
              // hex string.
              String query = "?b=" + playerId + "," + labels[34] + ",," + elapsedSeconds + ",,"
                  + urlEncode(System.getProperty("microedition.platform")) + ","
                  + midlet.getAppProperty("MIDlet-Version") + ",," + buffer.toString();
              try {
                // A form with a waiting text is shown while requestUrl blocks, and the previous
                // screen comes back afterward.
                form = new Form(labels[8]);
                form.append(labels[37]);
                Displayable previous = display.getCurrent();
                display.setCurrent(form);
                String reply = requestUrl(query, -1L, true);
                display.setCurrent(previous);
                // A reply starting with "~" or "!" is an error whose message follows the first
                // '|'. Otherwise fields end with '|': the text before the first '|' is skipped,
                // then come the player's place and score, then five name and score pairs. A
                // missing separator makes substring throw, which lands in the catch below.
                if (!reply.startsWith("~") && !reply.startsWith("!")) {
                  // Good result
                  int start = reply.indexOf("|", 0) + 1;
                  int sep = reply.indexOf("|", start);
                  String[] recordNames = new String[5];
                  int[] recordScores = new int[5];
                  // Example: a reply "x|3|1200|ANN|900|..." gives place 3 and score 1200, then the
                  // first pair ANN and 900.
                  int place = Integer.parseInt(reply.substring(start, sep));
                  start = sep + 1;
                  sep = reply.indexOf("|", start);
                  int score = Integer.parseInt(reply.substring(start, sep));
                  start = sep + 1;
                  for (int k = 0; k < 5; k++) {
                    sep = reply.indexOf("|", start);
                    recordNames[k] = reply.substring(start, sep);
                    start = sep + 1;
                    sep = reply.indexOf("|", start);
                    String field = reply.substring(start, sep);
                    try {
                      // A score that does not parse is stored as -1 instead of failing the whole
                      // reply.
                      recordScores[k] = Integer.parseInt(field);
                    } catch (Exception e) {
                      recordScores[k] = -1;
                    }
                    start = sep + 1;
                  }
                  form = new Form(labels[63]);
                  form.append(new StringItem(labels[11], null));
                  form.append(new StringItem(labels[12] + " " + place + ", " + labels[14] + " " + score, playerName));
                  form.append(new StringItem(labels[10], null));
                  for (int k = 0; k <= 4; k++) {
                    form.append(new StringItem(labels[12] + " " + (k + 1) + ", " + labels[14] + " " + recordScores[k], recordNames[k]));
                  }
                  form.setCommandListener(this);
                  form.addCommand(commands[2]);
                  form.addCommand(commands[6]);
                  display.setCurrent(form);
                  // returnState and menuCursor are both 4, so either command on the results form
                  // leads back to the menu through state 19.
                  returnState = 4;
                  menuCursor = 4;
                  nextState = 18;
                  break;
                }
                // Error
                int sep = reply.indexOf("|", 0);
                // Error replies show the text after the first '|'; OK returns to the menu, and
                // there is no cancel command.
                showDialog(labels[2], reply.substring(sep + 1, reply.length()), 4, -1);
                break;
              } catch (Exception e) {
                // Any failure, including a malformed reply, offers a retry: OK runs state 14 again
                // and cancel goes to the menu.
                showDialog(labels[2], labels[35], 14, 4);
                break;
              }
            }
            case 15: // Help
              if (state != previousState) {
                // Background image 0, body text labels[16] with title labels[15] and footer
                // labels[17], no automatic scrolling; closing it leads to the menu.
                showTextScreen(10, 10, 10, 10, 0, labels[16], labels[15], labels[17], 0, 4, null, -1);
              }
              break;
            case 17: { // About
              // Entry work is skipped when coming from state 9, since each two-line step goes
              // through a transition and comes back here.
              if (state != previousState && previousState != 9) {
                textWidth = screenWidth - 20;
                textX = 10;
                textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                textColor = -1;
                String text = labels[30];
                int sep = text.indexOf(":v:"); // Version placeholder
                // The three-character placeholder is cut out and the MIDlet-Version property put
                // in its place; '|' marks the line breaks for wrapText.
                textLines = wrapText(text.substring(0, sep) + midlet.getAppProperty("MIDlet-Version")
                    + text.substring(sep + 3, text.length()), '|', textWidth, textFont);
                scrollLine = -2;
                queueSize = 0;
              }
              if (textLines.length > scrollLine + 2) {
                // Show the next two lines
                scrollLine += 2;
                queueTransition(0, 3000, 1, 4, 17, 0, -1, 0);
                break;
              }
              nextState = 4;
              break;
            }
            case 18: // Confirmation shown
              if (awaitingChoice) {
                // Changing the ChoiceGroup in item 2 of the form from index 0 to index 1 leads to
                // state 20.
                if (((ChoiceGroup) form.get(2)).getSelectedIndex() == 1 && optionState == 0) {
                  nextState = 20;
                }
                optionState = (byte) ((ChoiceGroup) form.get(2)).getSelectedIndex();
              }
              // Otherwise the loop waits for commandAction to move the game to state 19.
              sleep(250L);
              break;
            case 19: // Confirmation answered
              // Example: the overwrite dialog from the menu leads to 7 on OK and to 4 on cancel.
              nextState = commandChoice == 1 ? menuCursor : returnState;
              if (display.getCurrent() != this) display.setCurrent(this);
              flushScreen();
              if (fromMenu) {
                form = null;
                menuList = null;
              }
              awaitingChoice = false;
              collectGarbage();
              collectGarbage();
              // A dialog that leads back into the level restarts it through startLevel so it fades
              // in.
              if (nextState == 1) startLevel(true);
              break;
            case 27: { // Player name
              // Shows the name form on entry, except when coming back from the dialog (state 19)
              // with the field still set; a known name and id skip straight to the high scores.
              if (state != previousState && previousState != 19 || nameField == null) {
                if (playerName != null && playerId != -1) {
                  nextState = 14;
                  break;
                }
                form = new Form(labels[3]);
                // Up to ten characters with constraint 0, any input, which matches the 3 to 10
                // characters isValidName accepts.
                nameField = new TextField(labels[4], playerName, 10, 0);
                form.append(nameField);
                form.setCommandListener(this);
                form.addCommand(commands[2]);
                form.addCommand(commands[6]);
                // Both answers come back to this state; commandChoice tells them apart below.
                menuCursor = 27;
                returnState = 27;
                nextState = 18;
                display.setCurrent(form);
                break;
              }
              String name = nameField.getString().trim();
              nameField = null;
              // commandChoice 0 means a command other than OK, so the name is dropped and the menu
              // returns.
              if (commandChoice == 0) {
                nextState = 4;
                nameField = null;
                break;
              }
              if (!isValidName(name)) {
                showDialog(labels[2], labels[5], 27, 4);
                break;
              }
              try {
                form = new Form(labels[7]);
                form.append(labels[37]);
                Displayable previous = display.getCurrent();
                display.setCurrent(form);
                // The request carries the encoded name, a fixed 34, the encoded platform name and
                // the MIDlet version.
                String reply = requestUrl("?a=" + urlEncode(name) + "," + 34 + ","
                    + urlEncode(System.getProperty("microedition.platform")) + ","
                    + midlet.getAppProperty("MIDlet-Version"), -1L, true);
                display.setCurrent(previous);
                if (!reply.startsWith("~") && !reply.startsWith("!")) {
                  // Save ID
                  playerId = Integer.parseInt(reply);
                  playerName = name;
                  savePrefs();
                  nextState = 14;
                  break;
                }
                // Error
                int sep = reply.indexOf("|", 0);
                showDialog(labels[2], reply.substring(sep + 1, reply.length()), 27, 4);
                break;
              } catch (Exception e) {
                showDialog(labels[2], labels[35], 27, 4);
                break;
              }
            }
            default:
              nextState = previousState;
              break;
          }
          previousState = state;
          if (nextState != -1) {
            // Set the next state
            state = nextState;
            nextState = -1;
          }
          if ((int) (System.currentTimeMillis() - frameStart) < 50) {
            System.gc();
          }
          int elapsed = (int) (System.currentTimeMillis() - frameStart);
          if (elapsed < 50) sleep(50 - elapsed);
          tickMs = Math.max(50, elapsed);
          if (inputCooldown > 0) inputCooldown -= tickMs;
          msCounter += tickMs;
          if (msCounter >= 1000) {
            msCounter -= 1000;
            elapsedSeconds++;
          }
        }
      } catch (Exception e) {
      }
      if (!errorShown) midlet.quit();
    }
  }
  
  /**
   * Adds two reasons to the superclass check: field 2 naming another map part, or a box entirely
   * off screen. Fields 3 and 4 hold doubled positions, so >> 1 gives pixels, and fields 9 and 10
   * are the extents compared; field 2 of -1 skips both checks.
   */
  public boolean isInvalid(int sprite) {
    if (super.isInvalid(sprite)) return true;
    if (sprites[sprite][2] != -1) {
      // Sprite on another map
      if (sprites[sprite][2] != mapId) return true;
      // Sprite out of view
      if ((sprites[sprite][3] >> 1) + sprites[sprite][9] < scrollOffsetX
          || (sprites[sprite][3] >> 1) - sprites[sprite][9] > scrollOffsetX + screenWidth
          || (sprites[sprite][4] >> 1) + sprites[sprite][10] < scrollOffsetY
          || (sprites[sprite][4] >> 1) - sprites[sprite][10] > scrollOffsetY + screenHeight) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Each level in section 2 starts with a chunk whose first byte is its part count, followed by
   * that many map chunks and one code chunk, hence the step of count + 2. Example: levels with 3
   * and 1 parts take chunks 0 to 4 and 5 to 7.
   */
  public int countLevels(int world) {
    openSection(2);
    int blockLen = entryCount(2);
    int parts = 0;
    for (int pos = 0; pos < blockLen; pos += (readChunk(2, pos, world)[0] & 0xff) + 2) {
      parts++;
    }
    return parts;
  }
  
  /**
   * Loads a level of section 2: map parts go to the "level" store, the setup code runs, the
   * inventory is recreated and part 0 becomes the current map. Returns false after showing an
   * error dialog.
   */
  public boolean loadLevel(int level, int world) {
    try {
      short[] invent = new short[0];
      spriteCount = 0;
      // On a later level the player sprite in slot 0 is kept and only the six inventory entries
      // are carried; onLevelEnd has already turned them into sprite types, which createSprite
      // turns back into sprites below.
      if (globals != null && (level != 0 || world != 0)) {
        // Keep the inventory, drop the other sprites
        spriteCount++;
        invent = new short[6];
        for (int k = 55; k <= 60; k++) {
          invent[k - 55] = globals[k];
          globals[k] = -1;
        }
        for (int k = 1; k < sprites.length; k++) {
          sprites[k] = null;
        }
      } else {
        for (int k = 0; k < sprites.length; k++) {
          sprites[k] = null;
        }
        // globals is the player sprite's own array, so every write to globals changes that sprite.
        globals = sprites[playerSprite = createSprite(266, 0, 0, 0)];
        vars[254] = playerSprite;
      }
      collectGarbage();
      collectGarbage();
      int offset = 0;
      byte savedStateLocal = state;
      // The loading screen is drawn through state 9 while this runs on the loop thread; state is
      // put back before a successful return.
      state = 9; // Show the loading screen
      openSection(2);
      // Walks the level headers from chunk 0, with the same step as countLevels, to find where
      // this level starts.
      for (int k = 0; k < level; k++) {
        offset += (readChunk(2, offset, world)[0] & 0xff) + 2;
      }
      progressPercent = 80;
      repaint();
      serviceRepaints();
      levelDataOffset = offset;
      byte[] part = readChunk(2, offset, world);
      if (part == null) {
        if (labels == null) labels = loadTexts(-1);
        showDialog(labels[22], labels[23], 4, -1);
        return false;
      }
      partCount = part[0];
      // Copy the map parts into the record store
      RecordStore store = null;
      try {
        // Deleting and recreating the store restarts record ids at 1, so part k is stored as
        // record k and loadLevelRecord reads part n as record n + 1.
        store = RecordStore.openRecordStore("level", true);
        if (store.getNumRecords() > 0) {
          closeStore(store);
          RecordStore.deleteRecordStore("level");
          store = RecordStore.openRecordStore("level", true);
        }
        for (int k = 1; k <= partCount; k++) {
          byte[] record = readChunk(2, levelDataOffset + k, world);
          store.addRecord(record, 0, record.length);
          collectGarbage();
          collectGarbage();
          // Example with 5 parts: the bar shows 80, 81, 81, 82 and 82 as the parts are stored.
          progressPercent = (byte) (80 + partCount * k / 10);
          repaint();
          serviceRepaints();
        }
        closeStore(store);
      } catch (Exception e) {
        if (store != null) closeStore(store);
        if (labels == null) labels = loadTexts(-1);
        showDialog(labels[24], labels[25], 4, -1);
        return false;
      }
      // Run the level setup code
      byte[] levelCode = readChunk(2, levelDataOffset + partCount + 1, world);
      openSection(3);
      runSubroutine(levelCode, 0);
      closeSection();
      progressPercent = 100;
      repaint();
      serviceRepaints();
      collectGarbage();
      collectGarbage();
      // Carried items are recreated in consecutive slots from 55, which closes any gaps.
      int slot = 0;
      for (int k = 0; k < invent.length; k++) {
        if (invent[k] != -1) {
          globals[slot++ + 55] = createSprite(invent[k], -1, 0, 0);
        }
      }
      if (partCount > 0) {
        // Cleared first so that loadLevelRecord(0) takes the start position from part 0's header.
        savedSpawn[0] = -1;
        loadLevelRecord(0); // Load first map part
      }
      state = savedStateLocal;
      return true;
    } catch (Exception e) {
      if (labels == null) labels = loadTexts(-1);
      showDialog(labels[22], labels[23], 4, -1);
      return false;
    }
  }
  
  public void reloadLevel() {
    // State 0 frees everything and runs loadWorld and loadLevel on the next frame.
    nextState = 0;
  }
  
  /**
   * Makes a map part current: reads it from the "level" store, sizes the view to the map, places
   * the player and snaps the camera. Out-of-range part numbers are ignored.
   */
  public void loadLevelRecord(int record) {
    if (record >= 0 && record < partCount) {
      levelData = null;
      miniBuffer = null;
      levelBuffer = null;
      collectGarbage();
      collectGarbage();
      try {
        RecordStore store = RecordStore.openRecordStore("level", true);
        levelData = store.getRecord(record + 1);
        closeStore(store);
      } catch (Exception e) {
      }
      int pos = 0;
      // Header
      rowStride = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
      rowCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
      short startX = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
      short startY = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
      pixelWidth = (short) toPixel(rowStride);
      pixelHeight = (short) toPixel(rowCount);
      visibleWidth = screenWidth;
      visibleHeight = viewHeight;
      // A map smaller than the view shrinks the visible area, so clampCamera then keeps the target
      // at 0 on that axis.
      if (visibleWidth > pixelWidth) visibleWidth = pixelWidth;
      if (visibleHeight > pixelHeight) visibleHeight = pixelHeight;
      halfViewW = (short) (visibleWidth >> 1);
      halfViewH = (short) (visibleHeight >> 1);
      viewTilesW = (short) toTile(visibleWidth);
      viewTilesH = (short) toTile(visibleHeight);
      cameraDirty = true;
      // Returning to part 0 puts the player back where part 0 was left. Otherwise the start comes
      // from the header, and tickStartPos is kept for a later return to part 0.
      if (record == 0 && savedSpawn[0] != -1) {
        // Back on the first part, reuse the saved position
        globals[3] = savedSpawn[0];
        globals[4] = savedSpawn[1];
      } else {
        savedSpawn[0] = tickStartPos[0];
        savedSpawn[1] = tickStartPos[1];
        globals[3] = startX;
        globals[4] = startY;
      }
      // Stored in player field 2 and script variable 253, where isInvalid and scripts can compare
      // against it.
      mapId = (byte) record;
      globals[2] = mapId;
      vars[253] = mapId;
      centerCamera();
      // No scroll flicker
      scrollOffsetX = targetX;
      scrollOffsetY = targetY;
      lastCameraX = scrollOffsetX - tileSize;
      lastCameraY = scrollOffsetY - tileSize;
      // Invalidate tile cache
      lastTileIndex = -32768;
      lastTileValue = -1;
      // Without reset, the fade into state 1 queues behind any transition already waiting.
      startLevel(false);
      return;
    }
  }
  
  /**
   * Carries the inventory forward as sprite types: a slot whose sprite still exists and has field
   * 40 not -1 keeps its type, and every other slot is emptied. Then the next level is saved and
   * loaded, or after the last level the end screen is queued.
   */
  public void onLevelEnd() {
    try {
      for (int k = 55; k <= 60; k++) {
        if (globals[k] != -1 && sprites[globals[k]] != null && sprites[globals[k]][40] != -1) {
          globals[k] = sprites[globals[k]][0];
        } else {
          globals[k] = -1;
        }
      }
      collectGarbage();
      collectGarbage();
    } catch (Exception e) {
    }
    if (++levelIndex < levelsTotal) {
      // saveGame(0) records an unfinished game, so the menu keeps offering continue.
      saveGame(0);
      reloadLevel();
    } else {
      // Won the game
      newGame = false;
      // Any mode other than 0 sets gameFinished, so buildMenu no longer offers continue.
      saveGame(2);
      miniBuffer = null;
      levelBuffer = null;
      miniBufferGraphics = null;
      levelBufferGraphics = null;
      collectGarbage();
      collectGarbage();
      if (labels == null) labels = loadTexts(-1);
      // Image 2 for 5000 ms with screen type 0, the other summary screen, then the menu.
      queueTransition(2, 5000, 1, 0, 4, 0, -1, 0);
    }
  }
  
  /**
   * Returns the signed byte, so tile values above 127 come back negative; offsets outside the data
   * give -1, and drawTiles skips both.
   */
  public int tileAt(int offset) {
    // Tile at offset, past the 8 byte header
    offset += 8;
    if (offset == lastTileIndex) return lastTileValue;
    if (offset >= 0 && offset < levelData.length) {
      lastTileIndex = offset;
      return lastTileValue = levelData[offset];
    }
    return -1;
  }
  
  /**
   * Collision test for the current sprite at doubled position x, y: 131 when its box leaves the
   * map, 132 when it overlaps another sprite with field 23 at 0, 130 when a kind 1 or 8 sprite
   * would leave the view, a probeDirection result when tiles block, else the superclass answer.
   */
  public int getTileFlags(int x, int y) {
    int halfW = current[9] >> 1;
    int halfH = current[10] >> 1;
    int px = x >> 1;
    int py = y >> 1;
    int hw = halfW >> 1;
    int hh = halfH >> 1;
    int qw = halfW >> 2;
    int qh = halfH >> 2;
    if (px - qw >= 0 && px + qw <= pixelWidth && py - qh >= 0 && py + qh <= pixelHeight) {
      // Check for sprite collision
      for (int k = 0; k < drawOrder.length; k++) {
        short id = drawOrder[k];
        short[] sprite = sprites[id];
        if (id != currentSprite && id != current[21] && sprite != null && sprite[23] == 0
            && overlaps2D(x, y, hw, hh, sprite[3], sprite[4], sprite[9] >> 1, sprite[10] >> 1)) {
          return 132;
        }
      }
      short dir = directionTo(currentSprite, x, y, false);
      switch (current[1]) {
        case 1:
        case 8:
          if (px - qw - scrollOffsetX >= 0 && px + qw - scrollOffsetX <= visibleWidth && py - qh - scrollOffsetY >= 0
              && py + qh - scrollOffsetY <= visibleHeight) {
            int blocked = probeDirection(px, py, 2, 2, dir);
            if (blocked == 0) {
              // For sprite type 266, the type loadLevel creates the player with, the free position
              // is kept in savedPos.
              if (current[0] == 266) {
                savedPos[0] = x;
                savedPos[1] = y;
              }
              break;
            }
            return blocked;
          }
          return 130;
        default: {
          int blocked = probeDirection(px, py, 1, 2, dir);
          if (blocked != 0) return blocked;
          break;
        }
      }
      return super.getTileFlags(x, y);
    }
    return 131;
  }

  /**
   * Tests the tiles just ahead of x, y for direction dir. A tile whose block state is within w to
   * h, as inRange tests it, returns with bit 0x80 set; otherwise the first non-zero state found is
   * returned, or 0 when nothing blocks. Odd directions take the larger result of two probes: 1
   * uses 2 and 0, 3 uses 2 and 4, 5 uses 6 and 4, 7 uses 6 and 0.
   */
  public int probeDirection(int x, int y, int w, int h, int dir) {
    int padX = tileSize - 1;
    int padY = tileSize - 1;
    switch (dir) {
      case 0:
      case 4: {
        // With tileSize 8, padY is 7, so direction 4 tests the row at y + 4 and direction 0 the
        // row at y + 2.
        int tileY = toTile(y + ((dir == 0 ? 4 : padY + 2) >> 1));
        // Every tile coordinate is clamped into the map, so probes at an edge test the border
        // tiles instead of reading outside.
        if (tileY < 0) {
          tileY = 0;
        } else if (tileY >= rowCount) {
          tileY = rowCount - 1;
        }
        int tileLeft = toTile(x - 1);
        if (tileLeft < 0) {
          tileLeft = 0;
        } else if (tileLeft >= rowStride) {
          tileLeft = rowStride - 1;
        }
        int tileRight = toTile(x + 1);
        if (tileRight < 0) {
          tileRight = 0;
        } else if (tileRight >= rowStride) {
          tileRight = rowStride - 1;
        }
        int tileIndex = tileLeft + rowStride * tileY; // First tile index
        int blocked = getBlockState(tileIndex);
        for (int tileX = tileLeft; tileX <= tileRight; tileX++, tileIndex++) {
          int tile = getBlockState(tileIndex);
          if (inRange(tile, w, h)) return tile | 0x80;
          if (blocked == 0) blocked = tile;
        }
        if (blocked != 0) return blocked;
        break;
      }
      case 1:
        return Math.max(probeDirection(x, y, w, h, 2), probeDirection(x, y, w, h, 0));
      case 2:
      case 6: {
        // With tileSize 8, direction 6 tests the column at x + (-9 >> 1) = x - 5 and direction 2
        // the one at x + 4.
        int tileX = toTile(x + ((dir == 6 ? -padX - 2 : padX + 2) >> 1));
        if (tileX < 0) {
          tileX = 0;
        } else if (tileX >= rowStride) {
          tileX = rowStride - 1;
        }
        int tileTop = toTile(y + 2);
        if (tileTop < 0) {
          tileTop = 0;
        } else if (tileTop >= rowCount) {
          tileTop = rowCount - 1;
        }
        int tileBottom = toTile(y + (padY >> 1) - 1);
        if (tileBottom < 0) {
          tileBottom = 0;
        } else if (tileBottom >= rowCount) {
          tileBottom = rowCount - 1;
        }
        int tileIndex = tileX + rowStride * tileTop; // First tile index
        int blocked = getBlockState(tileIndex);
        for (int tileY = tileTop; tileY <= tileBottom; tileY++, tileIndex += rowStride) {
          int tile = getBlockState(tileIndex);
          if (inRange(tile, w, h)) return tile | 0x80;
          if (blocked == 0) blocked = tile;
        }
        if (blocked != 0) return blocked;
        break;
      }
      case 3:
        return Math.max(probeDirection(x, y, w, h, 2), probeDirection(x, y, w, h, 4));
      case 5:
        return Math.max(probeDirection(x, y, w, h, 6), probeDirection(x, y, w, h, 4));
      case 7:
        return Math.max(probeDirection(x, y, w, h, 6), probeDirection(x, y, w, h, 0));
      default:
        break;
    }
    return 0;
  }

  public int getBlockState(int offset) {
    // Maps the flag byte to 2 when bit 0x80 is clear, 1 when it is set with a non-zero low part,
    // and 0 when only 0x80 is set. Example: 0x05 gives 2, 0x85 gives 1, 0x80 gives 0.
    int m = tileAt(offset);
    byte tile = tileFlags[m];
    if ((tile & 0x80) == 0) return 2;
    if ((tile & 0x7f) > 0) return 1;
    return 0; // Not blocked
  }

  public int getTileDamage(int offset) {
    // Same low seven bits that getBlockState tests, returned as a number.
    return tileFlags[tileAt(offset)] & 0x7f;
  }

  public void loadWorld(int world) {
    // Check if the world is already loaded
    if (loadedWorld != world) {
      loadedWorld = worldIndex;
      byte savedStateLocal = state;
      state = 9; // Show screen
      // Screen type 8 selects the loading bar in drawScreen, which paint reaches through state 9.
      screenType = 8;
      progressPercent = 0;
      repaint();
      serviceRepaints();
      animations = loadSpriteData(world);
      progressPercent = 5;
      repaint();
      serviceRepaints();
      loadHudImages();
      progressPercent = 10;
      repaint();
      serviceRepaints();
      loadProbTables(world);
      // images is indexed by sprite field 16 in drawHud and by slot values in drawBottomBar; this
      // step moves the bar from 10 to 55.
      images = loadImageArray(world, 10, 55);
      loadTileset(worldIndex);
      progressPercent = 65;
      repaint();
      serviceRepaints();
      // The world's script code, chunk 0 of section 8, goes to the interpreter through setCode.
      setCode(readChunk(8, 0, world));
      progressPercent = 75;
      repaint();
      serviceRepaints();
      if (world == 0) closeSection();
      state = savedStateLocal;
    }
  }

  /**
   * Decodes each entry of section 5 into an image, keeping null for empty entries; progress moves
   * from start to end, updated on every tenth entry. Example: 100 entries from 10 to 55 show 32 at
   * entry 50.
   */
  public Image[] loadImageArray(int world, int start, int end) {
    int offset = 0;
    openSection(5);
    int parts = entryCount(5);
    Image[] images = new Image[parts];
    for (int k = 0; k < parts; k++) {
      byte[] bytes = readChunk(5, offset + k, world);
      if (bytes.length > 0) {
        images[k] = createImage(bytes);
      } else {
        images[k] = null;
      }
      // Update the progress now and then
      if (k % 10 == 0) {
        progressPercent = (byte) (start + (end - start) * k / parts);
        repaint();
        serviceRepaints();
      }
    }
    closeSection();
    return images;
  }

  /**
   * Reads chunk 0 of section 0 as nested counted lists: a group count, then per group a sub-group
   * count, per sub-group an entry count, and per entry a size byte followed by that many bytes.
   * Example: 1, 1, 2, 1, 9, 2, 7, 8 gives one sub-group with entries {9} and {7, 8}.
   */
  public byte[][][][] loadSpriteData(int world) {
    byte[] data = readChunk(0, 0, world);
    int pos = 0;
    byte groups = data[pos++]; // Group count
    byte[][][][] animations = new byte[groups][][][];
    for (int g = 0; g < groups; g++) {
      byte subGroups = data[pos++];
      animations[g] = new byte[subGroups][][];
      for (int sg = 0; sg < subGroups; sg++) {
        byte entries = data[pos++];
        animations[g][sg] = new byte[entries][];
        for (int e = 0; e < entries; e++) {
          byte size = data[pos++]; // Entry size
          animations[g][sg][e] = new byte[size];
          System.arraycopy(data, pos, animations[g][sg][e], 0, size);
          pos += size;
        }
      }
    }
    return animations;
  }

  /**
   * Splits the tileset image of section 7 into strips one tile high, and reads the per-tile flag
   * bytes from chunk 1. Returns false, leaving the old tiles in place, when the image cannot be
   * built. Example: a 64x32 image with 8-pixel tiles gives 8 tiles per row and 4 strips.
   */
  public boolean loadTileset(int world) {
    Image tiles;
    try {
      tiles = createImage(readChunk(7, 0, world));
    } catch (Exception e) {
      return false;
    }
    int width = tiles.getWidth();
    int height = tiles.getHeight();
    tilesPerRow = toTile(width);
    tileImages = new Image[toTile(height)];
    int srcY = 0;
    for (int t = 0; t < tileImages.length; t++) {
      // One strip of tiles per image
      Image tile = Image.createImage(width, tileSize);
      // Drawing the whole sheet shifted up by srcY leaves exactly strip t inside the one-tile-high
      // image.
      tile.getGraphics().drawImage(tiles, 0, -srcY, ANCHOR);
      tileImages[t] = tile;
      srcY += tileSize;
    }
    tileFlags = readChunk(7, 1, world);
    return true;
  }

  /**
   * HUD images always come from world 0 of section 1, whatever world is loaded.
   */
  public void loadHudImages() {
    openSection(1);
    hudImages = new Image[entryCount(1)];
    for (int k = 0; k < hudImages.length; k++) {
      hudImages[k] = createImage(readChunk(1, k, 0));
    }
    closeSection();
  }

  public void loadProbTables(int world) {
    openSection(4);
    probTables = new byte[entryCount(4)][];
    for (int k = 0; k < probTables.length; k++) {
      probTables[k] = readChunk(4, k, world);
    }
    closeSection();
  }

  public String[] loadTexts(int world) {
    // Load text and split lines
    byte[] bytes;
    // -1 reads the SystemText.bin resource byte by byte; any other value reads chunk 0 of section
    // 6 of that world.
    if (world == -1) {
      StringBuffer buffer = new StringBuffer();
      try {
        InputStream in = getClass().getResourceAsStream("/SystemText.bin");
        int b;
        while ((b = in.read()) != -1) {
          buffer.append((char) b);
        }
        in.close();
      } catch (Exception e) {
      }
      bytes = buffer.toString().getBytes();
    } else {
      bytes = readChunk(6, 0, world);
    }
    int count = 0;
    // Both passes treat byte 13 or the last byte as a line end, and after a line end the next byte
    // is skipped; each line is decoded as UTF-8, falling back to the default encoding.
    for (int k = 0; k < bytes.length; k++) {
      if (bytes[k] == 13 || k == bytes.length - 1) {
        count++;
      }
    }
    String[] texts = new String[count];
    int start = 0;
    int n = 0;
    for (int k = 0; k < bytes.length; k++) {
      if (bytes[k] == 13 || k == bytes.length - 1) {
        String line;
        try {
          line = new String(bytes, start, k - start, "UTF-8");
        } catch (Exception e) {
          line = new String(bytes, start, k - start);
        }
        texts[n++] = line;
        k++; // Skip the line feed
        start = k + 1;
      }
    }
    return texts;
  }

  /**
   * Draws by state: 1 the level, sprites and bottom bar; 2 and 3 a screen image with the inventory
   * or stats on top; 5 the scrolling text; 9 the current transition frame. Other states leave the
   * canvas untouched.
   */
  public void paint(Graphics g) {
    int x = 0, y = 0;
    if (currentImage != null) {
      // Center image
      x = screenWidth - currentImage.getWidth() >> 1;
      y = screenHeight - currentImage.getHeight() >> 1;
    }
    switch (state) {
      case 1:
        // levelBuffer stays null until updateCamera builds it, so nothing is drawn in state 1
        // before the first camera update.
        if (levelBuffer == null) return;
        if (previousState != state) redrawNeeded = true;
        if (redrawNeeded) {
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Sets the absolute translation to the map offset, whatever translation g had before.
        g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY());
        drawLevelBuffer(g);
        paintSprites(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        drawBottomBar(g);
        break;
      case 2:
      case 3:
        drawScreen(g, x, y);
        drawHud(g, x, y);
        break;
      case 5:
        drawScreen(g, x, y);
        break;
      case 9: {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        setClipRect(g, 0, 0, screenWidth, screenHeight);
        // With no effect running, the screen is filled with the entry's color so the image sits on
        // it.
        if (animState == 0) {
          g.setClip(0, 0, screenWidth, screenHeight);
          if (currentImage != null) {
            g.setColor(queueColor[0]); // Use first color in the queue
            g.fillRect(0, 0, screenWidth, screenHeight);
          }
        }
        if (animState != 0) {
          // Pick a random effect if none is set
          if (queueEffect[0] == -1) queueEffect[0] = randomBelow(9) + 1;
          switch (queueEffect[0]) {
            case 1: {
              // Grows from the center
              int cell = Math.min(screenWidth >> 1, screenHeight >> 1) >> 2;
              int cols = (screenWidth >> 1) / cell;
              int rows = (screenHeight >> 1) / cell;
              g.setClip((screenWidth >> 1) - cols * animState, (screenHeight >> 1) - rows * animState,
                  cols * animState << 1, rows * animState << 1);
              if (++animState >= cell) animState = 0;
              break;
            }
            case 2: {
              // Wipes in from the edges
              int cell = Math.min(screenWidth >> 1, screenHeight >> 1) >> 2;
              int cols = (screenWidth >> 1) / cell;
              int rows = (screenHeight >> 1) / cell;
              // Three edges are filled and drawn here; the right edge only gets its clip set, so
              // the fill after the switch covers it.
              if (currentImage != null) {
                // Top
                g.setClip(0, 0, screenWidth, rows * animState);
                g.setColor(queueColor[0]);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                drawScreen(g, x, y);
                // Bottom
                g.setClip(0, screenHeight - rows * animState, screenWidth, rows * animState);
                g.setColor(queueColor[0]);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                drawScreen(g, x, y);
                // Left
                g.setClip(0, 0, cols * animState, screenHeight);
                g.setColor(queueColor[0]);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                drawScreen(g, x, y);
                // Right
                g.setClip(screenWidth - cols * animState, 0, cols * animState, screenHeight);
              }
              if (++animState >= cell) animState = 0;
              break;
            }
            default:
              animState = 0;
              break;
          }
          if (animState == 0) {
            // That was the last frame
            if (currentImage == levelBuffer) {
              // On the last frame over the level buffer, the clip becomes the map view plus a
              // one-pixel margin.
              g.setClip(-1, -1, visibleWidth + 2, visibleHeight + 1);
            }
            // Sound types 1 and 3 play when the effect ends; types 0 and 2 already played when the
            // entry started.
            if (queueSound[0] != -1 && queueSoundType[0] == 1) playTone(queueSound[0], 9);
            if (queueSound[0] != -1 && queueSoundType[0] == 3) playMelody(queueSound[0], 9, 100);
          }
          if (currentImage == null) {
            g.setColor(0);
          } else {
            g.setColor(queueColor[0]);
          }
          // The last clip set by the effect limits this fill and the drawScreen call below to the
          // revealed area.
          g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        drawScreen(g, x, y);
        break;
      }
      default:
        break;
    }
  }

  public void drawHud(Graphics g, int x, int y) {
    // Draws relative to the screen image's top-left corner x, y: in state 2 the inventory grid and
    // money, otherwise bars and numbers from player fields.
    g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    if (state == 2) {
      // Draw current inventory
      int slot = 0, selected = -1;
      for (int index = 55; index <= 60; index++) {
        int offset = index - 55;
        g.setColor(0xD4D0C8);
        // Slot offset 3 sits in column 1 and row 1, at x 66 + 9 = 75 and y 15 + 9 = 24.
        g.fillRect(66 + offset % 2 * 9, 15 + offset / 2 * 9, 8, 8);
        g.setColor(0);
        g.drawRect(66 + offset % 2 * 9 - 1, 15 + offset / 2 * 9 - 1, 9, 9);
        if (globals[index] != -1) {
          short[] sprite = sprites[globals[index]];
          try {
            // Items are drawn packed by the slot counter, like the packed offsets used in state 2;
            // an exception skips the item without advancing the counter.
            g.drawImage(images[sprite[16]], 66 + slot % 2 * 9, 15 + slot / 2 * 9, ANCHOR);
            if (index == selectedSlot) selected = slot;
            slot++;
          } catch (Exception e) {
          }
        }
      }
      if (selected != -1) {
        g.setColor(0xFFFFFF);
        g.drawRect(66 + selected % 2 * 9 - 1, 15 + selected / 2 * 9 - 1, 9, 9);
      }
      drawNumber(g, 34, 31, globals[50], 4);
    } else {
      // Progress to the next level
      g.setColor(0xFF0000);
      // Bar length is 43 pixels times the progress from levelThresholds[globals[49]] to the next
      // threshold. Example: thresholds 100 and 200 with field 46 at 150 give 21 pixels.
      g.fillRect(48, 51, 43 * (globals[46] - levelThresholds[globals[49]])
          / (levelThresholds[globals[49] + 1] - levelThresholds[globals[49]]), 2);
      g.setColor(0xFF2016);
      // Each short bar is 11 pixels at its full value, scaled by a fixed maximum of 20, 37 or 15.
      g.fillRect(29, 8, 11 * globals[53] / 20, 2);
      g.setColor(0xFF2016);
      g.fillRect(29, 21, 11 * globals[44] / 37, 2);
      g.setColor(0x2016FF);
      g.fillRect(29, 37, 11 * globals[45] / 15, 2);
      g.setColor(0x2016FF);
      g.fillRect(29, 51, 11 * globals[45] / 15, 2);
      drawNumber(g, 75, 35, globals[49] + 1, 2);
      drawNumber(g, 54, 15, globals[46], 5);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
  }

  /**
   * The shown health moves one unit per paint toward the health in globals[17].
   */
  public void drawBottomBar(Graphics g) {
    // Draws the bar below the 104-pixel map view, with health on the left and two counters on the
    // right.
    setClipRect(g, 0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 104, screenWidth, 24);
    g.setColor(0xFFFFFF);
    g.drawRect(0, 104, screenWidth, 24);
    // Slide to new value
    if (shownHealth != globals[17]) {
      if (shownHealth < globals[17]) {
        shownHealth++;
      } else {
        shownHealth--;
      }
    }
    g.drawImage(hudImages[0], screenWidth - 12, 108, ANCHOR);
    g.drawImage(hudImages[1], screenWidth - 36, screenHeight - 20, ANCHOR);
    for (int slot = 0; slot < 5; slot++) {
      if (slotImages[slot] != -1) {
        // Values below -1 pick HUD image -value - 2, so -2 gives hudImages[0]; values of 0 or more
        // pick from images.
        g.drawImage(slotImages[slot] < -1 ? hudImages[-slotImages[slot] - 2] : images[slotImages[slot]], 2 + slot * 9,
            screenHeight - 8, ANCHOR);
      }
    }
    // Bar clipped to the current value
    g.setClip(2, 108, hudImages[3].getWidth() * shownHealth / globals[18], hudImages[3].getHeight());
    // The bar is clipped to shownHealth / globals[18] of its width, so globals[18] must not be 0.
    // Example: a 40-pixel image at health 30 of 60 shows 20 pixels.
    g.drawImage(hudImages[3], 2, 108, ANCHOR);
    drawNumber(g, screenWidth - 12, 117, globals[51], 2);
    drawNumber(g, screenWidth - 36 - 7, screenHeight - 20 + 9, globals[54], 3);
  }

  /**
   * Keeps the view inside the map. Example: a target of -5 becomes 0, and with a 200-pixel map and
   * a 128 view any target above 72 becomes 72.
   */
  public void clampCamera(int targetX, int targetY) {
    this.targetX = targetX;
    this.targetY = targetY;
    // Horizontal
    if (this.targetX < 0) {
      this.targetX = 0;
    } else if (this.targetX + visibleWidth > pixelWidth) {
      this.targetX = pixelWidth - visibleWidth;
    }
    // Vertical
    if (this.targetY < 0) {
      this.targetY = 0;
    } else if (this.targetY + visibleHeight > pixelHeight) {
      this.targetY = pixelHeight - visibleHeight;
    }
  }

  public void centerCamera() {
    // Aim the camera at the player, a bit ahead of the facing direction
    if (globals == null) return;
    // Positions are stored doubled, hence >> 1, and the look-ahead is a quarter of the view.
    // Example: player at pixel 100, view 128 wide, facing 2: x = 100 - 64 + 32 = 68 before
    // clamping.
    int x = (globals[3] >> 1) - halfViewW;
    int y = (globals[4] >> 1) - halfViewH;
    switch (globals[12]) {
      case 0:
        y -= halfViewH >> 1;
        break;
      case 2:
        x += halfViewW >> 1;
        break;
      case 4:
        y += halfViewH >> 1;
        break;
      case 6:
        x -= halfViewW >> 1;
        break;
      default:
        break;
    }
    clampCamera(x, y);
  }

  public void updateCamera(int elapsed) {
    // A missing buffer or a new map part means a full clear and redraw; otherwise only the
    // scrolled edges are drawn below.
    if (levelBuffer == null || cameraDirty) {
      if (levelBuffer == null) {
        miniBuffer = null;
        levelBuffer = null;
        miniBufferGraphics = null;
        levelBufferGraphics = null;
        collectGarbage();
        collectGarbage();
        levelBuffer = Image.createImage(screenWidth + (tileSize << 1), viewHeight + (tileSize << 1)); // Offset edge
        levelBufferGraphics = levelBuffer.getGraphics();
        bufferWidth = levelBuffer.getWidth();
        bufferHeight = levelBuffer.getHeight();
        miniBuffer = Image.createImage(bufferWidth >> 2, bufferHeight >> 2);
        miniBufferGraphics = miniBuffer.getGraphics();
        // With a 128x104 view and tileSize 8, the buffer is 144x120 and the small buffer 36x30,
        // giving 4 x 4 = 16 block offsets. Blocks are indexed col * rows + row, as
        // computeTileOffsets fills them.
        blockOffsetX = new int[levelBuffer.getWidth() / miniBuffer.getWidth() * levelBuffer.getHeight() / miniBuffer.getHeight()];
        blockOffsetY = new int[blockOffsetX.length];
      }
      levelBufferGraphics.setColor(0); // Background
      levelBufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
      cameraDirty = false;
      // The buffer now matches the tile-aligned scroll position, which later shifts are measured
      // from.
      lastCameraX = alignTile(scrollOffsetX);
      lastCameraY = alignTile(scrollOffsetY);
      // Center small maps
      mapOffsetX = Math.max(0, bufferWidth - pixelWidth >> 1);
      mapOffsetY = Math.max(0, bufferHeight - pixelHeight >> 1);
      // Maps smaller than the buffer are centred. Example: buffer 144 wide, level 96 wide: (144 -
      // 96) >> 1 = 24, minus the 8-pixel border gives 16. A gap of one tile or less becomes 0.
      // paint and drawScreen translate by mapOffsetX and mapOffsetY.
      if (mapOffsetX > tileSize) {
        mapOffsetX -= tileSize;
      } else {
        mapOffsetX = 0;
      }
      if (mapOffsetY > tileSize) {
        mapOffsetY -= tileSize;
      } else {
        mapOffsetY = 0;
      }
      // Draw tiles from scrolled position
      drawTiles(levelBufferGraphics, rowStride > visibleCols ? toTile(scrollOffsetX) - 1 : -1,
          rowCount > visibleRows ? toTile(scrollOffsetY) - 1 : -1,
          toTile(bufferWidth) + 2, toTile(bufferHeight) + 2, 0, 0);
    }
    // The camera moves in 50 ms steps of 2 pixels per axis, at most 3 steps per call, and never
    // past the target. Example: 130 ms from a timer of 0 gives 3 steps of movement and leaves the
    // timer at 20.
    scrollTimer -= elapsed;
    byte frames = 3;
    // Not too many steps per frame
    while (scrollTimer < 0 && frames-- > 0) {
      scrollTimer += 50;
      // Horizontal scroll
      if (scrollOffsetX < targetX) {
        scrollOffsetX += 2;
        while (scrollOffsetX > targetX) {
          scrollOffsetX--;
        }
      } else if (scrollOffsetX > targetX) {
        scrollOffsetX -= 2;
        while (scrollOffsetX < targetX) {
          scrollOffsetX++;
        }
      }
      // Vertical scroll
      if (scrollOffsetY < targetY) {
        scrollOffsetY += 2;
        while (scrollOffsetY > targetY) {
          scrollOffsetY--;
        }
      } else if (scrollOffsetY > targetY) {
        scrollOffsetY -= 2;
        while (scrollOffsetY < targetY) {
          scrollOffsetY++;
        }
      }
    }
    // Shift between the aligned position the buffer holds and the new one, always a whole number
    // of tiles.
    int dx = lastCameraX - alignTile(scrollOffsetX);
    int dy = lastCameraY - alignTile(scrollOffsetY);
    if (dx != 0 || dy != 0) {
      // Shift the buffer block by block through the small buffer
      computeTileOffsets(dx >= 0 ? 1 : -1);
      computeTileOffsets(dy >= 0 ? 2 : -2);
      for (int k = 0; k < blockOffsetX.length; k++) {
        miniBufferGraphics.drawImage(levelBuffer, -blockOffsetX[k], -blockOffsetY[k], ANCHOR);
        levelBufferGraphics.drawImage(miniBuffer, blockOffsetX[k] + dx - levelBufferGraphics.getTranslateX(),
            blockOffsetY[k] + dy - levelBufferGraphics.getTranslateY(), ANCHOR);
      }
      // Draw the uncovered tiles
      int tileX = toTile(scrollOffsetX) - 1;
      int tileY = toTile(scrollOffsetY) - 1;
      int fracX = scrollOffsetX - alignTile(scrollOffsetX);
      int fracY = scrollOffsetY - alignTile(scrollOffsetY);
      int colsVisible = visibleCols + 2;
      if (fracX > 0) colsVisible++;
      int rowsVisible = visibleRows + 2;
      if (fracY > 0) rowsVisible++;
      int shiftY = 0;
      if (dy != 0) {
        int rowTile;
        if (dy < 0) {
          // Moving down draws the tile row just below the view at buffer y visibleHeight +
          // tileSize; moving up draws the top border row at y 0.
          shiftY = visibleHeight + tileSize;
          rowTile = toTile(alignTile(scrollOffsetY) + visibleHeight);
        } else {
          rowTile = toTile(scrollOffsetY - tileSize);
        }
        drawTiles(levelBufferGraphics, tileX, rowTile, colsVisible, 1, 0, shiftY);
      }
      if (dx != 0) {
        int firstRow = toTile(scrollOffsetY) - 1;
        int colShiftX;
        int colTile;
        if (dx < 0) {
          colShiftX = visibleWidth + tileSize;
          colTile = toTile(alignTile(scrollOffsetX) + visibleWidth);
        } else {
          colShiftX = 0;
          colTile = toTile(scrollOffsetX - tileSize);
        }
        drawTiles(levelBufferGraphics, colTile, firstRow, 1, rowsVisible, colShiftX, 0);
      }
      lastCameraX = alignTile(scrollOffsetX);
      lastCameraY = alignTile(scrollOffsetY);
    }
  }

  /**
   * Draws a block of map tiles with its top-left tile at xStart, yStart. cols and rows are cut at
   * the map's right and bottom edges; negative columns are skipped but still take up their place.
   */
  public void drawTiles(Graphics g, int lowX, int lowY, int cols, int rows, int xStart, int yStart) {
    if (lowX + cols > rowStride) {
      cols = rowStride - lowX;
    }
    if (lowY + rows > rowCount) {
      rows = rowCount - lowY;
    }
    for (int row = lowY; row < lowY + rows; row++) {
      int tileRowOffset = rowStride * row + lowX;
      int mY = yStart + toPixel(row - lowY);
      int mX = xStart;
      for (int col = lowX; col < lowX + cols; col++) {
        if (col > -1) {
          int m = tileAt(tileRowOffset);
          int strip = m / tilesPerRow;
          // Example with 8 tiles per row and tileSize 8: tile 19 is in strip 2 and is drawn 24
          // pixels to the left, so column 3 falls in the one-tile clip.
          int sx = toPixel(m % tilesPerRow);
          if (m >= 0) {
            saveClip(g);
            g.setClip(mX, mY, tileSize, tileSize);
            g.drawImage(tileImages[strip], mX - sx, mY, ANCHOR);
            restoreClip(g);
          }
        }
        tileRowOffset++;
        mX += tileSize;
      }
    }
  }

  /**
   * dir ±1 fills blockOffsetX and ±2 fills blockOffsetY; a positive dir lists blocks from the
   * right or bottom edge inward, a negative one from the left or top. Example with 36-pixel blocks
   * in a 144 buffer: dir 1 gives 108, 72, 36 and 0 for columns 0 to 3.
   */
  public void computeTileOffsets(int dir) {
    int cols = levelBuffer.getWidth() / miniBuffer.getWidth();
    int rows = levelBuffer.getHeight() / miniBuffer.getHeight();
    if (dir == 1 || dir == -1) {
      // Horizontal
      for (int col = 0; col < cols; col++) {
        for (int row = 0; row < rows; row++) {
          if (dir < 0) {
            blockOffsetX[col * rows + row] = col * miniBuffer.getWidth();
          } else {
            blockOffsetX[col * rows + row] = levelBuffer.getWidth() - (col + 1) * miniBuffer.getWidth();
          }
        }
      }
    }
    if (dir == 2 || dir == -2) {
      // Vertical
      for (int col = 0; col < cols; col++) {
        for (int row = 0; row < rows; row++) {
          if (dir < 0) {
            blockOffsetY[col * rows + row] = row * miniBuffer.getHeight();
          } else {
            blockOffsetY[col * rows + row] = levelBuffer.getHeight() - (row + 1) * miniBuffer.getHeight();
          }
        }
      }
    }
  }

  public void drawLevelBuffer(Graphics g) {
    // Clipped to the map view, so the buffer's extra border never covers the bottom bar.
    g.setClip(0, 0, screenWidth, viewHeight);
    // The buffer sits one tile up and left of the aligned camera. Example: lastCameraX 16,
    // scrollOffsetX 19, tileSize 8 draws it at 16 - 19 - 8 = -11.
    g.drawImage(levelBuffer, lastCameraX - scrollOffsetX - tileSize, lastCameraY - scrollOffsetY - tileSize, ANCHOR);
  }

  // Run a script opcode
  public void onCommand(int opcode) throws Exception {
    // Arguments come off the script stack in reverse push order. Example for opcode 0: the script
    // pushes type, part, x and y, and the new sprite's index is pushed back.
    switch (opcode & 0xff) {
      case 0: { // Create sprite
        short y = popShort();
        short x = popShort();
        short part = popShort();
        pushShort(createSprite(popShort(), part, x, y));
        break;
      }
      case 1: { // Set sprite field
        short value = popShort();
        short field = popShort();
        short sprite = popShort();
        // Fields 11, 12, 13 and 19 go through setters; 17 is capped at field 18 and 51 at 99, the
        // same caps opcode 11 keeps.
        switch (field) {
          case 11:
            setDirection(sprite, value);
            break;
          case 12:
          case 13:
          case 19:
            setSpriteField(sprite, field, value);
            break;
          case 17:
            sprites[sprite][field] = (short) Math.min(value, sprites[sprite][18]);
            break;
          case 51:
            sprites[sprite][field] = (short) Math.min(value, 99);
            break;
          default:
            sprites[sprite][field] = value;
            break;
        }
        break;
      }
      case 2: { // Get sprite field
        short field = popShort();
        short sprite = popShort();
        pushShort(sprites[sprite][field]);
        break;
      }
      case 4: {
        short sprite = popShort();
        // Field 42 of the popped sprite gets the sprite whose script is running.
        sprites[sprite][42] = currentSprite;
        break;
      }
      case 5: // Move to map part
        loadLevelRecord(popShort());
        break;
      case 6: // Level end
        onLevelEnd();
        break;
      case 7: // Show a message
        try {
          short text = popShort();
          // Reloads the world's text chunk for each message and frees it after; indexes outside
          // the list are ignored.
          String[] messages = loadTexts(worldIndex);
          if (inRange(text, 0, messages.length - 1)) {
            showMessage(messages[text]);
          }
          collectGarbage();
          collectGarbage();
          break;
        } catch (Exception e) {
          break;
        }
      case 8: {
        short object = popShort();
        // Resolve special numbers
        if (object == -1) {
          object = findTableValue(0);
        } else if (object == -2) {
          object = findTableValue(1);
        }
        pushShort(object == -1 ? -1 : spawnSprite(object));
        break;
      }
      case 9:
        registerSlot(popShort());
        break;
      case 10: { // Face another sprite
        short target = popShort();
        short sprite = popShort();
        setDirection(sprite, directionTo(sprite, sprites[target][3], sprites[target][4], true));
        break;
      }
      case 11: { // Add to sprite field
        short amount = popShort();
        short field = popShort();
        short sprite = popShort();
        sprites[sprite][field] += amount;
        if (field == 51 && sprites[sprite][field] > 99) {
          sprites[sprite][field] = 99;
          break;
        }
        if (field == 17 && sprites[sprite][field] > sprites[sprite][18]) {
          sprites[sprite][field] = sprites[sprite][18];
        }
        break;
      }
      case 12: { // Find inventory item, else -1
        short item = popShort();
        for (int k = 55; k <= 60; k++) {
          // Matches either a slot's sprite index or that sprite's type, and returns from onCommand
          // at once with the sprite index.
          if (globals[k] == item || globals[k] != -1 && sprites[globals[k]][0] == item) {
            pushShort(globals[k]);
            return;
          }
        }
        pushShort(-1);
        break;
      }
      case 13: { // Check sprite type
        short type = popShort();
        short sprite = popShort();
        // The bounds and null checks turn a bad index into false instead of an exception.
        pushBool(sprite >= 0 && sprites.length > sprite && sprites[sprite] != null && sprites[sprite][0] == type);
        break;
      }
      case 14:
        addToInventory(popShort());
        break;
      case 200: // Random number below the popped value
        pushShort(randomBelow(popShort()));
        break;
      default:
        break;
    }
  }

  /**
   * Keys 4, 6, 2, 8 give actions 0 to 3; 5 and '*' give 8 (action); 0 gives 9 (use); '#' gives
   * 10; 1, 3, 7, 9 give 4 to 7. Other keys give -1.
   */
  public int keyToAction(int key) {
    switch (key) {
      // Raw codes -1 to -4 map the same as the keys 2, 8, 4 and 6.
      case -4:
      case Canvas.KEY_NUM6:
        return 1;
      case -3:
      case Canvas.KEY_NUM4:
        return 0;
      case -2:
      case Canvas.KEY_NUM8:
        return 3;
      case -1:
      case Canvas.KEY_NUM2:
        return 2;
      case Canvas.KEY_POUND:
        return 10;
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM5:
        return 8;
      case Canvas.KEY_NUM0:
        return 9;
      case Canvas.KEY_NUM1:
        return 4;
      case Canvas.KEY_NUM3:
        return 5;
      case Canvas.KEY_NUM7:
        return 6;
      case Canvas.KEY_NUM9:
        return 7;
      default:
        return -1;
    }
  }

  public void keyPressed(int key) {
    if (inputCooldown > 0) return;
    try {
      // Soft keys open the menu
      if ((key == -6 || key == -7 || key == -5) && getGameAction(key) != Canvas.FIRE) {
        nextState = 4;
        return;
      }
    } catch (Exception e) {
    }
    // States 2 and 5 store the game action for the loop; state 22 gives the raw key to
    // keyDirection and stops here.
    if (state != 5 && state != 2) {
      if (state == 22) {
        keyDirection = key;
        return;
      }
    } else {
      gameAction = getGameAction(key);
    }
    int action = keyToAction(key);
    // In the scrolling text the action key closes it through state 6.
    if (action == 8 && state == 5) {
      nextState = 6;
      return;
    }
    if (action == 8) { // Action
      pendingAction = false;
      // Outside the menu and dialogs, the action and use keys only set a flag for the loop; in
      // states 4 and 18 they fall through into keyDirection.
      if (state != 4 && state != 18) {
        pendingAction = true;
        return;
      }
    } else if (action == 9) { // Use
      requestUse = false;
      if (state != 4 && state != 18) {
        requestUse = true;
        return;
      }
    } else if (action == 10) {
      // Cycle level, inventory and stats screens
      action = -1;
      switch (state) {
        case 1:
          nextState = 2;
          break;
        case 2:
          nextState = 3;
          break;
        case 3:
          nextState = 1;
          break;
        default:
          break;
      }
    }
    keyDirection = action;
  }

  public void keyRepeated(int key) {
    if (inputCooldown > 0) return;
    // Repeats matter only for text scrolling and state 22; the soft keys -6 and -7 are not passed
    // on.
    if (state == 5) {
      gameAction = getGameAction(key);
    } else if (state == 22) {
      if (key != -6 && key != -7) {
        keyDirection = key;
        return;
      }
      return;
    }
  }

  public void keyReleased(int key) {
    if (inputCooldown > 0) return;
    if (state == 22) {
      if (key != -6 && key != -7) {
        keyDirection = key;
        return;
      }
      return;
    }
    // Releasing a key outside state 22 clears keyDirection, so the direction holds only while a
    // key is down.
    keyDirection = -1;
  }

  public void commandAction(Command c, Displayable d) {
    // In a dialog (state 18), priority 2 answers 1 and priorities 3, 6 and 7 answer 0, and state
    // 19 then acts on the answer; priority 8 quits through state 11.
    switch (c.getPriority()) {
      case 0: // Select
        if (menuList != null) menuCursor = (byte) menuList.getSelectedIndex();
        break;
      case 2:
      case 3:
      case 6:
      case 7:
        if (state == 18) {
          // Go back to the previous screen
          nextState = 19;
          commandChoice = c.getPriority() == 2 ? 1 : 0;
          break;
        }
        if (state == 22) {
          // State 22 takes the same answers, leading to 23 on OK and to 20 otherwise.
          commandChoice = c.getPriority() == 2 ? 1 : 0;
          nextState = (byte) (commandChoice == 1 ? 23 : 20);
        }
        break;
      case 8: // Exit
        nextState = 11;
        break;
      default:
        break;
    }
  }

  public void setThreadPriority(int priority) {
    animThread.setPriority(priority);
  }

  public void startLevel(boolean reset) {
    // Queues a fade into the level: image -1 (the level buffer), effect 2, screen type 3, next
    // state 1. With reset the queue is emptied so this entry starts at once; without it, the entry
    // waits behind queued screens.
    if (reset) queueSize = 0;
    queueTransition(-1, 1, 2, 3, 1, 0, -1, 0);
    transitionQueued = true;
    pendingAction = false;
  }

  public void queueTransition(int image, int delay, int type, int screen, int next, int bgColor, int sound, int soundType) {
    // A full queue drops the new entry and leaves progressPercent unchanged. Only an entry into an
    // empty queue starts right away: it loads the image, plays a sound of type 0 or 2 and enters
    // state 9. next is written even for an entry that only waits, so the last queued entry decides
    // where the queue leads.
    if (queueSize < maxQueue) {
      queueImageIds[queueSize] = image;
      queueEffect[queueSize] = type;
      queueDelay[queueSize] = delay;
      queueColor[queueSize] = bgColor;
      queueSound[queueSize] = sound;
      queueSoundType[queueSize] = soundType;
      queueSize++;
      if (queueSize == 1) {
        // The queue was empty before
        try {
          currentImage = getLevelImage(image);
        } catch (Exception e) {
        }
        if (sound != -1 && soundType == 0) playTone(sound, 9);
        if (sound != -1 && soundType == 2) playMelody(sound, 9, 100);
        nextState = 9;
        // state is set directly as well as through nextState, so paint and the rest of this frame
        // already see state 9.
        state = 9;
        screenType = (byte) screen;
        fadeValue = delay;
        pendingAction = false; // Ignore button press
        onEnter();
        display.setCurrent(this);
        animState = 1;
        if (type == 0) redrawNeeded = true;
      }
      progressPercent = (byte) next;
    }
  }

  public synchronized Image getLevelImage(int num) {
    // -2 returns the current image, a repeat of the loaded number returns it without reloading,
    // and -1 returns the level buffer after building or redrawing it. Other numbers load the path
    // in imagePaths, falling back to imagePaths[1] and then to a 1x1 image.
    if (num == -2) return currentImage;
    if (currentImage != null && num == currentImageId && num != -1) {
      currentImageId = num;
      return currentImage;
    }
    // Free memory
    currentImage = null;
    collectGarbage();
    currentImageId = num;
    if (num == -1) {
      // The level view itself
      if (levelBuffer == null || cameraDirty) {
        try {
          updateCamera(-1);
        } catch (Exception e) {
        }
      }
      return levelBuffer;
    }
    Image image;
    try {
      collectGarbage();
      if (imagePaths[num] == null) return null;
      image = Image.createImage(imagePaths[num]);
    } catch (Exception e) {
      try {
        image = Image.createImage(imagePaths[1]);
      } catch (Exception e1) {
        image = Image.createImage(1, 1);
      }
    }
    collectGarbage();
    return image;
  }

  public void resetCache(int front) {
    // Only frees memory, running collectGarbage twice.
    collectGarbage();
    collectGarbage();
  }

  public void showDialog(String title, String message, int next, int back) {
    // Shows OK (priority 2) when next is not -1 and cancel (priority 3) when back is not -1, then
    // waits in state 18; state 19 goes to next on OK and to back otherwise.
    commandChoice = -1;
    menuCursor = (byte) next;
    returnState = (byte) back;
    fromMenu = true;
    form = new Form(title);
    form.append(message);
    form.setCommandListener(this);
    if (next != -1) form.addCommand(commands[2]);
    if (back != -1) form.addCommand(commands[3]);
    display.setCurrent(form);
    nextState = 18;
  }

  public void flushScreen() {
    // Force the screen to be drawn now
    redrawNeeded = true;
    repaint();
    serviceRepaints();
    Thread.yield();
  }

  public void drawText(Graphics g, int x, int y, String text, int color, Font font) {
    // The color is put back afterward, but the font stays set on g.
    int old = g.getColor();
    if (font == null) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, x, y, ANCHOR);
    // Reset color
    g.setColor(old);
  }

  public void drawWrappedText(Graphics g, int x, int y, int textBoxWidth, int align, String text, int color, Font font) {
    if (font == null) {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    String[] lines;
    // Text that fits the box stays one line; longer text is wrapped by width. Lines are stacked by
    // font height.
    if (font.stringWidth(text) > textBoxWidth) {
      lines = wrapText(text, '\0', textBoxWidth, font);
    } else {
      lines = new String[1];
      lines[0] = text;
    }
    for (int line = 0; line < lines.length; line++) {
      int lineX = 0;
      switch (align) {
        case 1: // Right align
          lineX = textBoxWidth - font.stringWidth(lines[line]);
          break;
        case 2: // Centered
          // Example: centering a 40-pixel line in a 120-pixel box shifts it by (120 - 40) >> 1 =
          // 40.
          lineX = textBoxWidth - font.stringWidth(lines[line]) >> 1;
          break;
        default:
          break;
      }
      drawText(g, x + lineX, y + line * font.getHeight(), lines[line], color, font);
    }
  }

  public void drawScrollList(Graphics g, int x, int y) {
    // Draws the underlined title centered above the box, the lines from scrollOffset that fit, and
    // the footer below. visibleLines counts the drawn lines, which state 5 uses as its scroll
    // limit, and red triangles at the right edge show that lines lie above or below.
    int lineY = textY;
    int line = scrollOffset;
    int height = textFont.getHeight();
    int step = height;
    g.setFont(textFont);
    Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    visibleLines = 0;
    int w = screenWidth;
    if (currentImage != null) {
      w = currentImage.getWidth();
    }
    drawText(g, x + (w - titleFont.stringWidth(titleText) >> 1), textY + y - 10, titleText, textColor, titleFont);
    if (scrollOffset > 0) {
      // Up arrow
      g.setColor(0xC00000);
      for (int k = 0; k < 6; k++) {
        g.drawLine(textX + textWidth + x - k, textY + y + k, textX + textWidth + x + k, textY + y + k);
      }
    }
    g.setColor(textColor);
    g.drawLine(x + (w - titleFont.stringWidth(titleText) >> 1), textY + y,
        x + (w - titleFont.stringWidth(titleText) >> 1) + titleFont.stringWidth(titleText), textY + y);
    // Draw as much text as fits
    while (height < textHeight && line < textLines.length) {
      // Negative line numbers left by a delayed start take up rows but draw nothing.
      if (line >= 0 && line < textLines.length) {
        drawText(g, textX + x, lineY + y + 5, textLines[line], textColor, textFont);
      }
      line++;
      lineY += step;
      height += step;
      visibleLines++;
    }
    if (scrollOffset + visibleLines < textLines.length) {
      // Down arrow
      g.setColor(0xC00000);
      for (int k = 0; k < 6; k++) {
        g.drawLine(textX + textWidth + x - k, textY + textHeight + y - k, textX + textWidth + x + k, textY + textHeight + y - k);
      }
    }
    drawText(g, x + (w - titleFont.stringWidth(footerText) >> 1), textY + textHeight + y, footerText, textColor, titleFont);
  }
  
  public String[] wrapText(String text, char breakChar, int textWidth, Font font) {
    // Splits text into at most 100 lines and keeps wrappingText true meanwhile. With breakChar
    // '\0' a line runs while its pixel width fits; with another breakChar the scan goes on until
    // that character, over up to four times as many characters.
    wrappingText = true;
    if (font == null) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int length = text.length();
    int count = 0;
    String[] lines = new String[100];
    boolean wrapEnd = breakChar == '\0';
    // Example: a 100-pixel box with a 2-pixel 'i' scans 50 characters per line, or 200 with a
    // break character.
    int searchChars = Math.max(textWidth / font.stringWidth("i") * (wrapEnd ? 1 : 4), 1);
    char[] input = text.toCharArray();
    int offset = 0;
    while (length > 0 && count < 100) {
      int lineWidth = 0;
      length = Math.min(searchChars, input.length - offset);
      int breakAt = -1;
      int newlineAt = -1;
      int spaceAt = -1;
      if (length <= 0) {
        break;
      }
      for (int k = 0; k < length && (!wrapEnd && breakAt == -1 || lineWidth < textWidth) && newlineAt == -1;
          lineWidth += font.charWidth(input[offset + k]), k++) {
        char c = input[offset + k];
        if (c == ' ') {
          spaceAt = k;
        } else if (newlineAt == -1 && c == '\n') {
          newlineAt = k;
        } else if (breakAt == -1 && c == breakChar) {
          breakAt = k;
        } else if (breakAt == -1 && k == length - 1 && offset + length == input.length) {
          // Last word of the text
          breakAt = k + 1;
        }
      }
      // A break character wins over a newline, and a newline over the last space; the cut
      // character is dropped because offset skips one past it.
      if (spaceAt > -1) {
        length = spaceAt;
      }
      if (newlineAt > -1) {
        length = newlineAt;
      }
      if (breakAt > -1) {
        length = breakAt;
      }
      lines[count] = new String(input, offset, length);
      offset += length + 1;
      count++;
      repaint();
    }
    String[] res = new String[count];
    System.arraycopy(lines, 0, res, 0, count);
    wrappingText = false;
    redrawNeeded = true;
    return res;
  }
  
  public void showMessage(String message) {
    // Shows the message over background image 0 with an empty title and footer; closing it returns
    // to the level through state 6 and startLevel.
    showTextScreen(7, 2, 7, 2, 0, message, "", "", 0, 1, null, -1);
  }
  
  /**
   * Sets up the scrolling text screen: loads the background, fits the box inside it and the
   * screen, wraps the text and queues a transition with effect 1 and screen type 7 into state 5.
   * The queue is emptied first so the text shows at once; closing it leads to next through state
   * 6.
   */
  public void showTextScreen(int offsetX, int offsetY,
                             int textBoxOffsetX, int textBoxOffsetY,
                             int background, String text,
                             String title, String footer,
                             int delay, int next, Font font, int color) {
    gameAction = 0;
    resetCache(33);
    display.setCurrent(this);
    currentImage = getLevelImage(background); // Background
    int width, height;
    if (currentImage != null) {
      width = currentImage.getWidth() - offsetX - textBoxOffsetX;
      height = currentImage.getHeight() - offsetY - textBoxOffsetY;
      // An image wider than the screen is drawn centered and cropped, so the box is pushed into
      // its visible part. Example: a 176-pixel image on a 128 screen gives offsetX of at least 27
      // and width of at most 118.
      if (screenWidth < currentImage.getWidth()) {
        // Keep the text on screen
        offsetX = Math.max(offsetX, (currentImage.getWidth() - screenWidth >> 1) + 3);
        width = Math.min(width, screenWidth - 10);
        offsetY = Math.max(offsetY, (currentImage.getHeight() - screenHeight >> 1) + 9);
        height = Math.min(height, screenHeight - 17);
      }
    } else {
      width = screenWidth - offsetX - textBoxOffsetX;
      height = screenHeight - offsetY - textBoxOffsetY;
    }
    textNextState = (byte) next;
    textX = offsetX;
    textY = offsetY;
    textWidth = width;
    textHeight = height;
    scrollOffset = 0;
    scrollDelay = delay;
    titleText = title;
    footerText = footer;
    if (delay > 0) {
      // Delay before scrolling
      scrollCounter = delay;
      // The text starts ten lines below the top of the box and rises one line every delay ms.
      scrollOffset = -10;
    }
    textColor = color;
    if (font == null) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    textFont = font;
    textLines = wrapText(text, '\0', textWidth, textFont);
    animState = 1;
    queueSize = 0;
    queueTransition(background, 1, 1, 7, 5, 0, -1, 0);
  }
  
  public void clearText() {
    textLines = null;
    footerText = null;
    titleText = null;
    textFont = null;
    textColor = 0;
    collectGarbage();
    collectGarbage();
  }
  
  /**
   * Draws the background, then the overlay chosen by screenType. The background is the level with
   * sprites and bottom bar when currentImage is the level buffer, the image at x, y otherwise, or
   * a fill in queueColor[0] when there is no image. Screen type 7 and state 5 draw the scrolling
   * text.
   */
  public void drawScreen(Graphics g, int x, int y) {
    int width = screenWidth;
    int h = screenHeight;
    if (currentImage != null) {
      width = currentImage.getWidth();
      h = currentImage.getHeight();
      if (currentImage == levelBuffer) {
        // Draw the level behind the text
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.translate(mapOffsetX - g.getTranslateX(), mapOffsetY - g.getTranslateY());
        drawLevelBuffer(g);
        paintSprites(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        drawBottomBar(g);
        // The clip the caller set is restored after the level drawing changed it.
        g.setClip(cx, cy, cw, ch);
      } else {
        g.drawImage(currentImage, x, y, ANCHOR);
      }
    } else {
      g.setColor(queueColor[0]); // Use first color in the queue
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (screenType == 2) {
      // Types 2 and 0 differ only in the heading text; both show fields 46, 49 + 1 and 54 on
      // centered rows at -25, -5, +10 and +25 from the middle.
      drawWrappedText(g, x, y + (h >> 1) - 25, width, 2, labels[32], -1,
          Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
      drawWrappedText(g, x, y + (h >> 1) - 5, width, 2, labels[14] + " " + globals[46], -1, null);
      drawWrappedText(g, x, y + (h >> 1) + 10, width, 2, labels[74] + " " + (globals[49] + 1), -1, null);
      drawWrappedText(g, x, y + (h >> 1) + 25, width, 2, labels[38] + " " + globals[54], -1, null);
    } else if (screenType == 0) {
      drawWrappedText(g, x, y + (h >> 1) - 25, width, 2, labels[33], -1,
          Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
      drawWrappedText(g, x, y + (h >> 1) - 5, width, 2, labels[14] + " " + globals[46], -1, null);
      drawWrappedText(g, x, y + (h >> 1) + 10, width, 2, labels[74] + " " + (globals[49] + 1), -1, null);
      drawWrappedText(g, x, y + (h >> 1) + 25, width, 2, labels[38] + " " + globals[54], -1, null);
    } else if (screenType != 7 && state != 5) {
      if (screenType == 4) {
        // Two lines of the about text
        if (textLines != null && scrollLine > -1) {
          if (textLines.length > scrollLine) {
            drawWrappedText(g, x, y + (h >> 1) - 15, width, 2, textLines[scrollLine], textColor,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
          }
          if (textLines.length > scrollLine + 1) {
            drawWrappedText(g, x, y + (h >> 1) + 15, width, 2, textLines[scrollLine + 1], textColor, textFont);
          }
        }
      } else if (screenType == 1 || screenType == 8) {
        // Loading screen with progress bar
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawWrappedText(g, x, y + (h >> 1), width, 2, statusLabel + " " + (levelIndex + 1), textColor,
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        g.drawRect(10, y + (screenHeight >> 1) + 20, screenWidth - 20, 5);
        // Example: progress 50 on a 128 screen fills 54 of the 108-pixel bar.
        g.fillRect(10, y + (screenHeight >> 1) + 20, (screenWidth - 20) * progressPercent / 100, 5);
      }
    } else {
      drawScrollList(g, x, y);
    }
  }

  public final void drawNumber(Graphics g, int x, int y, int number, int digits) {
    // Draws exactly digits digits from the digit strip with a 6x7 clip each on a 7-pixel pitch;
    // negative numbers show as 0, and % 10 keeps each digit within the strip.
    if (number < 0) {
      number = 0;
    }
    int rest = number;
    saveClip(g);
    setClipRect(g, 0, -g.getTranslateY(), screenWidth, screenHeight);
    for (int k = digits - 1; k >= 0; k--) {
      int d = rest / powersOf10[k];
      rest -= d * powersOf10[k];
      // Digit strip offset
      int xOff = d % 10 * 6;
      intersectClip(g, x, y, 6, 7);
      g.drawImage(hudImages[5], x - xOff, y, ANCHOR);
      x += 7;
    }
    restoreClip(g);
  }

  /**
   * The sound methods do nothing here, so transition sounds are silent.
   */
  public final void playTone(int note, int duration) {
  }

  public final void playMelody(int note, int duration, int bpm) {
  }
  
  /**
   * Called by queueTransition when a transition starts; empty here.
   */
  public void onEnter() {
  }
  
  public void buildMenu() {
    // Build the title menu
    String[] names = new String[11];
    byte[] actions = new byte[11];
    int n = 0;
    if (!gameFinished && (hasSave || newGame)) {
      names[n] = labels[62];
      actions[n] = 12;
      n++;
    }
    names[n] = labels[61];
    actions[n] = 7;
    n++;
    names[n] = labels[15];
    actions[n] = 15;
    n++;
    if (hasSave) {
      names[n] = labels[63];
      actions[n] = 14;
      n++;
    }
    names[n] = labels[29];
    actions[n] = 17;
    n++;
    names[n] = labels[60];
    actions[n] = 11;
    n++;
    menuLabels = (String[]) resizeArray(names, n);
    menuActions = (byte[]) resizeArray(actions, n);
  }
  
  public void saveGame(int mode) {
    // Save the game to local storage
    try {
      RecordStore store = RecordStore.openRecordStore("game", true);
      if (store.getNumRecords() > 0) {
        closeStore(store);
        RecordStore.deleteRecordStore("game");
        store = RecordStore.openRecordStore("game", true);
      }
      if (mode == 3) {
        // No save
        hasSave = false;
        closeStore(store);
        return;
      }
      byte[] data = new byte[150];
      int pos = 0;
      // Example: a field holding 300 is stored as the bytes 44 and 1.
      data[pos++] = (byte) (mode & 0xff);
      globals[3] = (short) levelIndex;
      globals[4] = (short) worldIndex;
      for (int k = 0; k < globals.length; k++) {
        data[pos++] = (byte) (globals[k] & 0xff);
        data[pos++] = (byte) (globals[k] >> 8 & 0xff);
      }
      store.addRecord(data, 0, pos);
      closeStore(store);
      hasSave = true;
      if (mode != 0) {
        gameFinished = true;
        newGame = false;
      }
    } catch (Exception e) {
      // A storage failure shows a dialog, and the prefs are still written afterward.
      showDialog(labels[20], labels[21], 4, -1);
    }
    savePrefs();
  }
  
  /**
   * Returns record 1 of the "game" store, or null on failure; hide suppresses the error dialog.
   */
  public byte[] readGame(boolean hide) {
    // Returns raw game record from local storage
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("game", true);
      byte[] record = store.getRecord(1);
      closeStore(store);
      return record;
    } catch (Exception e) {
      if (store != null) closeStore(store);
      if (!hide) {
        showDialog(labels[22], labels[23], 4, -1);
      }
      return null;
    }
  }
  
  /**
   * check only reads the mode byte; otherwise the stored fields become the player sprite at index
   * 0 and globals, and levelIndex and worldIndex come back from fields 3 and 4. Returns the mode
   * byte, or -1 when no save can be read.
   */
  public int loadSave(boolean check) {
    int status;
    try {
      byte[] data = readGame(check);
      int pos = 0;
      status = data[pos++] & 0xff;
      // Read in shorts
      short[] saved = new short[data.length - pos >> 1];
      for (int k = 0; k < saved.length; k++) {
        saved[k] = (short) (data[pos++] & 0xff);
        // The compound add casts back to short, so the pair 255, 255 comes back as -1.
        saved[k] += (data[pos++] & 0xff) << 8;
      }
      if (!check) {
        // Restore the player
        playerSprite = 0;
        sprites[playerSprite] = saved;
        globals = saved;
        initPlayer(playerSprite);
        levelIndex = globals[3];
        worldIndex = globals[4];
      }
    } catch (Exception e) {
      if (!check) {
        showDialog(labels[22], labels[23], 4, -1);
      }
      status = -1;
    }
    return status;
  }
  
  /**
   * Rewrites "prefs" as two records: playerId and elapsedSeconds as little-endian ints, then the
   * name bytes or an empty record. Failures are ignored.
   */
  public void savePrefs() {
    try {
      RecordStore store = RecordStore.openRecordStore("prefs", true);
      if (store.getNumRecords() > 0) {
        closeStore(store);
        RecordStore.deleteRecordStore("prefs");
        store = RecordStore.openRecordStore("prefs", true);
      }
      byte[] data = new byte[9];
      int pos = 0;
      data[pos++] = (byte) (playerId & 0xff);
      data[pos++] = (byte) (playerId >> 8 & 0xff);
      data[pos++] = (byte) (playerId >> 16 & 0xff);
      data[pos++] = (byte) (playerId >> 24 & 0xff);
      data[pos++] = (byte) (elapsedSeconds & 0xff);
      data[pos++] = (byte) (elapsedSeconds >> 8 & 0xff);
      data[pos++] = (byte) (elapsedSeconds >> 16 & 0xff);
      data[pos++] = (byte) (elapsedSeconds >> 24 & 0xff);
      store.addRecord(data, 0, data.length);
      // Player name
      if (playerName != null) {
        store.addRecord(playerName.getBytes(), 0, playerName.length());
      } else {
        store.addRecord(null, 0, 0);
      }
      closeStore(store);
    } catch (Exception e) {
    }
  }
  
  public void loadPrefs() {
    try {
      // With create set to false a missing store throws, and the fields keep their defaults.
      RecordStore store = RecordStore.openRecordStore("prefs", false);
      if (store.getNumRecords() >= 1) {
        try {
          byte[] data = store.getRecord(1);
          int pos = 0;
          playerId = readIntLE(data, pos);
          pos += 4;
          elapsedSeconds = readIntLE(data, pos);
          byte[] name = store.getRecord(2);
          if (name != null) playerName = new String(name);
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
    // -1 means no save, 0 a game in progress, and any other mode a finished game.
    int status = loadSave(true);
    hasSave = status != -1;
    gameFinished = hasSave && status != 0;
  }
  
  /**
   * RMS counts opens, so closeRecordStore is repeated until the store reports it is not open;
   * other exceptions lead to another try.
   */
  public void closeStore(RecordStore store) {
    // Close until the store reports it is closed
    boolean closed = false;
    while (!closed) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreNotOpenException e) {
        closed = true;
      } catch (Exception e) {
      }
    }
  }
  
  /**
   * Keeps at most 20 upper-cased characters. Letters and digits pass; any other character becomes
   * 'a' plus each hex nibble of its low byte. Example: a space (0x20) becomes "ca" and '-' (0x2D)
   * becomes "cn".
   */
  public String urlEncode(String text) {
    if (text == null) return "";
    if (text.length() > 20) text = text.substring(0, 20);
    String textUC = text.toUpperCase();
    StringBuffer buffer = new StringBuffer();
    for (int k = 0; k < textUC.length(); k++) {
      char c = textUC.charAt(k);
      if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
        buffer.append(c);
      } else {
        // Other characters become two letters from their low byte
        buffer.append((char) ('a' + (c >> 4 & 0xf)));
        buffer.append((char) ('a' + (c & 0xf)));
      }
    }
    return buffer.toString();
  }
  
  /**
   * Accepts 3 to 10 characters after trimming, each a letter, digit, space, '-', '.' or '_';
   * lowercase passes because the test runs on the upper-cased name.
   */
  public boolean isValidName(String name) {
    String upper = name.trim().toUpperCase();
    int length = upper.length();
    if (length >= 3 && length <= 10) {
      for (int k = 0; k < upper.length(); k++) {
        char c = upper.charAt(k);
        if ((c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != ' ' && c != '-' && c != '.' && c != '_') {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public void advanceLevel() {
    // Before the superclass raises the level, shows system text 75 followed by the difference
    // between the next and current levelHealth entries.
    showMessage(loadTexts(-1)[75] + (levelHealth[globals[49] + 1] - levelHealth[globals[49]]));
    collectGarbage();
    collectGarbage();
    super.advanceLevel();
  }
}
