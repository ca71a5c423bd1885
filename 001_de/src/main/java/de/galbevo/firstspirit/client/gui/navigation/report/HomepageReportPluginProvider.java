/*
 * Feeds homepage report entries from a data-access session's stream. start checks access when the
 * session has an access-control aspect, then builds a stream, setting the filter to each
 * parameter's default value when the builder is filterable. getNext, isRunning, getTotal and close
 * delegate to that stream and return null, false, 0 or nothing while the stream field is null, as
 * before a successful start or after creation failed.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.client.gui.navigation.homepage.HomepageReportProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterables;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.List;

public class HomepageReportPluginProvider<T> implements HomepageReportProvider<T> {

  private static final Class<?> LOGGER = HomepageReportPluginProvider.class;

  private final DataAccessSession<T> _session;
  /**
   * Null when the session has no access-control aspect, in which case start skips the check.
   */
  private final DataAccessControlling _dataAccessControlling;

  /**
   * Built on the first filterable start and reused after that, so default values are read only
   * once.
   */
  private ParameterMapImpl _parameters;
  private DataStream<T> _provider;

  HomepageReportPluginProvider(final DataAccessSession<T> session) {
    _session = session;
    _dataAccessControlling = session.getAspect(DataAccessControlling.TYPE);
  }

  @Override
  public void start(final BaseContext context) {
    if (_dataAccessControlling != null) {
      try {
        // Restrict access to data-source.
        _dataAccessControlling.verifyAccess();
      } catch(final DataAccessControlling.AccessDeniedException e) {
        Logging.logWarning("Access to data was denied for session '" + _session + "': " + e.getMessage(), LOGGER);
        // On denial no stream is built and _provider keeps whatever value it had.
        return;
      }
    }

    try {
      final DataStreamBuilder<T> builder = _session.createDataStreamBuilder();
      final Filterable filterable = builder.getAspect(Filterable.TYPE);

      if(filterable != null) {
        final List<Parameter<?>> definedParameters = Filterables.getUniqueParameters(filterable);
        filterable.setFilter(getParameters(definedParameters));
      }

      _provider = builder.createDataStream();
    } catch(final Exception e) {
      // Cleared so the delegating methods report no data rather than serving an older stream.
      _provider = null;
      Logging.logError("Failed creating data stream for session " + _session, e, LOGGER, false);
    }
  }

  /**
   * The first call fills the map with the defaults of the given parameters; later calls ignore the
   * argument and return the same map.
   */
  private ParameterMap getParameters(final List<Parameter<?>> definedParameters) {
    if(_parameters == null)  {
      _parameters = new ParameterMapImpl();

      for(final Parameter<?> parameter : definedParameters) {
        updateDefaultValue(parameter);
      }
    }

    return _parameters;
  }

  /**
   * The type variable ties the default value's type to the parameter's type for put.
   */
  private <V> void updateDefaultValue(final Parameter<V> parameter) {
    _parameters.put(parameter, parameter.getDefaultValue());
  }

  @Override
  public List<T> getNext(int count) {
    if(_provider != null) {
      return _provider.getNext(count);
    }

    // Returns null, not an empty list, when there is no stream.
    return null;
  }

  @Override
  public boolean isRunning() {
    return _provider != null && _provider.hasNext();
  }

  @Override
  public int getTotal() {
    if(_provider != null) {
      return _provider.getTotal();
    }
    return 0;
  }

  @Override
  public void close() {
    if(_provider != null) {
      _provider.close();
    }
  }

}
