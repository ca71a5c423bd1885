package de.galbevo.firstspirit.client.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.jdesktop.jxlayer.JXLayer;
import org.junit.After;
import org.junit.Test;

public class HomepageAgentImplTest {

  /** Every specialist is an interface stand-in answering empty values. */
  private static final SpecialistsBroker BROKER = new SpecialistsBroker() {
    @Override
    @SuppressWarnings("unchecked")
    public <S> S requestSpecialist(final SpecialistType<S> type) {
      final Type t = type.getType();
      return (S) stub((Class<?>) (t instanceof ParameterizedType ? ((ParameterizedType) t).getRawType() : t));
    }
  };

  private JFrame _frame;

  private static Object stub(final Class<?> c) {
    return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (proxy, method, args) -> {
      final Class<?> r = method.getReturnType();
      if (method.getName().equals("equals")) return proxy == args[0];
      if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
      if (r == boolean.class) return false;
      if (r == int.class) return 0;
      if (r == long.class) return 0L;
      if (r == String.class) return "";
      if (r == List.class || r == Collection.class) return Collections.emptyList();
      if (r.isInterface() && r.getName().startsWith("de.galbevo")) return stub(r);
      return null;
    });
  }

  private static JXLayer<?> findLayer(final Container container) {
    if (container instanceof JXLayer) return (JXLayer<?>) container;
    for (final Component child : container.getComponents()) {
      final JXLayer<?> layer = child instanceof Container ? findLayer((Container) child) : null;
      if (layer != null) return layer;
    }
    return null;
  }

  /** Lets the tasks queued on the event dispatch thread, and those they queue, run. */
  private static void flush() throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
  }

  @After
  public void tearDown() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      RepaintManager.setCurrentManager(null);
      if (_frame != null) _frame.dispose();
    });
  }

  @Test
  public void deactivatingTheHomepageRepaintsTheView() throws Exception {
    final HomepageAgentImpl agent = new HomepageAgentImpl(BROKER);
    final JXLayer<?>[] layer = new JXLayer<?>[1];
    SwingUtilities.invokeAndWait(() -> {
      _frame = new JFrame();
      _frame.add(agent.createTabbedView().getComponent());
      _frame.setSize(300, 200);
      _frame.setVisible(true);
      layer[0] = findLayer(_frame.getContentPane());
      agent.setActive(true);
    });
    flush();
    assertEquals(1, layer[0].getGlassPane().getComponentCount());

    final boolean[] repainted = new boolean[1];
    SwingUtilities.invokeAndWait(() -> {
      RepaintManager.setCurrentManager(new RepaintManager() {
        @Override
        public void addDirtyRegion(final JComponent c, final int x, final int y, final int w, final int h) {
          repainted[0] |= c == layer[0];
          super.addDirtyRegion(c, x, y, w, h);
        }
      });
      agent.setActive(false);
    });
    flush();
    assertEquals(0, layer[0].getGlassPane().getComponentCount());
    assertTrue("the homepage stays painted after it was removed", repainted[0]);
  }
}
