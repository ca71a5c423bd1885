package de.galbevo.firstspirit.client.wizard.mediaimport;

import static org.junit.Assert.assertNotNull;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The default constructor builds the panel for the registered GuiHost. */
public class TargetFolderPanelTest {

  private final GuiHost _host = stub(GuiHost.class);
  private final ActionProcessor _processor = stub(ActionProcessor.class);
  private final List<Window> _windows = Arrays.asList(Window.getWindows());

  @Before
  public void registerHost() {
    LookUp.register(_host);
    LookUp.register(_processor);
  }

  @After
  public void unregisterHost() throws Exception {
    LookUp.unregister(_processor);
    LookUp.unregister(_host);
    // the panel's tree comes with a hidden dialog of its own
    SwingUtilities.invokeAndWait(() -> {
      for (final Window window : Window.getWindows()) {
        if (!_windows.contains(window)) {
          window.dispose();
        }
      }
    });
  }

  @Test
  public void defaultConstructorBuildsThePanel() throws Exception {
    final AtomicReference<TargetFolderPanel> panel = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> panel.set(new TargetFolderPanel()));
    assertNotNull(panel.get());
  }

  /** A stand-in answering interface types with stand-ins (or itself), numbers with 0, false, else null. */
  private static <T> T stub(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      final Class<?> result = method.getReturnType();
      if (method.getName().equals("equals")) {
        return proxy == args[0];
      }
      if (method.getName().equals("hashCode")) {
        return System.identityHashCode(proxy);
      }
      if (method.getName().equals("getResourceBundle")) {
        return CMSResourceBundle.getResourceBundle();
      }
      if (result == boolean.class) {
        return false;
      }
      if (result == int.class) {
        return 0;
      }
      if (result == long.class) {
        return 0L;
      }
      return result.isInterface() ? (result.isInstance(proxy) ? proxy : stub(result)) : null;
    }));
  }
}
