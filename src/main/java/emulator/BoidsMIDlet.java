package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the program: creates the game canvas once and runs its thread.
 */
public class BoidsMIDlet extends MIDlet {
  public BoidsCanvas canvas;

  public void startApp() {
    // startApp runs again on every resume from pause, so the canvas and its thread are made only
    // the first time.
    if (canvas == null) {
      canvas = new BoidsCanvas(this, Display.getDisplay(this));
      canvas.startThread();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (canvas != null) canvas.stopThread();
  }

  /**
   * Called on Exit by state 11 and again when run ends, so only the first call ends the MIDlet.
   */
  public synchronized void quit() {
    if (canvas == null) return;
    destroyApp(true);
    canvas = null;
    notifyDestroyed();
  }
}
