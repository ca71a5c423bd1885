package de.galbevo.firstspirit.client.gui.applications.mpp;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TimelineComponentTest {

  @Test
  public void delayedFlyoutIsShownOnEventThread() throws Exception {
    final long day = 24L * 60L * 60L * 1000L;
    final TimelineModelImpl<Date> model = new TimelineModelImpl<Date>(date -> date);
    model.init(Collections.<Date>emptyList(), 0, Collections.singletonList(new Date(System.currentTimeMillis() + 5 * day)), 10 * day);
    final SpecialistsBroker broker = (SpecialistsBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SpecialistsBroker.class}, (proxy, method, args) -> null);
    final JFrame[] frame = new JFrame[1];
    final TimelineComponent<?>[] timeline = new TimelineComponent<?>[1];
    final CountDownLatch shown = new CountDownLatch(1);
    final AtomicBoolean onEventThread = new AtomicBoolean();
    final AtomicLong lastResize = new AtomicLong(System.currentTimeMillis());
    try {
      SwingUtilities.invokeAndWait(() -> {
        frame[0] = new JFrame();
        timeline[0] = new TimelineComponent<Date>(broker, model);
        timeline[0].addComponentListener(new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            lastResize.set(System.currentTimeMillis());
          }
        });
        frame[0].add(timeline[0]);
        frame[0].setSize(600, 100);
        frame[0].setVisible(true);
      });
      // Let the resize events of the new frame pass; each one hides the flyout.
      final long end = System.currentTimeMillis() + 5000;
      while (System.currentTimeMillis() - lastResize.get() < 500 && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      SwingUtilities.invokeAndWait(() -> {
        final Window flyout = frame[0].getOwnedWindows()[0];
        flyout.addHierarchyListener(e -> {
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && flyout.isShowing()) {
            onEventThread.set(EventQueue.isDispatchThread());
            shown.countDown();
          }
        });
        // Hover over the single future tuple: header, past expander, then the tuple's offset.
        final int position = model.getFuture().getTuples().get(0).getPosition();
        final int x = 121 + IconLibrary.getIcon("mpp/timeline-begin-expander.png").getIconWidth() + position;
        timeline[0].dispatchEvent(new MouseEvent(timeline[0], MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, 14, 0, false));
      });
      assertTrue(shown.await(5, TimeUnit.SECONDS));
      assertTrue(onEventThread.get());
    } finally {
      SwingUtilities.invokeAndWait(() -> frame[0].dispose());
    }
  }
}
