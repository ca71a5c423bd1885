package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertNull;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Setting a new component replaces the old one in the panel, which then is no child any more. */
public class FsHelpButtonPanelTest {

  // the help button's broker takes the registered action processor
  private final Object _processor = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ActionProcessor.class},
      (proxy, method, args) -> "equals".equals(method.getName()) ? proxy == args[0] : null);

  @Before
  public void registerActionProcessor() {
    LookUp.register(_processor);
  }

  @After
  public void unregisterActionProcessor() {
    LookUp.unregister(_processor);
  }

  @Test
  public void setComponentRemovesTheOldComponent() throws Exception {
    final AtomicReference<Component> parent = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      final JLabel old = new JLabel("old");
      final FsHelpButtonPanel panel = new FsHelpButtonPanel(null, "anchor", old);
      panel.setComponent(new JLabel("new"));
      parent.set(old.getParent());
    });
    assertNull(parent.get());
  }
}
