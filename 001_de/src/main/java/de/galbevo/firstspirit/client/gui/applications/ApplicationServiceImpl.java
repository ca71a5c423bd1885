/*
 * Runs the client side of application tabs. It keeps one factory per application type that turns a
 * tab configuration into a view, tracks which tabs are open and which one is selected, and checks
 * license slots before tabs are registered. Model changes from the action processor arrive in
 * onModelChange and go to a dispatcher. The receivers enrolled on that dispatcher in getModelTypes
 * update the visibility flag, the current connection and the tab maps. Opening, closing, selecting
 * and showing tabs are sent out as action events, so state changes only when the matching model
 * change comes back.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationImpl;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationServiceImpl extends AbstractApplicationService implements ModelChangeListener {
	private final ActionProcessor _processor;
	private final ExecutorService _executor;
	private final ResourceBundle _resourceBundle;
	/**
	 * Factory per application type; each builds the view for a configuration of that type and is
	 * looked up by getAppGenerator.
	 */
	private final ConcurrentMap<ApplicationType<?, ?>, UnaryFunction<? extends ApplicationTabView<?>, ? extends ApplicationTabConfiguration>> _generators;

	private ModelChangeDispatcher _modelChangeDispatcher;
	/**
	 * Mirrors the visibility model; written only by the visibility receiver, never by setVisible
	 * itself.
	 */
	private boolean _appsVisible;
	/**
	 * Latest connection delivered by the connection model, null until one arrives; the tab
	 * registry cannot be created without it.
	 */
	private Connection _connection;

	/**
	 * Selection last reported by the tab model, kept to detect a change and to pass the previous
	 * tab to fireTabSelectionEvents.
	 */
	private TabContext _selectedAppTab;
	/**
	 * Created lazily by getApplicationTabRegistry and kept from then on.
	 */
	private ApplicationTabRegistry _applicationTabRegistry;

	public ApplicationServiceImpl(final ActionProcessor processor) {
		_processor = processor;
		_generators = new ConcurrentHashMap<ApplicationType<?, ?>, UnaryFunction<? extends ApplicationTabView<?>, ? extends ApplicationTabConfiguration>>();
		_modelChangeDispatcher = new ModelChangeDispatcher();
		// One worker thread, so tasks handed out through getExecutor run one after another in
		// submission order.
		_executor = Executors.newSingleThreadExecutor(ConfigurableThreadFactory.create(ApplicationService.class.getSimpleName(), true));
		_resourceBundle = LookUp.getNotNull(ResourceBundle.class);
		processor.register(this);

		// Because addAppGenerator keeps the first entry per type, these built-in factories stay in
		// place unless removeAppGenerator is called first.
		initApplications(processor);
	}

	ActionProcessor getProcessor() {
		return _processor;
	}

	/**
	 * Browser views get the processor and this service, Swing views only their configuration, and
	 * multi views this service.
	 */
	private void initApplications(final ActionProcessor processor) {
		addAppGenerator(BrowserApplication.TYPE, new UnaryFunction<BrowserApplicationImpl, BrowserApplicationConfiguration>() {
			@Override
			public BrowserApplicationImpl invoke(final BrowserApplicationConfiguration browserApplicationConfiguration) {
				return new BrowserApplicationImpl(processor, ApplicationServiceImpl.this, browserApplicationConfiguration);
			}
		});
		addAppGenerator(SwingApplication.TYPE, new UnaryFunction<SwingApplicationImpl, SwingApplicationConfiguration>() {
			@Override
			public SwingApplicationImpl invoke(final SwingApplicationConfiguration swingApplicationConfiguration) {
				return new SwingApplicationImpl(swingApplicationConfiguration);
			}
		});
		addAppGenerator(MultiApplication.TYPE, new UnaryFunction<MultiApplicationImpl, MultiApplicationConfiguration>() {
			@Override
			public MultiApplicationImpl invoke(final MultiApplicationConfiguration multiApplicationConfiguration) {
				return new MultiApplicationImpl(ApplicationServiceImpl.this, multiApplicationConfiguration);
			}
		});
	}

	@Override
	AbstractTabHandler createTabHandler() {
		return new AbstractTabHandler() {
			@Override
			public void close(final AppTabConfig<?> config) {
				ApplicationTabsEvents.closeApplication(config);
			}

			@Override
			public void selectTab(final AppTabConfig<?> config) {
				// A configuration missing from the current tab model has no context, and then no
				// select event is sent.
				final TabContext context = _tabConf2TabContext.get(config);
				if (context != null) {
					ApplicationTabsEvents.selectTab(context);
				}
			}
		};
	}

	@Override
	<T> void openTab(final AppTabConfig<T> tabConfig, final boolean openInBackground, final ClientApplicationManager.AppTabRegisterStatus registerStatus) {
		// Opening in the background means not selecting, so the flag is inverted before it goes
		// into the open event.
		ApplicationTabsEvents.openApplication(tabConfig, !openInBackground, registerStatus);
	}

	@Override
	ExecutorService getExecutor() {
		return _executor;
	}

	@Override
	public void setVisible(final boolean visible) {
		// No event is sent when the state already matches; otherwise _appsVisible changes only
		// once the visibility model reports back.
		if (_appsVisible == visible) {
			return;
		}
		_processor.process(ApplicationEvents.changeSplitViewVisibility(ApplicationEvents.SplitViewScope.APPLICATION, visible));
	}

	public boolean isVisible() {
		return _appsVisible;
	}

	@Override
	public Collection<ModelType> getModelTypes() {
		// Enrols the tab selection, visibility and connection receivers on the dispatcher and then
		// returns the dispatcher's model types.
		ApplicationTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationTabsHandler.TabSelectionModel>() {

			@Override
			public void onModelChange(final ActionProcess process, final ApplicationTabsHandler.TabSelectionModel model) {
				// Maps each configuration in the new tab model to its context; a null model leaves
				// it empty, so every tracked tab is treated as closed and the selection becomes
				// null.
				final Map<AppTabConfig<?>, TabContext> currentTabs = new HashMap<AppTabConfig<?>, TabContext>();
				TabContext selected = null;
				if (model != null) {
					selected = model.getSelectedTab();
					model.traverse(AppTabConfig.class, new TabModelReader.TabContextEvaluator<AppTabConfig>() {
						@Override
						public boolean evaluate(final TabContext context, final AppTabConfig configuration) {
							currentTabs.put(configuration, context);
							return true;
						}
					});
				}

				final Iterator<AppTabConfig<?>> tabKeyIter = _tabConf2TabContext.keySet().iterator();
				final Set<AppTabConfig> closedTabs = new HashSet<AppTabConfig>();
				while (tabKeyIter.hasNext()) {
					final AppTabConfig<?> appTabConfig = tabKeyIter.next();
					// Removing matched entries leaves only configurations not yet tracked; e.g.
					// tracked {A, B} and model {B, C} closes A, keeps B and leaves C to be added
					// below.
					final TabContext stillExisting = currentTabs.remove(appTabConfig);
					if (stillExisting == null) {
						// Removed
						tabKeyIter.remove();
						closedTabs.add(appTabConfig);
						appTabConfig.setClosed();
					}
				}

				// Drops the closed configurations from the identifier index as well, so both maps
				// forget the same tabs.
				final Iterator<AppTabConfig<?>> configIter = _tabIdentifier2AppTab.values().iterator();
				while (configIter.hasNext()) {
					final AppTabConfig<?> applicationTab = configIter.next();
					if (closedTabs.contains(applicationTab)) {
						closedTabs.remove(applicationTab);
						configIter.remove();
					}
				}

				// Adds only the newly seen tabs; a tab already tracked keeps the context stored
				// when it was first added.
				for (final Map.Entry<AppTabConfig<?>, TabContext> appTabConfigTabContextEntry : currentTabs.entrySet()) {
					_tabConf2TabContext.put(appTabConfigTabContextEntry.getKey(), appTabConfigTabContextEntry.getValue());
				}

				// Events fire before the field is updated, so fireTabSelectionEvents receives the
				// old and the new tab; an unchanged selection fires nothing.
				if (!Objects.equal(ApplicationServiceImpl.this._selectedAppTab, selected)) {
					fireTabSelectionEvents(ApplicationServiceImpl.this._selectedAppTab, selected);
					ApplicationServiceImpl.this._selectedAppTab = selected;
				}
			}
		});
		ApplicationVisibilityObserver.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationVisibilityObserver.Model>() {
			@Override
			public void onModelChange(final ActionProcess process, final ApplicationVisibilityObserver.Model model) {
				// A null model counts as hidden.
				_appsVisible = model != null && model.isVisible();
			}
		});
		ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
			@Override
			public void onModelChange(final ActionProcess process, final Connection con) {
				_connection = con;
			}
		});
		return _modelChangeDispatcher.getModelTypes();
	}

	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		// Every incoming change goes through the dispatcher, which routes it to the receivers
		// enrolled in getModelTypes.
		_modelChangeDispatcher.onModelChange(process, event);
	}

	@Override
	@SuppressWarnings({"unchecked", "cast", "RedundantCast"})
	<T, C extends ApplicationTabConfiguration> UnaryFunction<? extends ApplicationTabView<T>, C> getAppGenerator(final ApplicationType<T, C> type) {
		// The raw cast drops the stored wildcard types; it relies on addAppGenerator having stored
		// a generator whose T and C fit the given type. It returns null when no generator is
		// registered for that type.
		return (UnaryFunction<? extends ApplicationTabView<T>, C>) (UnaryFunction) _generators.get(type);
	}

	<T, C extends ApplicationTabConfiguration> void addAppGenerator(final ApplicationType<T, C> type, final UnaryFunction<? extends ApplicationTabView<T>, C> generator) {
		// putIfAbsent leaves an existing generator for the same type untouched, and
		// ConcurrentHashMap rejects a null type or generator with NullPointerException.
		_generators.putIfAbsent(type, generator);
	}

	void removeAppGenerator(final ApplicationType<?, ?> type) {
		_generators.remove(type);
	}

	private ApplicationTabRegistry getApplicationTabRegistry() {
		if (_applicationTabRegistry == null) {
			// Fails until the connection model has delivered a connection.
			if (_connection == null) {
				throw new IllegalStateException("Unable to create application tab registry, no connection!");
			}
			// The connection must also be a ManagerProvider, or the cast throws
			// ClassCastException; a later connection change does not replace the registry.
			_applicationTabRegistry = new ApplicationTabRegistry((ManagerProvider) _connection);
		}
		return _applicationTabRegistry;
	}

	@Override
	public ClientApplicationManager.AppTabRegisterStatus registerTabSlot() throws LicenseException {
		ClientApplicationManager.AppTabRegisterStatus status = getApplicationTabRegistry().registerTabSlot();
		// When the slot is refused, the error dialog is shown first, and then LicenseException is
		// thrown with the key APPTAB_SLOTS.
		if (!status.isRegistered()) {
			CMSDialog.showErrorDialog(_resourceBundle.getString("fs-resource.fs.client.gui.tabbing.LicenseError"));
			throw new LicenseException("Number of 'Application Integration' licenses exceeded! Application '" + status.getIdentifier() + "' Integration not permitted.", "APPTAB_SLOTS");
		} else if (status.isExtra()) {
			CMSDialog.showDialog(_resourceBundle.getString("global_Warning"), _resourceBundle.getString("fs-resource.fs.client.gui.tabbing.LicenseWarning"), CMSDialog.MessageType.INFO, null);
		}
		return status;
	}

	@Override
	public void registerTabUrl(final String url) {
		// Uses the same lazy registry, so this also throws IllegalStateException while there is no
		// connection.
		getApplicationTabRegistry().registerTabUrl(url);
	}
}
