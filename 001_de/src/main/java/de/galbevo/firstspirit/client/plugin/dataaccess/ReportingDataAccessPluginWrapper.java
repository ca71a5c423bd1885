package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.common.Delegating;
import de.galbevo.common.base.Logging;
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
 * Presents one plug-in and one session created up front as a single object with the Reporting and
 * ReportItemsProviding aspects.
 */
public class ReportingDataAccessPluginWrapper<D> implements DataAccessPlugin<D>, Reporting, ReportItemsProviding<D>, DataAccessSession<D> {
	
	/**
	 * Passed to Logging as the category class, not a logger instance.
	 */
	private static final Class<?> LOGGER = ReportingDataAccessPluginWrapper.class;

	/**
	 * Create a wrapper around the specified {@code DataAccessPlugin} that provides the {@code Reporting} aspect.
	 *
	 * @param contentCreatorPlugin the wrapped plugin
	 * @param context the context
	 * @param <T> the data type the wrapped plugin provides
	 * @return the wrapper
	 * @throws de.galbevo.firstspirit.client.plugin.Plugins.PluginException if the plugin creates no session builder
     */
    public static <T> ReportingDataAccessPluginWrapper<T> from(final DataAccessPlugin<T> contentCreatorPlugin, final BaseContext context) throws Plugins.PluginException {
        return new ReportingDataAccessPluginWrapper<T>(contentCreatorPlugin, context);
    }

	private final DataAccessPlugin<D> _plugin;
	private final Reporting _reporting;
	private final Class<?> _pluginType;
	private final DataAccessSession<D> _session;
	private final ReportItemsProviding<D> _reportItemsProviding;

	/**
	 * Constructor.
	 *
	 * @param contentCreatorPlugin the wrapped plug-in
	 * @param context the context used to create the session
	 * @throws de.galbevo.firstspirit.client.plugin.Plugins.PluginException if the plugin creates no session builder
     */
	private ReportingDataAccessPluginWrapper(final DataAccessPlugin<D> contentCreatorPlugin, final BaseContext context) throws Plugins.PluginException {
		this._plugin = contentCreatorPlugin;
		// Delegating plug-ins report the type of the plug-in they wrap, so wrapped report plug-ins
		// are identified by their real class.
		this._pluginType = (contentCreatorPlugin instanceof Delegating ? ((Delegating) contentCreatorPlugin).getDelegateType() : contentCreatorPlugin.getClass());
		// The plug-in must supply a Reporting aspect at construction; a hidden report plug-in
		// returns null here and fails with NullPointerException.
		this._reporting = Objects.requireNonNull(contentCreatorPlugin.getAspect(Reporting.TYPE));
		// May be null; getClickItem then returns null and getItems an empty list.
		this._reportItemsProviding = contentCreatorPlugin.getAspect(ReportItemsProviding.TYPE);

		final DataAccessSessionBuilder<D> sessionBuilder = contentCreatorPlugin.createSessionBuilder();
		if (sessionBuilder != null) {
			// The session is created once here and serves all data lookups of this wrapper.
			_session = sessionBuilder.createSession(context);
		} else {
			throw new Plugins.PluginException("Plugin misbehaved! createSessionBuilder() in " + _pluginType.toString() + " should not return null!", null);
		}
	}

	public Class<?> getPluginType() {
		return _pluginType;
	}

	/**
	 * Provide aspects of the wrapped plug-in.
	 * @param aspectType the type identifying the aspect to be provided
	 * @param <A> the aspect type passed in
	 * @return the aspect object
	 */
	@Override
	public <A> A getAspect(final DataAccessAspectType<A> aspectType) {
		return _plugin.getAspect(aspectType);
	}

	/**
	 * Provide aspects of the session.
	 * @param aspectType the type identifying the aspect to be provided
	 * @param <A> the aspect type passed in
	 * @return the aspect object
	 */
	@Override
	public <A> A getAspect(final SessionAspectType<A> aspectType) {
		return _session.getAspect(aspectType);
	}

	/**
	 * Delegates method call to the wrapped plug-in.
	 * @return the label of the wrapped plug-in
	 */
	@Override
	public String getLabel() {
		return _plugin.getLabel();
	}

	/**
	 * @return the {@link de.galbevo.firstspirit.agency.Image} of the wrapped plug-in
	 */
	@Override
	public Image<?> getIcon() {
		// A failing plug-in icon is logged and replaced by null so the caller keeps working.
		try
		{
			return _plugin.getIcon();
		}
		catch (final RuntimeException e)
		{
			Logging.logError("Error while retrieving plugin icon.", e, LOGGER);
			return null;
		}
	}

	/**
	 * Delegates method call to the session.
	 *
	 * @param identifier the data item ID
	 * @return the data item
	 * @throws java.util.NoSuchElementException if no data can be found for the ID
	 */
	@Override
	public D getData(String identifier) throws NoSuchElementException {
		return _session.getData(identifier);
	}

	/**
	 * Delegates method call to the session.
	 *
	 * @param identifiers list of data item IDs to return
	 * @return list of the resolved data items
	 */
	@Override
	public List<D> getData(final Collection<String> identifiers) {
		return _session.getData(identifiers);
	}

	/**
	 * Delegates method call to the session.
	 *
	 * @param data the data item
	 * @return the identifier for the data item
	 * @throws java.util.NoSuchElementException if no identifier can be found for the data
	 */
	@Override
	public String getIdentifier(final D data) throws NoSuchElementException {
		return _session.getIdentifier(data);
	}

	/**
	 * Delegates method call to the session.
	 *
	 * @return a data snippet provider for the data provided by the session
	 */
	@Override
	public DataSnippetProvider<D> createDataSnippetProvider() {
		return _session.createDataSnippetProvider();
	}

	/**
	 * Delegates method call to the session.
	 * @return a data stream builder to stream the data of the session.
	 */
	@Override
	public DataStreamBuilder<D> createDataStreamBuilder() {
		return _session.createDataStreamBuilder();
	}

	@Override
	public DataAccessSessionBuilder<D> createSessionBuilder() {
		// Creates a fresh builder from the plug-in, independent of the session held by this
		// wrapper.
		return _plugin.createSessionBuilder();
	}

	@Override
	public void setUp(final BaseContext context) {
		_plugin.setUp(context);
	}

	@Override
	public void tearDown() {
		_plugin.tearDown();
	}

	@Override
	public Image<?> getReportIcon(boolean selected) {
		try {
			return _reporting.getReportIcon(selected);
		} catch (RuntimeException e) {
			Logging.logError("Error while retrieving report icon.", e, LOGGER);
			return null;
		}
	}

	@Override
	public ReportItem<D> getClickItem() {
		return _reportItemsProviding == null ? null : _reportItemsProviding.getClickItem();
	}

	@Override
	public Collection<? extends ReportItem<D>> getItems() {
		return _reportItemsProviding == null ? Collections.emptyList() : _reportItemsProviding.getItems();
	}
}
