package emulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class HighScoresTest {
  Process server;

  /**
   * Port 0 lets the system pick a free port. The socket is closed so the server can bind it.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @After
  public void stopServer() {
    // This runs after a failed test too, so no server outlives it.
    if (server != null) server.destroy();
  }

  /**
   * Gives label/text. An unset label prints as "null" in the concatenation.
   */
  static String text(Form form, int item) {
    StringItem s = (StringItem) form.get(item);
    return s.getLabel() + "/" + s.getText();
  }

  /** The dialog on screen: its text, then the commands it offers (2 OK, 3 Cancel). */
  static String dialog(BoidsCanvas c) {
    // Only a dialog has a StringItem without a label first: the name form starts with its text
    // field and the table with "You".
    Phone.waitFor("a dialog", () -> c.state == 18 && c.display.getCurrent() == c.form
        && c.form.get(0) instanceof StringItem && c.form.get(0).getLabel() == null);
    return ((StringItem) c.form.get(0)).getText() + " " + c.menuCursor + "/" + c.returnState;
  }

  @Test
  public void namesAreRegisteredAndScoresSentToTheServer() throws Exception {
    int port = freePort();
    server = new ProcessBuilder("python3", "stubs/score-server/score_server.py", "" + port).redirectErrorStream(true)
        .redirectOutput(new File("target/score-server.log")).start();
    // As the proxy, the server gets the MIDlet's HTTP requests whatever host they name.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
    Phone phone = new Phone();
    BoidsCanvas c = phone.newGame().canvas;
    c.globals[46] = 120;
    phone.finishLevel1();
    // The soft key -6 leaves the level for the menu.
    phone.key(-6);
    phone.choose("High scores");
    // A wrong name gives a dialog and the form again
    Phone.waitFor("the name form", () -> c.state == 18 && c.display.getCurrent() == c.form && c.nameField != null);
    // '|' is not among the allowed characters.
    c.nameField.setString("A|B");
    phone.answer(2);
    assertEquals("A name has 3 to 10 letters, digits, spaces or - . _ 27/4", dialog(c));
    phone.answer(2);
    Phone.waitFor("the name form", () -> c.state == 18 && c.nameField != null);
    c.nameField.setString("Anna B");
    phone.answer(2);
    // Registered: the id is kept in the prefs; the score is sent and the table shown
    Phone.waitFor("the table", () -> c.state == 18 && c.form.size() == 8);
    // The first name registered gets id 1.
    assertEquals(1, c.playerId);
    assertEquals(1, c.readIntLE(RecordStore.openRecordStore("prefs", false).getRecord(1), 0));
    assertEquals("You/null", text(c.form, 0));
    assertEquals("Place 1, Score 120/Anna B", text(c.form, 1));
    assertEquals("Place 1, Score 120/ANNA B", text(c.form, 3));
    // Items 3 to 7 are the top five, and empty places show score 0 and "-".
    assertEquals("Place 5, Score 0/-", text(c.form, 7));
    // 6 is Back.
    phone.answer(6);
    // An error reply shows its message
    c.playerId = 5;
    phone.choose("High scores");
    assertEquals("Unknown player 4/-1", dialog(c));
    phone.answer(2);
    // With no server answering (one that drops every connection, so that no direct connection is
    // tried either), the no-connection dialog offers retry and Cancel
    server.destroy();
    // It accepts and closes at once, so each request fails quickly instead of waiting for a
    // timeout.
    ServerSocket dropping = new ServerSocket(0);
    new Thread(() -> {
      while (true) {
        try {
          dropping.accept().close();
        } catch (Exception e) {
          return;
        }
      }
    }).start();
    System.setProperty("http.proxyPort", "" + dropping.getLocalPort());
    phone.choose("High scores");
    assertEquals(c.labels[35] + " 14/4", dialog(c));
    phone.answer(2);
    // Time for the retry to fail and bring the same dialog back.
    Phone.pause(300);
    assertEquals(c.labels[35] + " 14/4", dialog(c));
    // Cancel stops retrying and goes back to the menu.
    phone.answer(3);
    phone.menu();
    dropping.close();
  }
}
