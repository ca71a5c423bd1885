package de.galbevo.firstspirit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.login.ConnectionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Job 2: the client starts into its login window; a login against a port nobody listens on ends in the client's connect error. */
public class JavaClientLoginTest {

  @Before
  public void needsDisplay() {
    // The test needs real windows, so it is skipped, not failed, on a headless JVM.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void cleanUp() {
    // The client reads host, port and mode as system properties. Clearing them keeps later tests
    // in this JVM from inheriting them.
    for (String property : new String[]{"host", "port", "mode"}) {
      System.clearProperty(property);
    }
    // Leftover windows are disposed so that a later awaitShowing cannot find one of them.
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  @Test
  public void loginAgainstClosedPortEndsInConnectError() throws Exception {
    final int port;
    // Port 0 picks a free port. Closing the socket at once leaves nothing listening there, so the
    // connect fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    System.setProperty("host", "localhost");
    System.setProperty("port", String.valueOf(port));
    System.setProperty("mode", "SOCKET");
    // The callback receives the client's exit status, and 0 is expected after Quit.
    final CompletableFuture<Integer> shutdown = new CompletableFuture<>();

    new JavaClient(shutdown::complete);

    // the automatic login fails, so the login window shows
    final Window login = awaitShowing(ConnectionDialog.class);
    click(find(login, ConnectionDialog.class.getName() + "_ConnectButton"));
    final Window error = awaitShowing(CMSDialog.class);
    assertTrue(text(error), text(error).contains(CMSResourceBundle.getString("de.galbevo.firstspirit.client_NoConnectionToServerMsg")));
    // Swing components are changed on the event thread.
    EventQueue.invokeLater(() -> error.setVisible(false));
    click(find(login, CMSResourceBundle.getString("global_Quit")));
    // The wait is capped at 30 s so a client that never quits fails the test instead of hanging
    // it.
    assertEquals(Integer.valueOf(0), shutdown.get(30, TimeUnit.SECONDS));
  }

  /**
   * Polls every 100 ms, up to 300 times (about 30 s), and fails if no showing window of the type
   * appears.
   */
  static Window awaitShowing(final Class<? extends Window> type) throws InterruptedException {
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

  /** The button with the given name or text. */
  static AbstractButton find(final Container container, final String nameOrText) {
    for (Component component : container.getComponents()) {
      // A match on either name or text counts, and the first one found depth-first wins. Returns
      // null when none matches.
      if (component instanceof AbstractButton && (nameOrText.equals(component.getName()) || nameOrText.equals(((AbstractButton) component).getText()))) {
        return (AbstractButton) component;
      }
      if (component instanceof Container) {
        final AbstractButton found = find((Container) component, nameOrText);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * doClick runs later on the event thread, so this returns before any window the click opens is
   * showing. Callers must await that window.
   */
  static void click(final AbstractButton button) {
    assertNotNull(button);
    EventQueue.invokeLater(button::doClick);
  }

  /**
   * Joins the text of every text component, depth-first, each followed by a newline.
   */
  static String text(final Container container) {
    final StringBuilder text = new StringBuilder();
    for (Component component : container.getComponents()) {
      if (component instanceof JTextComponent) {
        text.append(((JTextComponent) component).getText()).append('\n');
      } else if (component instanceof Container) {
        text.append(text((Container) component));
      }
    }
    return text.toString();
  }
}
