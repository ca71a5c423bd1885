package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.common.Delegating;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.plugin.Plugins;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessAspectType;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ReportItemsProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Reporting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Wrapper for {@link DataAccessPlugin} instances that internally delegates to an underlying {@link Reporting} as well as
 * to an optional {@link ReportItemsProviding}.
 *
 * @param <D> the concrete type of data objects being accessed by the plugin
 */
public class ReportingDataAccessPluginWrapper<D> implements DataAccessPlugin<D>, Reporting, ReportItemsProviding<D>, DataAccessSession<D>
{
  private final DataAccessPlugin<D> _plugin;
  private final Reporting _reporting;
  private final Class<?> _pluginType;
  private final DataAccessSession<D> _session;
  private final ReportItemsProviding<D> _reportItemsProviding;

  /**
   * Builds the session at once, so a plugin without a Reporting aspect or without a session
   * builder fails here and never yields a wrapper.
   */
  public static <T> ReportingDataAccessPluginWrapper<T> from(final DataAccessPlugin<T> plugin, final BaseContext context) throws Plugins.PluginException
  {
    return new ReportingDataAccessPluginWrapper<>(plugin, context);
  }

  private ReportingDataAccessPluginWrapper(final DataAccessPlugin<D> plugin, final BaseContext context) throws Plugins.PluginException
  {
    _plugin = plugin;
    // For a Delegating plugin the delegate's type is recorded instead of the delegating class, so
    // getPluginType and the error message below name the real plugin.
    _pluginType = plugin instanceof Delegating ? ((Delegating) plugin).getDelegateType() : plugin.getClass();
    // Reporting is mandatory: a missing aspect fails here with NullPointerException rather than
    // later in getReportIcon.
    _reporting = Objects.requireNonNull(plugin.getAspect(Reporting.TYPE));
    // Optional and may be null; getClickItem and getItems check for that.
    _reportItemsProviding = plugin.getAspect(ReportItemsProviding.TYPE);

    final DataAccessSessionBuilder<D> sessionBuilder = _plugin.createSessionBuilder();
    // A null builder is reported as a PluginException that names the plugin type, instead of a
    // NullPointerException on the next line.
    if (sessionBuilder == null)
    {
      throw new Plugins.PluginException("Plugin misbehaved! createSessionBuilder() in " + _pluginType.toString() + " should not return null!", null);
    }
    // One session per wrapper, created with the given context; all data and session aspect calls
    // go through it.
    _session = sessionBuilder.createSession(context);
  }

  /**
   * Returns the underlying type of the wrapped {@link DataAccessPlugin}.
   *
   * @return The type of the {@link DataAccessPlugin}.
   */
  public Class<?> getPluginType()
  {
    return _pluginType;
  }

  @Override
  public <A> A getAspect(final DataAccessAspectType<A> type)
  {
    return _plugin.getAspect(type); // Entry to the plugin's method.
  }

  @Override
  public <A> A getAspect(final SessionAspectType<A> type)
  {
    return _session.getAspect(type); // Entry to the plugin's method.
  }

  @Override
  public String getLabel()
  {
    return _plugin.getLabel(); // Entry to the plugin's method.
  }

  @Override
  public Image<?> getIcon()
  {
    return _plugin.getIcon(); // Entry to the plugin's method.
  }

  @Override
  public D getData(final String identifier) throws NoSuchElementException
  {
    // Entry to the plugin's method.
    return _session.getData(identifier);
  }

  @Override
  public List<D> getData(final Collection<String> identifiers)
  {
    // Entry to the plugin's method.
    return _session.getData(identifiers);
  }

  @Override
  public String getIdentifier(final D object) throws NoSuchElementException
  {
    // Entry to the plugin's method.
    return _session.getIdentifier(object);
  }

  @Override
  public DataSnippetProvider<D> createDataSnippetProvider()
  {
    // Entry to the plugin's method.
    return _session.createDataSnippetProvider();
  }

  @Override
  public DataStreamBuilder<D> createDataStreamBuilder()
  {
    // Entry to the plugin's method.
    return _session.createDataStreamBuilder();
  }

  @Override
  public DataAccessSessionBuilder<D> createSessionBuilder()
  {
    return _plugin.createSessionBuilder(); // Entry to the plugin's method.
  }

  @Override
  public void setUp(final BaseContext context)
  {
    _plugin.setUp(context); // Entry to the plugin's method.
  }

  @Override
  public void tearDown()
  {
    _plugin.tearDown(); // Entry to the plugin's method.
  }

  @Override
  public Image<?> getReportIcon(final boolean active)
  {
    return _reporting.getReportIcon(active); // Entry to the plugin's method.
  }

  @Override
  public ReportItem<D> getClickItem()
  {
    // Without a ReportItemsProviding aspect there is no click item, so null is returned.
    return _reportItemsProviding == null ? null : _reportItemsProviding.getClickItem(); // Entry to the plugin's method.
  }

  @Override
  public Collection<? extends ReportItem<D>> getItems()
  {
    // Without a ReportItemsProviding aspect there are no items, so an empty collection is returned.
    return _reportItemsProviding == null ? Collections.emptyList() : _reportItemsProviding.getItems(); // Entry to the plugin's method.
  }
}
