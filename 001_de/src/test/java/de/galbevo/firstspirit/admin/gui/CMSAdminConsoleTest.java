package de.galbevo.firstspirit.admin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.login.ConnectionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Job 3: the admin console builds its main window and asks for the server in its login window; quitting there ends it. */
public class CMSAdminConsoleTest {

  @Before
  public void needsDisplay() {
    // Skipped without a display, since the console opens real windows.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void disposeAll() {
    // Disposing every window keeps windows left by one test from being found by the next.
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  @Test
  public void mainWindowIsBuiltAndLoginCanBeQuit() throws Exception {
    final CompletableFuture<Integer> shutdown = new CompletableFuture<>();
    final CMSAdminConsole console = new CMSAdminConsole(false);
    // start blocks in the modal login window
    final Thread starter = new Thread(() -> console.start(shutdown::complete), "admin console start");
    // A daemon thread, so a start still blocked in the login window after a failure does not keep
    // the JVM running.
    starter.setDaemon(true);
    starter.start();

    // Once the login window shows, the main frame must already exist under the name
    // "FS_MAIN_FRAME".
    final Window login = awaitShowing(ConnectionDialog.class);
    JFrame main = null;
    for (Frame frame : Frame.getFrames()) {
      if ("FS_MAIN_FRAME".equals(frame.getName())) {
        main = (JFrame) frame;
      }
    }
    assertNotNull(main);
    assertTrue(main.getJMenuBar().getMenuCount() > 0);
    // the main window shows only after a login
    assertFalse(main.isShowing());

    // The button is found by its localized text, so the lookup follows the bundle's current
    // locale.
    final AbstractButton quit = find(login, CMSResourceBundle.getString("global_Quit"));
    assertNotNull(quit);
    // Clicked on the event thread; quitting must hand exit code 0 to the shutdown callback.
    EventQueue.invokeLater(quit::doClick);
    assertEquals(Integer.valueOf(0), shutdown.get(30, TimeUnit.SECONDS));
  }

  private static Window awaitShowing(final Class<? extends Window> type) throws InterruptedException {
    // 300 polls of 100 ms each, about 30 seconds.
    for (int i = 0; i < 300; i++) {
      for (Window window : Window.getWindows()) {
        if (type.isInstance(window) && window.isShowing()) {
          return window;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError(type.getSimpleName() + " not showing");
  }

  /**
   * Depth-first search by button text; null when nothing matches.
   */
  private static AbstractButton find(final Container container, final String text) {
    for (Component component : container.getComponents()) {
      if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
        return (AbstractButton) component;
      }
      if (component instanceof Container) {
        final AbstractButton found = find((Container) component, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
