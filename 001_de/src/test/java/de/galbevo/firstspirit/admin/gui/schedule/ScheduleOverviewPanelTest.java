package de.galbevo.firstspirit.admin.gui.schedule;

import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ScheduleOverviewPanelTest {

  /** A refresh that clears the statistic cache while an entry is loading does not stop later statistics from loading. */
  @Test
  public void clearWhileLoadingKeepsLoaderRunning() throws Exception {
    final ScheduleOverviewPanel panel = new ScheduleOverviewPanel(stub(GuiHost.class, (name, args) -> null), null, null);
    final Field model = ScheduleOverviewPanel.class.getDeclaredField("_taskTableModel");
    model.setAccessible(true);
    model.set(panel, newInner("ServerTableModel", panel));
    final Object cache = newInner("StatisticCache", panel);
    final Method get = cache.getClass().getDeclaredMethod("get", ScheduleEntryControl.class);
    final Method clear = cache.getClass().getDeclaredMethod("clear");
    get.setAccessible(true);
    clear.setAccessible(true);
    try {
      final CountDownLatch loading = new CountDownLatch(1);
      final CountDownLatch release = new CountDownLatch(1);
      get.invoke(cache, control(1L, () -> {
        loading.countDown();
        release.await();
        return stub(ScheduleEntryStatistic.class, (name, args) -> 0L);
      }));
      assertTrue(loading.await(10, TimeUnit.SECONDS));
      clear.invoke(cache);
      release.countDown();

      final CountDownLatch loaded = new CountDownLatch(1);
      get.invoke(cache, control(2L, () -> {
        loaded.countDown();
        return stub(ScheduleEntryStatistic.class, (name, args) -> 0L);
      }));
      assertTrue(loaded.await(10, TimeUnit.SECONDS));
    } finally {
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().equals("Schedule Statistic Loader")) {
          thread.interrupt();
        }
      }
    }
  }

  private interface Load {
    Object load() throws Exception;
  }

  private static ScheduleEntryControl control(final long id, final Load statistic) {
    final ScheduleEntry entry = stub(ScheduleEntry.class, (name, args) -> name.equals("getId") ? id
        : name.equals("getStatistic") ? statistic.load() : null);
    return stub(ScheduleEntryControl.class, (name, args) -> name.equals("getScheduleEntry") ? entry : null);
  }

  private static Object newInner(final String name, final ScheduleOverviewPanel outer) throws Exception {
    final Constructor<?> constructor = Class.forName(ScheduleOverviewPanel.class.getName() + '$' + name).getDeclaredConstructor(ScheduleOverviewPanel.class);
    constructor.setAccessible(true);
    return constructor.newInstance(outer);
  }

  private interface Answer {
    Object answer(String name, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
        method.getName().equals("hashCode") ? System.identityHashCode(proxy)
        : method.getName().equals("equals") ? proxy == args[0] : answer.answer(method.getName(), args));
  }
}
