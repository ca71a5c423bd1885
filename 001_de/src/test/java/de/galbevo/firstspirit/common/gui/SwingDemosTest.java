package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.JFontChooser;
import de.galbevo.firstspirit.client.ui.NotificationPopup;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.security.Permission;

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
    UIManager.setLookAndFeel(new MetalLookAndFeel());
  }

  @Test
  public void framesOfDemoMainsShow() throws Exception {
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
    startModal(() -> new ListInputDialog((JFrame) null, System.getProperties().keySet().toArray(), "test", "test", true).getResultValues());
    awaitShowing(JDialog.class);
    // PropertyDialog's main itself, with its System.exit turned into an exception while it runs
    final SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(final Permission permission) {
      }

      @Override
      public void checkExit(final int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      final Thread main = startModal(() -> {
        try {
          PropertyDialog.main(NO_ARGS);
        } catch (SecurityException exit) {
          // its System.exit after the dialog closed
        }
      });
      awaitShowing(JDialog.class);
      main.join(10000);
    } finally {
      System.setSecurityManager(before);
      LookUp.unregister(CMSResourceBundle.getResourceBundle());
    }
  }

  private static Thread startModal(final Runnable opener) {
    final Thread thread = new Thread(opener, "modal demo");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** Waits up to 10 s for a showing window of the type, then disposes every window. */
  private static void awaitShowing(final Class<? extends Window> type) throws InterruptedException {
    boolean showing = false;
    for (int i = 0; i < 100 && !showing; i++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        showing |= type.isInstance(window) && window.isShowing();
      }
    }
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
    assertTrue(type.getSimpleName() + " showing", showing);
  }
}
