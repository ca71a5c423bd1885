/*
 * Hosts several application tabs as sub tabs inside one parent application, and sends every open,
 * select and close request as an action event through the parent service's processor, so the tab
 * model itself is changed only in getHandle. The constructor derives three event types from the
 * configured title and registers this object as the handler for them. The inner selection model
 * creates a tab context per configuration and records it in a map keyed by that configuration,
 * which the select and close handlers look up. A listener on the model remembers the last selected
 * sub tab and fires selection events from the old tab to the new one. tearDown closes and tears
 * down all tabs, then unregisters the handler.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.FsSubTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wrapper for a {@link de.galbevo.firstspirit.client.gui.applications.ApplicationService} in order to
 * allow sub tabs. Controlling of tab opening, closing or selection should be done with
 * an {@link de.galbevo.common.base.control.ActionEvent}.<br>
 */
public class MultiApplicationImpl extends AbstractApplicationService implements MultiApplication, ApplicationTabView<MultiApplication>, ActionHandler
{
	/**
	 * Created lazily under TAB_MODEL_LOCK by getTabModel; read it only through that method, since
	 * getTabModel is what attaches the selection listener when it creates the model.
	 */
	private MultiTabSelectionModel _tabModel;
	private final ApplicationServiceImpl _parentAppService;
	/**
	 * Built on the first call to getViewComponent and returned unchanged afterwards.
	 */
	private JComponent _panel;

	/**
	 * Guards only the lazy creation of the tab model, so two callers cannot each build their own
	 * model.
	 */
	private final Object TAB_MODEL_LOCK = new Object();

	/**
	 * getHandle compares event types by identity, so events must carry these instances and not
	 * equal copies.
	 */
	private ActionEventType _openApplicationActionEventType;
	private ActionEventType _selectSubtabActionEventType;
	private ActionEventType _closeSubtabActionEventType;

	/**
	 * Filled by createTabContext whenever the model creates a context, read on select events and
	 * emptied entry by entry on close events; a configuration with no entry is treated as not
	 * open.
	 */
	private Map<AppTabConfig<?>, TabContext> _tabConf2TabContext;
	/**
	 * Passed as the old tab to fireTabSelectionEvents; set back to null when that tab closes so a
	 * later selection does not refer to a closed tab.
	 */
	private TabContext _lastSelectedSubTab;
	private TabbedView _tabbedView;

	/**
	 * Constructs a new MultiApplication with a sub tab style.
	 *
	 * @param parentAppService     the AppService that performs the actions
	 * @param multiConfig The MultiApplicationConfiguration whose title becomes part of the action event type names
	 */
	public MultiApplicationImpl(final ApplicationServiceImpl parentAppService, MultiApplicationConfiguration multiConfig)
	{
		_parentAppService = parentAppService;
		// Stays empty when the configuration, its appearance or its title is null. A title such as
		// Search gives the name multiapplication[Search] and the open event type
		// multiapplication[Search]_openApp; without a title every instance gets the plain
		// multiapplication names.
		String modifier = "";
		if (multiConfig != null)
		{
			ApplicationTabAppearance appearance = multiConfig.getAppearance();
			if (appearance != null)
			{
				String title = appearance.getTitle();
				if (title != null)
				{
					modifier = '[' + title + ']';
				}
			}
		}
		String name = "multiapplication" + modifier;
		_openApplicationActionEventType = new ActionEventType(name + "_openApp");
		_selectSubtabActionEventType = new ActionEventType(name + "_selectSubTab");
		_closeSubtabActionEventType = new ActionEventType(name + "_closeSubTab");

		// Comes after the three event types are assigned, because getHandleTypes returns those
		// fields for this handler.
		_parentAppService.getProcessor().register(this);

		// Created before the tab model exists, since createTabContext writes to this map as soon
		// as a tab is added.
		_tabConf2TabContext = new ConcurrentHashMap<>();
		AbstractTabSelectionModel tabModel = getTabModel();
		_tabbedView = new TabbedView(new FsSubTabStyle(), false);
		// The tabbed view listens to the model, so tabs that getHandle adds, selects or closes
		// show up in the view component.
		tabModel.addTabModelListener(_tabbedView);
	}

	@Override
	public MultiApplication getApplication()
	{
		return this;
	}

	@Override
	public void setContext(final TabContext context)
	{
	}

	@Override
	public JComponent getViewComponent()
	{
		// The panel is built once; the tracking event below is therefore sent only on the first
		// call.
		if (_panel == null)
		{
			final Window activeWindow = GuiUtil.getActiveWindow(null);

			// The UUID comes from the bytes of the open event type name, so instances with the
			// same title report the same UUID; the screen name is empty when no window is active.
			HitBuilders.EventBuilder trackingBuilder = new HitBuilders.EventBuilder()
				.setUUID(UUID.nameUUIDFromBytes(_openApplicationActionEventType.getName().getBytes()))
				.setCategory(HitCategory.SA.name())
				.setLabel(getClass().getName())
				.setAction(_openApplicationActionEventType.getName())
				.setScreenName(activeWindow == null ? "" : activeWindow.getClass().getName());

			trackingBuilder.build().track(GuiHostDelegatingSpecialistsBroker.from(LookUp.getNotNull(GuiHost.class)));
			final JPanel panel = new JPanel(new BorderLayout());
			// 300 by 300 pixels serves as both minimum and preferred size, so layouts cannot
			// shrink the sub tab area below that.
			Dimension d = new Dimension(300, 300);
			panel.setMinimumSize(d);
			panel.setPreferredSize(d);
			panel.setBorder(null);
			panel.add(_tabbedView .getComponent(), BorderLayout.CENTER);
			_panel = panel;
		}

		return _panel;
	}

	/**
	 * Returns the one shared selection model, creating it and attaching the listener that marks
	 * closed configurations and tracks selection.
	 */
	private MultiTabSelectionModel getTabModel()
	{
		synchronized (TAB_MODEL_LOCK)
		{
			if (_tabModel == null)
			{
				_tabModel = new MultiTabSelectionModel();
				_tabModel.addTabModelListener(new TabModelChangeListener()
				{
					@Override
					public void tabInserted(final TabContext insertedTabContext, final int index)
					{
					}

					@Override
					public void tabReplaced(final TabContext newTab, final TabContext replacedTab)
					{
					}

					@Override
					public void tabMoved(final TabContext movedTab, final int index)
					{
					}

					@Override
					public void tabClosed(final TabContext closedTab)
					{
						// Only AppTabConfig configurations are flagged as closed; other
						// configuration types pass through unchanged.
						final TabConfiguration config = closedTab.getConfig();
						if (config instanceof AppTabConfig)
						{
							((AppTabConfig)config).setClosed();
						}
						if (Objects.equal(_lastSelectedSubTab, closedTab))
						{
							_lastSelectedSubTab = null;
						}
					}

					@Override
					public void tabSelected(final TabContext selectedTab)
					{
						// Events are fired with the old value before it is overwritten; on the
						// first selection the previous tab is null.
						fireTabSelectionEvents(_lastSelectedSubTab, selectedTab);
						_lastSelectedSubTab = selectedTab;
					}

					@Override
					public void tabInvalidated(final TabContext invalidatedTab)
					{
					}

					@Override
					public void tabPropertyChanged(final TabContext tabContext, final Object propertyKey)
					{
					}
				});
			}

			return _tabModel;
		}
	}

	/**
	 * finds the best matching {@link de.galbevo.common.function.UnaryFunction generator}.
	 *
	 * @param type    the {@link de.galbevo.firstspirit.client.gui.applications.ApplicationType type}
	 * @param <T>     the view component type
	 * @param <C>     the {@link de.galbevo.firstspirit.client.gui.applications.ApplicationTabConfiguration tab configuration} type
	 *
	 * @return the generator provided by the parent application service.
	 */
	@Override
	<T, C extends ApplicationTabConfiguration> UnaryFunction<? extends ApplicationTabView<T>, C> getAppGenerator(ApplicationType<T, C> type)
	{
		return _parentAppService.getAppGenerator(type);
	}

	/**
	 * delegates the opening of the {@link ApplicationTabConfiguration tab configuration} to the parent application service's processor.<br>
	 * {@link ClientApplicationManager.AppTabRegisterStatus status} is currently ignored.
	 *
	 * @param <T>              the view component type
	 * @param tabConfig        the configuration describing the tab
	 * @param openInBackground indicating if the tab should be opened without being selected
	 * @param status           the register status
	 */
	@Override
	<T> void openTab(final AppTabConfig<T> tabConfig, boolean openInBackground, ClientApplicationManager.AppTabRegisterStatus status)
	{
		// The background flag travels inside the OpenTab event; getHandle turns it into addTab's
		// select argument, so openInBackground true adds the tab without selecting it.
		_parentAppService.getProcessor().process(new OpenTab(tabConfig, openInBackground));
	}

	@Override
	AbstractTabHandler createTabHandler()
	{
		return new AbstractTabHandler()
		{
			@Override
			public void close(final AppTabConfig<?> config)
			{
				// Close and select go through the processor like open does, so all model changes
				// run in getHandle.
				_parentAppService.getProcessor().process(new DefaultActionEvent(_closeSubtabActionEventType, config));
			}

			@Override
			public void selectTab(final AppTabConfig<?> config)
			{
				_parentAppService.getProcessor().process(new DefaultActionEvent(_selectSubtabActionEventType, config));
			}
		};
	}

	@Override
	ExecutorService getExecutor()
	{
		return _parentAppService.getExecutor();
	}

	@Override
	public Collection<ActionEventType> getHandleTypes()
	{
		// The three event types this handler answers to; getHandle throws for any other type.
		return Arrays.asList(_openApplicationActionEventType, _selectSubtabActionEventType, _closeSubtabActionEventType);
	}

	@Override
	public Handle<?> getHandle(final ActionProcess actionProcess, final ActionEvent actionEvent)
	{
		if (actionEvent.getType() == _openApplicationActionEventType)
		{
			@SuppressWarnings("unchecked")
			final AppTabConfig<?> tabConfig = (AppTabConfig)actionEvent.getData();

			// The cast to OpenTab holds for open events built by openTab. Example:
			// openInBackground false gives addTab(config, true), which adds and selects the tab.
			getTabModel().addTab(tabConfig, !((OpenTab)actionEvent).isOpenInBackground());
			return Handle.done();
		}
		if (actionEvent.getType() == _selectSubtabActionEventType)
		{
			@SuppressWarnings("unchecked")
			final AppTabConfig<?> tabConfig = (AppTabConfig)actionEvent.getData();
			// A configuration with no context, never opened or already closed, is ignored and the
			// event still ends as done.
			final TabContext tabContext = _tabConf2TabContext.get(tabConfig);
			if (tabContext != null)
			{
				getTabModel().selectTab(tabContext);
			}
			return Handle.done();
		}
		if (actionEvent.getType() == _closeSubtabActionEventType)
		{
			@SuppressWarnings("unchecked")
			final AppTabConfig<?> tabConfig = (AppTabConfig)actionEvent.getData();
			// Removing before closing means a second close for the same configuration finds null
			// and does nothing.
			final TabContext tabContext = _tabConf2TabContext.remove(tabConfig);
			if (tabContext != null)
			{
				getTabModel().closeTab(tabContext);
				// Also drops every entry of the inherited identifier map whose value equals the
				// closed configuration; removing through the iterator keeps the loop valid while
				// entries are deleted.
				for (Iterator iterator = _tabIdentifier2AppTab.values().iterator(); iterator.hasNext(); ) {
					AppTabConfig<?> conf = (AppTabConfig<?>) iterator.next();
					if (Objects.equal(conf, tabConfig)) {
						iterator.remove();
					}
				}
			}
			return Handle.done();
		}

		throw new IllegalArgumentException("unknown event type = " + actionEvent.getType());
	}

	public boolean isVisible()
	{
		return false;
	}

	@Override
	public void setVisible(final boolean visible)
	{
	}

	@Override
	public JComponent getStatusComponent()
	{
		return null;
	}

	@Override
	public void tearDown()
	{
		// Fires tabClosed for each recorded context so listeners, including the one that marks
		// configurations closed, see every tab close; the map entries themselves stay in place.
		for (TabContext context: _tabConf2TabContext.values())
		{
			getTabModel().fireTabClosed(context);
		}

		// Visits every tab configuration in the model and tears down its view.
		getTabModel().traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>()
		{
			@Override
			public boolean evaluate(final TabContext tabContext, final TabConfiguration config)
			{
				config.getView().tearDown();
				return true;
			}
		});

		// Unregistered last, so events sent while tabs are still being closed are still handled.
		_parentAppService.getProcessor().unregister(this);
	}

	@Override
	ClientApplicationManager.AppTabRegisterStatus registerTabSlot() throws LicenseException
	{
		return null;
	}

	@Override
	public void registerTabUrl(String s)
	{
	}

	/**
	 * A custom tab model for the MultiApplication
	 */
	private final class MultiTabSelectionModel extends AbstractTabSelectionModel
	{
		/**
		 * One context object shared by every tab this model creates.
		 */
		private final MultiAppTabModelContext _modelContext;

		MultiTabSelectionModel()
		{
			super();
			_modelContext = new MultiAppTabModelContext();
		}

		@Override
		protected TabContext createTabContext(final TabConfiguration tabConfiguration)
		{
			TabContext tabContext = new TabContext(tabConfiguration, _modelContext, this);
			// Records the new context so select and close events can find it; the cast relies on
			// getHandle adding only AppTabConfig configurations.
			_tabConf2TabContext.put((AppTabConfig<?>)tabConfiguration, tabContext);
			return tabContext;
		}

		/**
		 * Notifies listeners of a close without removing the tab from the model; tearDown uses it
		 * to close every tab at once.
		 */
		void fireTabClosed(final TabContext context)
		{
			notifyListeners(new UnaryProcedure<TabModelChangeListener>()
			{
				@Override
				public void invoke(final TabModelChangeListener tabModelChangeListener)
				{
					tabModelChangeListener.tabClosed(context);
				}
			});
		}
	}

	/**
	 * Forwards only selection and content state changes to the tab model; close, move and next or
	 * previous selection requests from a tab do nothing.
	 */
	private final class MultiAppTabModelContext implements TabModelContext
	{

		@Override
		public void closeTab(final TabContext context)
		{
		}

		@Override
		public void moveTab(final TabContext context, final int newIndex)
		{

		}

		@Override
		public void selectTab(final TabContext context)
		{
			getTabModel().selectTab(context);
		}

		@Override
		public void selectNextTab()
		{
		}

		@Override
		public void selectPreviousTab()
		{
		}

		@Override
		public void tabContentStateChanged(TabContext tabContext, Object changeType)
		{
			// Turns a tab's content change into a property change event on the model, which
			// reaches the tabbed view and other listeners.
			getTabModel().notifyTabPropertyChanged(tabContext, changeType);
		}
	}

	/**
	 * Carries the background flag next to the tab configuration, which is the event data.
	 */
	private class OpenTab extends DefaultActionEvent
	{
		private final boolean _openInBackground;

		private OpenTab(final AppTabConfig tabConfig, final boolean openInBackground)
		{
			super(_openApplicationActionEventType, tabConfig);
			_openInBackground = openInBackground;
		}

		public boolean isOpenInBackground()
		{
			return _openInBackground;
		}
	}

}
