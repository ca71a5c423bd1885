package de.galbevo.firstspirit.client.wizard.mediaimport;

import static org.junit.Assert.assertNotNull;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The no-argument constructor builds the panel for the registered GuiHost. */
public class ResolutionSelectPanelTest {

  private final GuiHost _host = proxy(GuiHost.class);
  private MediaImportWizard _wizard;

  @Before
  public void registerHost() {
    LookUp.register(_host);
    LookUp.register(CMSResourceBundle.getResourceBundle());
  }

  @After
  public void closeWizardAndUnregisterHost() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      if (_wizard != null) {
        final JDialog dialog = MediaImportWizard.getDialog();
        _wizard.closeWizard();
        dialog.dispose();
      }
    });
    LookUp.unregister(CMSResourceBundle.getResourceBundle());
    LookUp.unregister(_host);
  }

  @Test
  public void noArgumentConstructorBuildsThePanel() throws Exception {
    final AtomicReference<ResolutionSelectPanel> panel = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      // the panel takes its font size from the wizard
      _wizard = MediaImportWizard.getInstance(_host);
      panel.set(new ResolutionSelectPanel());
    });
    assertNotNull(panel.get());
  }

  private static <T> T proxy(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals("equals")) {
        return proxy == args[0];
      }
      if (method.getName().equals("getResourceBundle")) {
        return CMSResourceBundle.getResourceBundle();
      }
      return method.getReturnType() == boolean.class ? false : null;
    }));
  }
}
