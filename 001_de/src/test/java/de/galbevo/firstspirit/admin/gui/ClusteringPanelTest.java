package de.galbevo.firstspirit.admin.gui;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ClusterManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ClusteringPanelTest {

  /** A master path whose configuration has no socket port leaves the master port field empty; saving still writes the configuration. */
  @Test
  public void saveWithEmptyMasterPortWritesConfiguration() throws Exception {
    final Map<String, Object> written = new HashMap<>();
    final ServerConfiguration configuration = stub(ServerConfiguration.class, (name, args) -> {
      if (name.startsWith("set")) {
        written.put(name, args[0]);
      }
      return name.equals("getClusterMasterPort") ? (Object) 1088 : name.startsWith("get") ? "" : null;
    });
    final ClusterManager cluster = stub(ClusterManager.class, (name, args) -> name.equals("getClusterNodes") ? new ArrayList<>() : null);
    final ServerConnection connection = stub(ServerConnection.class, (name, args) -> name.equals("getServerConfiguration") ? configuration
        : name.equals("getManager") && args[0] == ClusterManager.class ? cluster
        : name.equals("getManager") ? stub((Class<?>) args[0], (n, a) -> null) : null);
    final GuiHost host = stub(GuiHost.class, (name, args) -> name.equals("getResourceBundle") ? CMSResourceBundle.getResourceBundle() : null);

    SwingUtilities.invokeAndWait(() -> {
      try {
        final ClusteringPanel panel = new ClusteringPanel(null, host, connection);
        panel.getComponent();
        final Object component = field(ClusteringPanel.class, "_clusteringPanel").get(panel);
        ((JTextPane) field(component.getClass(), "_masterPortField").get(component)).setText("");
        panel.saveValues();
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    });
    assertEquals(0, written.get("setClusterMasterPort"));
  }

  private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
    final Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private interface Answer {
    Object answer(String name, Object[] args);
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.answer(method.getName(), args));
  }
}
