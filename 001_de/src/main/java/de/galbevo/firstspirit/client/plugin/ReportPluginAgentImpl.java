/*
 * Builds, on first request, the list of report plugins for the client and caches it. Plugins of
 * type DataAccessPlugin and ReportPlugin come from the PluginClientService; each ReportPlugin is
 * adapted into a DataAccessPlugin so both kinds go through setUpAndAppendIfTrusted. There each
 * plugin is set up with a context built from the broker, and only those exposing a Reporting
 * aspect are wrapped and kept. A wrapper is kept when its plugin class passes
 * CryptoUtilities.canTrust or an app-tab slot can be registered for it.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ReportPluginAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportWrappingDataAccessPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Reporting;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReportPluginAgentImpl implements ReportPluginAgent {

	/**
	 * Prepended to the plugin label to form the app-tab display name, e.g. label "Sales" gives
	 * "Report: Sales".
	 */
	private static final String APPTAB_DISPLAY_NAME = "Report: ";


	// Fields ******************************************************************************************************************

	private final SpecialistsBroker _broker;
	/**
	 * Stays null until the first getReportPlugins call, which fills it once; later calls return a
	 * view of the same list.
	 */
	private ArrayList<ReportingDataAccessPluginWrapper<?>> _reports;

  /**
   * New instance.
   *
   * @param broker specialists broker.
   */
  public ReportPluginAgentImpl(final SpecialistsBroker broker) {
    _broker = broker;
  }

  @SuppressWarnings({"FieldRepeatedlyAccessedInMethod"})
  @Override
  public synchronized List<ReportingDataAccessPluginWrapper<?>> getReportPlugins() {
    if (_reports == null) {
      final PluginClientService clientService = _broker.requireSpecialist(ServicesBroker.TYPE).getService(PluginClientService.class);
      BaseContext context;
      context = BaseContextImpl.createContext(_broker);
      // Created before the loops because setUpAndAppendIfTrusted appends straight to this field.
      _reports = new ArrayList<>();
      final Collection<DataAccessPlugin> dataAccessPlugins = clientService.getPlugins(DataAccessPlugin.class, null);
      for (final DataAccessPlugin<?> accessPlugin : dataAccessPlugins) {
        setUpAndAppendIfTrusted(context, accessPlugin);
      }

      // Wrapping lets report plugins share the same aspect check and registration as data access
      // plugins.
      for (final ReportPlugin<?> report : clientService.getPlugins(ReportPlugin.class, null)) {
        setUpAndAppendIfTrusted(context, ReportWrappingDataAccessPlugin.from(report));
      }
		}
		return Collections.unmodifiableList(_reports);
	}

	private void setUpAndAppendIfTrusted(final BaseContext context, final DataAccessPlugin<?> accessPlugin) {
		// setUp runs before the aspect check, so plugins without a Reporting aspect are still set
		// up, then dropped.
		accessPlugin.setUp(context);
		if (accessPlugin.getAspect(Reporting.TYPE) != null) {
      try {
        final ReportingDataAccessPluginWrapper<?> reportingPlugin = ReportingDataAccessPluginWrapper.from(accessPlugin, context);
        final Class<?> pluginType = reportingPlugin.getPluginType();
        // Because of short-circuit evaluation, register is only called when canTrust returns
        // false, so no app-tab slot is used for classes that pass it.
        if (trusts(pluginType) || register(pluginType, APPTAB_DISPLAY_NAME + reportingPlugin.getLabel())) {
          _reports.add(reportingPlugin);
        }
      } catch (Plugins.PluginException e) {
        // Only this plugin is skipped; the calling loop carries on with the rest.
        Logging.logError(e.getMessage(), ReportPluginAgentImpl.class);
      }
		}
	}

	private boolean trusts(final Class<?> pluginType) {
		return CryptoUtilities.canTrust(pluginType);
	}

	private boolean register(final Class<?> pluginType, final String displayName) {
		final ClientApplicationManager clientApplicationManager = getManager(ClientApplicationManager.class);
		// The slot is keyed by the fully qualified plugin class name.
		final ClientApplicationManager.AppTabRegisterStatus appTabSlot = clientApplicationManager.registerAppTabSlot(pluginType.getName(), displayName);
		if (appTabSlot.isRegistered()) {
			return true;
		}
		Logging.logError("Number of 'Application Integration' licenses exceeded, plugin '" + pluginType.getName() + "' couldn't be registered!", ReportPluginAgentImpl.class);
		return false;
	}

	private <T> T getManager(Class<T> managerClass) throws ManagerNotFoundException {
		final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
		final Store store = storeAgent.getStore(Store.Type.MEDIASTORE, false);
		final UserService userService = store.getUserService();
		final Connection connection = userService.getConnection();
		// The connection must implement ManagerProvider, otherwise this cast throws
		// ClassCastException.
		return ((ManagerProvider) connection).getManager(managerClass);
	}
}
