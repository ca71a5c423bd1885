package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.gui.JFontChooser;
import de.galbevo.firstspirit.client.ui.NotificationPopup;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Job 9: the Swing parts' demo mains open their windows (skipped without a display). */
public class SwingDemosTest {

  private static final String[] NO_ARGS = new String[0];

  @Before
  public void needsDisplay() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void disposeAll() throws Exception {
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
    // Resets to Metal so that a look and feel set by a demo does not carry into later tests.
    UIManager.setLookAndFeel(new MetalLookAndFeel());
  }

  @Test
  public void framesOfDemoMainsShow() throws Exception {
    // awaitShowing disposes each frame before the next demo opens, so the next wait cannot match
    // an earlier frame.
    WideComboBox.main(NO_ARGS);
    awaitShowing(JFrame.class);
    FsMultiSplitPane.main(NO_ARGS);
    awaitShowing(JFrame.class);
    NotificationPopup.main(NO_ARGS);
    awaitShowing(JFrame.class);
    FsDatePicker.main(NO_ARGS);
    awaitShowing(JFrame.class);
    FsMenu.main(NO_ARGS);
    awaitShowing(JFrame.class);
    // This demo takes two arguments, given here.
    RestrictedTextField.main(new String[] {"allowed", "abc"});
    awaitShowing(JFrame.class);
    TooltipWindowManager.main(NO_ARGS);
    awaitShowing(JFrame.class);
  }

  @Test
  public void modalDialogsShow() throws Exception {
    // these mains call System.exit once the dialog closes, so their dialog is opened the same way
    startModal(() -> JFontChooser.showDialog(null, "Auswahl!", "Beispieltext", Font.decode("Arial")));
    awaitShowing(JDialog.class);
    startModal(() -> CMSDialog.showYesNoDialog(null, "test title", "test message\ntest"));
    awaitShowing(JDialog.class);
    // The dialog is shown by getResultValues, so the call runs on the modal thread.
    startModal(() -> new ListInputDialog((JFrame) null, System.getProperties().keySet().toArray(), "test", "test", true).getResultValues());
    awaitShowing(JDialog.class);
    // PropertyDialog's main itself, in a JVM of its own (see main below)
    final Process demo = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), SwingDemosTest.class.getName())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Allows 60 s for a new JVM to start, show the dialog and exit. destroyForcibly ends the
    // process either way.
    try {
      assertTrue("PropertyDialog demo ended", demo.waitFor(60, TimeUnit.SECONDS));
      assertEquals("exit code of PropertyDialog demo", 0, demo.exitValue());
    } finally {
      demo.destroyForcibly();
    }
  }

  /** Runs PropertyDialog's main; it exits with 0 once its dialog has shown and is closed, else 1. */
  public static void main(final String[] args) throws Exception {
    // Opened from a daemon thread, so main goes on to wait while the modal dialog blocks that
    // thread.
    startModal(() -> PropertyDialog.main(NO_ARGS));
    // Disposing the dialog lets PropertyDialog's main finish. If no dialog shows, the assertion
    // error ends main and the JVM exits with 1.
    awaitShowing(JDialog.class);
  }

  /**
   * A daemon thread, so a modal dialog still open there does not keep the JVM alive.
   */
  private static void startModal(final Runnable opener) {
    final Thread thread = new Thread(opener, "modal demo");
    thread.setDaemon(true);
    thread.start();
  }

  /** Waits up to 10 s for a showing window of the type, then disposes every window. */
  private static void awaitShowing(final Class<? extends Window> type) throws InterruptedException {
    boolean showing = false;
    // Polls every 100 ms, up to 100 times (about 10 s), and stops after the first poll that sees a
    // showing window.
    for (int i = 0; i < 100 && !showing; i++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        showing |= type.isInstance(window) && window.isShowing();
      }
    }
    // Disposes every window even on a timeout, before asserting, so no window leaks into the next
    // wait.
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
    assertTrue(type.getSimpleName() + " showing", showing);
  }
}
