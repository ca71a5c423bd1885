package de.galbevo.firstspirit.client.plugin.dataaccess;

import static org.junit.Assert.assertNull;

import de.galbevo.firstspirit.client.plugin.ReportPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.report.DataProvider;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ReportWrappingDataAccessPluginTest {

  /** A filter one session sets on its stream builder does not reach the stream of another session. */
  @Test
  public void filterOfOneSessionDoesNotReachAnother() {
    final Object[] startedWith = {"not started"};
    final DataProvider<?> provider = stub(DataProvider.class, (name, args) -> {
      if (name.equals("start")) {
        startedWith[0] = args[1];
      }
      return null;
    });
    final ReportPlugin<?> report = stub(ReportPlugin.class, (name, args) -> name.equals("createDataProvider") ? provider : null);
    final DataAccessPlugin<?> plugin = ReportWrappingDataAccessPlugin.from(report);

    final DataStreamBuilder<?> first = plugin.createSessionBuilder().createSession(null).createDataStreamBuilder();
    final DataStreamBuilder<?> second = plugin.createSessionBuilder().createSession(null).createDataStreamBuilder();
    first.getAspect(Filterable.TYPE).setFilter(stub(ParameterMap.class, (name, args) -> null));
    second.createDataStream();

    assertNull(startedWith[0]);
  }

  private interface Answer {
    Object answer(String name, Object[] args);
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final Answer answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.answer(method.getName(), args));
  }
}
