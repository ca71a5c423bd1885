package de.galbevo.firstspirit.admin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JaasConfigurationPanelTest {

  /** A save that fails after OK is shown to the user and does not count as saved, so the choices are not reloaded. */
  @Test
  public void failedSaveIsReportedAndNotTakenAsSaved() throws Exception {
    final AtomicInteger nameReads = new AtomicInteger();
    final AuthenticationManager auth = (AuthenticationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AuthenticationManager.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getConfigurationNames":
              nameReads.incrementAndGet();
              return Collections.singletonList("other");
            case "getConfiguration":
              return new ByteArrayInputStream("other {};".getBytes());
            case "saveConfiguration":
              throw new IOException("disk full");
          }
          return null;
        });
    final Object server = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerManager.class}, (proxy, method, args) -> null);
    final ManagerProvider provider = (ManagerProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ManagerProvider.class}, (proxy, method, args) -> args[0] == AuthenticationManager.class ? auth : server);
    final boolean[] errorShown = {false};
    SwingUtilities.invokeAndWait(() -> {
      final JaasConfigurationPanel panel = new JaasConfigurationPanel(null, provider);
      final AbstractButton edit = findButton(panel.getComponent(),
          CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.JaasConfigurationPanel.EditConfiguration"));
      // Runs inside the modal editor dialog: presses OK, and closes the error dialog the failure opens.
      EventQueue.invokeLater(() -> {
        EventQueue.invokeLater(() -> {
          for (Window window : Window.getWindows()) {
            if (window instanceof CMSDialog && window.isVisible()) {
              errorShown[0] = true;
              window.setVisible(false);
            }
          }
        });
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isVisible()) {
            findButton(window, CMSResourceBundle.getResourceBundle().getString("global_OK")).doClick();
          }
        }
      });
      edit.doClick();
    });
    assertTrue(errorShown[0]);
    assertEquals(1, nameReads.get());
  }

  private static AbstractButton findButton(final Container container, final String text) {
    for (Component child : container.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        final AbstractButton found = findButton((Container) child, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
