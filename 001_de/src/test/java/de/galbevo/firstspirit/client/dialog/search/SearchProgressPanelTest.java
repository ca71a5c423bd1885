package de.galbevo.firstspirit.client.dialog.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SearchProgressPanelTest {

  @Test
  public void searchFinishedBeforeQueuedResetIsNotRunning() throws Exception {
    final LocalizationAgent localization = (LocalizationAgent) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {LocalizationAgent.class}, (proxy, method, args) -> method.getReturnType() == String.class ? "text" : null);
    final SpecialistsBroker broker = (SpecialistsBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SpecialistsBroker.class}, (proxy, method, args) -> localization);
    final SearchProgressPanel[] panel = new SearchProgressPanel[1];
    SwingUtilities.invokeAndWait(() -> {
      panel[0] = new SearchProgressPanel(broker);
      final JPanel parent = new JPanel();
      parent.setSize(400, 40);
      parent.add(panel[0]);
    });

    // Hold the event thread so the panel's UI reset stays queued while the search runs and ends.
    final CountDownLatch release = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    panel[0].onSearchStarted();
    panel[0].onSearchFinished();
    release.countDown();

    // The reset makes the panel visible as its last step.
    final long end = System.currentTimeMillis() + 10000;
    final boolean[] visible = new boolean[1];
    while (!visible[0] && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      SwingUtilities.invokeAndWait(() -> visible[0] = panel[0].isVisible());
    }
    assertTrue(visible[0]);
    assertFalse(panel[0].isSearchRunning());
  }
}
