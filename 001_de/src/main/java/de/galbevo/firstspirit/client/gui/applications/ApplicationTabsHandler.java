/*
 * Routes application-tab action events into a TabSelectionModel that this handler owns and
 * publishes as the application tabs model. Opening a tab takes two steps. OPEN_APPLICATION is
 * granted and handled by asking for the app center area and re-issuing the same Open data as
 * ADD_APPLICATION, and only ADD_APPLICATION inserts the tab. Actions started from a tab itself go
 * through ApplicationTabsTabModelContext, which hands close and select requests to
 * ApplicationTabsEvents instead of changing the model directly. The constructor registers the
 * handler with the looked-up ActionProcessor, and tearDown, which EXIT_CLEANUP also runs,
 * unregisters it and tears down each tab configuration.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.HandleResult;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.CloseTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.CloseableTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.HistoricalElementTabPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContentStateChange;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabPropertyChangeEvent;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * ApplicationTabsHandler manages the application tabs.
 */
public class ApplicationTabsHandler implements ActionHandler, ModelOwner, ActionGrantor {
	/**
	 * A Class object handed to Logging as the log source, not a logger instance.
	 */
	public static final Class<ApplicationTabsHandler> LOGGER = ApplicationTabsHandler.class;

	/**
	 * Type for application tabs model.
	 */
	public static final ModelType APPLICATION_TABS_MODEL = new ModelType("applicationTabModel");

	/**
	 * A single context shared by every TabContext the model creates, so tab-level actions from any
	 * tab reach this handler.
	 */
	private ApplicationTabsTabModelContext _tabModelContext;

	/**
	 * Owned by this handler and returned from getModel as the APPLICATION_TABS_MODEL.
	 */
	private TabSelectionModel _model;

	/**
	 * The optional listener is added after the model's own status-cleanup listener; a null
	 * listener is skipped. Registration happens last, so events can be handled as soon as
	 * construction returns.
	 */
	public ApplicationTabsHandler(SpecialistsBroker broker, TabModelChangeListener tabModelListener) {
		this._model = new TabSelectionModel(broker);
		if (tabModelListener != null) {
			this._model.addTabModelListener(tabModelListener);
		}
		this._tabModelContext = new ApplicationTabsTabModelContext();
		getActionProcessor().register(this);
	}

	public ApplicationTabsTabModelContext getTabModelContext() {
		return _tabModelContext;
	}

	/**
	 * Looked up on each call rather than stored, so register, unregister and re-processing all use
	 * whatever processor LookUp currently supplies.
	 */
	private ActionProcessor getActionProcessor() {
		return LookUp.getNotNull(ActionProcessor.class);
	}

	/**
	 * Register the Handler as a listener.
	 */
	public void setUp() {
		getActionProcessor().register(this);
	}

	/**
	 * Unregister the Handler as a listener and tear down all tab configurations.
	 */
	public void tearDown() {
		Logging.logInfo("shutting down application tab handler", LOGGER);
		getActionProcessor().unregister(this);
		// Each visited configuration is torn down, and the evaluator returns true for every one.
		getModel().traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
			@Override
			public boolean evaluate(TabContext context, TabConfiguration configuration) {
				configuration.tearDown();
				return true;
			}
		});
	}

	/**
	 * Only OPEN_APPLICATION is listed, matching the single type that getGrant accepts.
	 */
	@Override
	public Collection<ActionEventType> getGrantTypes() {
		return Collections.singletonList(ApplicationTabsEvents.OPEN_APPLICATION);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Grant<?> getGrant(ActionProcess process, ActionEvent event) {
		// An open may proceed only if the app center area opens and an ADD_APPLICATION grant is
		// obtained; every other event type is rejected.
		if (event.getType() == ApplicationTabsEvents.OPEN_APPLICATION) {
			return Grant.require(
					ApplicationEvents.openAppCenterArea(),
					new DefaultActionEvent(ApplicationTabsEvents.ADD_APPLICATION)
			);
		}
		return Grant.reject();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(ApplicationTabsEvents.OPEN_APPLICATION,
				ApplicationTabsEvents.ADD_APPLICATION,
				ApplicationTabsEvents.CLOSE_APPLICATION,
				ApplicationTabsEvents.SELECT_APPLICATION,
				ApplicationTabsEvents.TAB_CONTENT_CHANGED,
				ApplicationEvents.EXIT_CLEANUP,
				ApplicationEvents.REFRESH);
	}

	/**
	 * Each type is tested in its own if block, not else-if. Only the OPEN branch returns early,
	 * and every other matched branch falls through to Handle.done(). An event whose data is null
	 * changes nothing and is still reported as done.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
		if (event.getType() == ApplicationTabsEvents.CLOSE_APPLICATION) {
			final ApplicationTabsEvents.Close close = (ApplicationTabsEvents.Close) event.getData();
			if (close != null) {
				getModel().closeTab(close.getConfiguration());
				process.markChanged(this);
			}
		}

		if (event.getType() == ApplicationTabsEvents.OPEN_APPLICATION) {
			final ApplicationTabsEvents.Open open = (ApplicationTabsEvents.Open) event.getData();
			if (open != null) {
				// No tab is added here. The center area is requested and the same Open data is
				// re-sent as ADD_APPLICATION, whose branch below performs the insert and marks the
				// change.
				return Handle.handle(
						HandleResult.IGNORE,
						ApplicationEvents.openAppCenterArea(),
						new DefaultActionEvent(ApplicationTabsEvents.ADD_APPLICATION, open)
				);
			}
		}

		if (event.getType() == ApplicationTabsEvents.ADD_APPLICATION) {
			final ApplicationTabsEvents.Open open = (ApplicationTabsEvents.Open) event.getData();
			if (open != null) {
				// Selection, position and status come straight from the Open data; the status is
				// kept only when it is non-null (see TabSelectionModel.addTab).
				getModel().addTab(open.getConfiguration(), open.isSelect(), open.getPosition(), open.getStatus());
				process.markChanged(this);
			}
		}

		if (event.getType() == ApplicationTabsEvents.SELECT_APPLICATION) {
			final TabContext context = (TabContext) event.getData();
			if (context != null) {
				getModel().selectTab(context);
				process.markChanged(this);
			}
		}

		if (event.getType() == ApplicationTabsEvents.TAB_CONTENT_CHANGED) {
			final TabContentStateChange changeEvent = (TabContentStateChange) event.getData();
			if (changeEvent != null) {
				// The payload is re-processed as a new action event only when it is itself an
				// ActionEvent; any other payload is ignored here and nothing is marked changed.
				final Object data = changeEvent.getData();
				if (data instanceof ActionEvent) {
					getActionProcessor().process((ActionEvent) data);
				}
			}
		}

		if (event.getType() == ApplicationEvents.REFRESH) {
			// Only the selected tab is refreshed; with no selection, REFRESH does nothing.
			TabContext context = getModel().getSelectedTab();
			if (context != null) {
				context.refresh();
			}
		}

		if (event.getType() == ApplicationEvents.EXIT_CLEANUP) {
			tearDown();
		}

		return Handle.done();
	}

	@Override
	public ModelType getModelType() {
		return APPLICATION_TABS_MODEL;
	}

	@Override
	public TabSelectionModel getModel() {
		return _model;
	}

	/**
	 * Adds {@link #getModel() model} for dispatching.
	 *
	 * @param dispatcher the modelChangeDispatcher the model should be added for
	 * @param receiver   the receiver of the {@link TabSelectionModel model}
	 */
	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<TabSelectionModel> receiver) {
		// Static, so receivers can subscribe without a handler instance. The unit checks for
		// APPLICATION_TABS_MODEL and casts the event's model to TabSelectionModel before passing
		// it to the receiver.
		ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@SuppressWarnings("unchecked")
			@Override
			public void onModelChange(ActionProcess process, ModelChangeEvent event) {
				if (event.getType() == APPLICATION_TABS_MODEL) {
					final TabSelectionModel model = (TabSelectionModel) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};

		dispatcher.register(APPLICATION_TABS_MODEL, unit);
	}

	/**
	 * Model implementation of TabSelectionModel. The concrete model is an extended
	 * {@link de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel}.
	 * A listener is registered that removes the stored status of a tab when it is closed.
	 * <p>
	 * A close plugin (for closeable configurations) and a historical element plugin are added to new tabs.
	 */
	public class TabSelectionModel extends AbstractTabSelectionModel {
		/**
		 * Given to the HistoricalElementTabPlugin created for each AbstractTabConfiguration tab.
		 */
		private final SpecialistsBroker _broker;
		/**
		 * Holds a status only for tabs added with a non-null status. The tabClosed listener below
		 * removes the entry, so closed tabs leave no status behind.
		 */
		private final Map<TabContext, ClientApplicationManager.AppTabRegisterStatus> _tabContext2Status;

		public TabSelectionModel(final SpecialistsBroker broker) {
			_broker = broker;
			_tabContext2Status = new HashMap<TabContext, ClientApplicationManager.AppTabRegisterStatus>();
			addTabModelListener(new TabModelChangeListener.Adapter() {

				@Override
				public void tabClosed(TabContext closedTab) {
					_tabContext2Status.remove(closedTab);
				}
			});
		}

		@Override
		protected TabContext createTabContext(TabConfiguration tabConfiguration) {
			// Binds the tab to the handler's shared context and to this model. Plugins are
			// attached only to AbstractTabConfiguration instances. One CloseTabPlugin instance
			// serves as both button and menu plugin when the configuration is closeable and
			// installClosePlugin() returns true, and a historical-element button plugin is added
			// for every such configuration. Other configuration types get a context with no
			// plugins.
			TabContext context = new TabContext(tabConfiguration, getTabModelContext(), this);
			if (tabConfiguration instanceof AbstractTabConfiguration) {
				if ((tabConfiguration instanceof CloseableTabConfiguration) && ((CloseableTabConfiguration) tabConfiguration).installClosePlugin()) {
					final CloseTabPlugin closeTabPlugin = new CloseTabPlugin(context, this, false);
					((AbstractTabConfiguration) tabConfiguration).addButtonPlugin(closeTabPlugin);
					((AbstractTabConfiguration) tabConfiguration).addMenuPlugin(closeTabPlugin);
				}
				final HistoricalElementTabPlugin historicalPlugin = new HistoricalElementTabPlugin(_broker, context);
				((AbstractTabConfiguration) tabConfiguration).addButtonPlugin(historicalPlugin);
			}

			return context;
		}

		public void addTab(TabConfiguration configuration, boolean select, int position, ClientApplicationManager.AppTabRegisterStatus status) {
			// Delegates to the three-argument addTab, then records the status against the context
			// it returns.
			TabContext tabContext = getModel().addTab(configuration, select, position);
			if (status != null) {
				_tabContext2Status.put(tabContext, status);
			}
		}

		/**
		 * Returns null for a tab added without a status or already closed.
		 */
		public ClientApplicationManager.AppTabRegisterStatus getStatus(TabContext context) {
			return _tabContext2Status.get(context);
		}
	}

	/**
	 * Implements actions performed in the TabModelContext.
	 * For a description of these actions, see {@link TabModelContext}.
	 */
	private class ApplicationTabsTabModelContext implements TabModelContext {

		/**
		 * Close and select are not applied to the model here; they are passed to
		 * ApplicationTabsEvents, so they come back to this handler as events.
		 */
		@Override
		public void closeTab(TabContext context) {
			ApplicationTabsEvents.closeApplication(context.getConfig());
		}

		@Override
		public void moveTab(TabContext context, int index) {
			// not implemented
		}

		@Override
		public void selectTab(TabContext context) {
			ApplicationTabsEvents.selectTab(context);
		}

		@Override
		public void selectNextTab() {
			// not implemented
		}

		@Override
		public void selectPreviousTab() {
			// not implemented
		}

		@Override
		public void tabContentStateChanged(TabContext context, Object stateChange) {
			// A property change notifies the model directly with the property key. Any other state
			// change goes to ApplicationTabsEvents.notifyTabContentChanged.
			if (stateChange instanceof TabPropertyChangeEvent) {
				getModel().notifyTabPropertyChanged(context, ((TabPropertyChangeEvent) stateChange).getPropertyKey());
			} else {
				ApplicationTabsEvents.notifyTabContentChanged(context, stateChange);
			}
		}
	}
}
