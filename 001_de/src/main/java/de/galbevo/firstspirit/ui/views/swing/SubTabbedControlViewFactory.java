/*
 * Builds the Swing component for a control that shows its views as sub-tabs, one tab per view.
 * Above the tabs sits a header with a sync button, a navigation bar, a breadcrumb and an optional
 * toolbar; an optional status bar sits below. SubTabbedControlView owns a MultipartViewTabHandler
 * as its tab selection model and registers the tabbed view, Navigationbars and Statusbars as its
 * listeners, so one tab selection also swaps the per-view navigation and status bars. Tabs are
 * built once, lazily, either when the component is first requested or when the first view request
 * arrives. Requests for a view are held until that view's VIEW_READY event has been handled, and
 * are then answered. Button plugins on each tab draw validation marks and selector toggles.
 */
package de.galbevo.firstspirit.ui.views.swing;

import com.google.common.collect.HashMultimap;

import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.ValidationBar;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabButtonPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.ClickArea;
import de.galbevo.firstspirit.client.gui.tabbing.FsSubTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.StyleAware;
import de.galbevo.firstspirit.client.gui.tabbing.TabButton;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tabbing.TabPropertyChangeEvent;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlView;
import de.galbevo.firstspirit.ui.views.ControlViewFactory;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.Anchoring;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.NavigationSynchronizationAware;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.SelectorDecorating;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.Styling;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.ViewReadyInterested;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbImpl;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.BreadcrumbSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarImpl;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.toolbar.ToolbarImpl;
import de.galbevo.firstspirit.ui.views.aspects.toolbar.ToolbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.templatestore.BasicIdentifier;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * ControlViewFactory, which creates a Swing tabbed pane for views of a control.
 */
public class SubTabbedControlViewFactory implements ControlViewFactory
{
	/**
	 * Gui test ident for the tabbed view component.
	 * For gui testing used with {@link GuiUtil#setGuiTestName(javax.swing.JComponent, String)}.
	 */
	public static final String GUI_TEST_IDENT_SUB_TABS_VIEW_COMPONENT = "GUI_TEST_IDENT_SUB_TABS_VIEW_COMPONENT";

	/**
	 * Gui test ident for the tab view component.
	 * For gui testing used with {@link GuiUtil#setGuiTestName(javax.swing.JComponent, String)}.
	 */
	public static final String GUI_TEST_IDENT_SUB_TABS_VIEW_TAB_VIEW_COMPONENT = "GUI_TEST_IDENT_SUB_TABS_VIEW_TAB_VIEW_COMPONENT";

	/**
	 * Key under which Navigationbars and Statusbars store the control-level bar, kept apart from
	 * the per-view bars that are keyed by view identifier; one shared instance serves both maps.
	 */
	private static final View.Identifier CONTROL_IDENTIFIER = new BasicIdentifier(){};

	private final SpecialistsBroker _broker;
	/**
	 * When false, no Statusbars object is made, the view panel gets no south component, and reload
	 * skips the status bar.
	 */
	private final boolean _withStatusbar;

	public SubTabbedControlViewFactory(SpecialistsBroker broker)
	{
		// Status bar support is on by default.
		this(broker, true);
	}

	/**
	 * @param broker a specialists broker
	 * @param withStatusbar If a statusbar should be supported by the views or not.
	 *                      By default, a statusbar is supported.
	 */
	public SubTabbedControlViewFactory(SpecialistsBroker broker, boolean withStatusbar)
	{
		_broker = broker;
		_withStatusbar = withStatusbar;
	}

	@Override
	public ControlView create(Object origin, Object model, Control control)
	{
		// Each call builds a new, independent view with its own tab model and bars; only the
		// broker is shared between views made by one factory.
		return new SubTabbedControlView(_broker, origin, _withStatusbar, model, control);
	}

	/**
	 * Holds the tab model, header and status bars for one control instance. It answers view
	 * requests, takes VIEW_READY events through ActionEventsAgent and follows user setting changes
	 * for compact tabs.
	 */
	private static class SubTabbedControlView implements ControlView, ActionHandler, ModelChangeListener
	{
		private final SpecialistsBroker _broker;
		private final Object _origin;
		private final Object _model;
		private final Control _control;
		private final TabbedView _tabbedView;
		private final Navigationbars _navigationbars;
		private final Statusbars _statusbars;
		private final MultipartViewTabHandler _tabHandler;
		/**
		 * Pending requests per view identifier. fileRequest adds them, and handleRequests answers
		 * and removes them. As a HashMultimap, it stores an equal request for the same view only
		 * once.
		 */
		private final HashMultimap<View.Identifier, Request> _viewRequests;
		/**
		 * Identifiers of views whose VIEW_READY event has been handled; a request for a view in
		 * this set is answered as soon as its tab is selected.
		 */
		private final Set<View.Identifier> _readyViews;
		/**
		 * Guards beInitialized so the tabs are built only once, whichever of getComponent or
		 * selectView runs first.
		 */
		private final AtomicBoolean _initialized = new AtomicBoolean();
		private final AspectMap _aspects = new AspectMap();

		private JPanel _component;
		/**
		 * True unless the user binding jc.compactSubTabs is exactly "no"; the value is pushed into
		 * every ViewTabConfiguration.
		 */
		private boolean _compactTabs;

		SubTabbedControlView(SpecialistsBroker broker, Object origin, boolean withStatusbar, Object model, Control control)
		{
			_broker = broker;
			_origin = origin;
			_model = model;
			_control = control;

			_navigationbars = new Navigationbars(_broker, _control);

			final StoreAware storeAware = _control.getAspect(StoreAware.TYPE);
			// Without a StoreAware aspect, the tab style gets a null store type.
			final FsSubTabStyle tabStyle = new FsSubTabStyle(storeAware != null ? storeAware.getStoreType() : null, true);
			_tabbedView = new TabbedView(tabStyle, false);
			_tabbedView.setCenterComponent(_navigationbars.getComponent());

			_tabHandler = new MultipartViewTabHandler();
			// The tabbed view and both bar holders listen to the same tab model, so one selection
			// updates the visible tab and swaps the header and status bars together.
			_tabHandler.addTabModelListener(_tabbedView);
			_tabHandler.addTabModelListener(_navigationbars);

			if (withStatusbar)
			{
				_statusbars = new Statusbars(_control);
				_tabHandler.addTabModelListener(_statusbars);
			}
			else
			{
				_statusbars = null;
			}

			_viewRequests = HashMultimap.create();
			_readyViews = new HashSet<View.Identifier>();

			// Registers this view with the action events agent so getHandle receives VIEW_READY
			// events; getHandle unregisters it again once every view has reported ready.
			_broker.requireSpecialist(ActionEventsAgent.TYPE).register(WeakActionProcessingComponentProxy.create(this), null);
			// Any value other than "no", including a missing binding, turns compact tabs on: null
			// gives !"no".equals(null), which is true.
			_compactTabs = !"no".equals(_broker.requireSpecialist(UserAgent.TYPE).getUser().getUserBindings().get("jc.compactSubTabs"));

			// The only aspect this view puts in its map. Its identifier follows the currently
			// selected tab, and preview always goes to the host's external preview.
			_aspects.put(PreviewableView.TYPE, new PreviewableView()
			{
				@Override
				public View.Identifier getIdentifier()
				{
					return getSelectedView();
				}

				public void preview(PreviewHost previewHost)
				{
					previewHost.showExternalPreview();
				}
			});
		}

		@Override
		public <T> T getAspect(final AspectType<T> aspect)
		{
			return _aspects.get(aspect);
		}

		@Override
		public JComponent getComponent()
		{
			// The panel is built on the first call and cached. Tab creation runs here with
			// selectFirst true, so if no request has created the tabs yet, the first view's tab
			// starts selected.
			if (_component == null)
			{
				// this triggers initialization
				beInitialized(true);

				_component = new JPanel(new BorderLayout(0, 0));
				final JComponent tabbedViewComponent = _tabbedView.getComponent();
				GuiUtil.setGuiTestName(tabbedViewComponent, GUI_TEST_IDENT_SUB_TABS_VIEW_COMPONENT);
				_component.add(tabbedViewComponent, BorderLayout.CENTER);
				// The status bar holder sits under the tabbed view only when the factory enabled
				// it.
				if (_statusbars != null)
					_component.add(_statusbars.getComponent(), BorderLayout.SOUTH);
			}
			return _component;
		}

		/**
		 * Initializes the tabbed view with the views of the control.
		 *
		 * @param selectFirst If this is <code>true</code> the first view is selected if there is no view selected. If this is <code>false</code> no view is selected.
		 */
		private void beInitialized(boolean selectFirst)
		{
			// compareAndSet lets exactly one caller pass. Later calls return at once, including
			// one from getComponent after selectView has already initialized, so their selectFirst
			// value has no effect.
			if (!_initialized.compareAndSet(false, true)) return;

			for (View view : _control.getViews())
			{
				// One tab configuration is made per view, in the order getViews returns them.
				final ViewTabConfiguration tabConfiguration = new ViewTabConfiguration(_broker, view);
				tabConfiguration.setCompactTabs(_compactTabs);

				final Anchoring anchoring = view.getAspect(Anchoring.TYPE);
				if (anchoring != null)
				{
					final Anchoring.Anchor anchor = anchoring.getAnchor();
					// Views anchored at END get a fixed tab; any other anchor leaves the tab as it
					// is.
					if (anchor == Anchoring.Anchor.END)
					{
						tabConfiguration.beFixed();
					}
				}

				// Only the very first tab can be selected here, because once it is added the size
				// is no longer 0. With selectFirst false, no tab is selected during
				// initialization.
				final boolean selectTab = selectFirst && _tabHandler.getSize() == 0;
				final TabContext tabContext = _tabHandler.addTab(tabConfiguration, selectTab);
				final Validating validating = view.getAspect(Validating.TYPE);
				if (validating != null)
				{
					// The plugin needs the tab context returned by addTab, so it can only be
					// attached after the tab exists.
					tabConfiguration.addButtonPlugin(new ValidationTabButtonPlugin(tabContext, validating));
				}
				final SelectorDecorating selectorDecorating = view.getAspect(SelectorDecorating.TYPE);
				if (selectorDecorating != null)
				{
					// The view decorates its own tab through the selector, which adds toggle
					// plugins to this configuration.
					final SelectorDecorating.Selector selector = new SelectorImpl(tabConfiguration);
					selectorDecorating.decorate(selector);
				}
			}

			// Added after the loop, so it is not among the listeners present when the loop's
			// addTab call selects the first tab. Later selections of view tabs are announced to
			// ActionEventsAgent as viewSelected events carrying origin, model and view identifier.
			_tabHandler.addTabModelListener(new TabModelChangeListener.Adapter()
			{
				@Override
				public void tabSelected(TabContext selectedTab)
				{
					final TabConfiguration config = selectedTab.getConfig();
					if (config instanceof ViewTabConfiguration)
					{
						final ViewTabConfiguration viewTabConfiguration = (ViewTabConfiguration) config;
						final View.Identifier identifier = viewTabConfiguration.getControlledView().getIdentifier();
						_broker.requireSpecialist(ActionEventsAgent.TYPE).process(ViewEvents.viewSelected(_origin, _model, identifier), null);
					}
				}
			});
		}

		@Override
		public View.Identifier getSelectedView()
		{
			// Returns null while no tab is selected, for example before initialization, or when
			// initialization ran with selectFirst false and the requested tab was not selected.
			TabContext selectedTab = _tabHandler.getSelectedTab();
			if (selectedTab != null)
			{
				ViewTabConfiguration config = (ViewTabConfiguration) selectedTab.getConfig();
				View view = config.getControlledView();
				return view.getIdentifier();
			}
			return null;
		}

		@Override
		public void fileRequest(View.Identifier identifier, final Request request)
		{
			// A request for an identifier that matches none of the control's views is answered
			// right away with null.
			View view = identifier.identify(_control.getViews());
			if (view != null)
			{
				// The request is stored before the tab is selected, because selectView answers it
				// at once when the view is already ready.
				_viewRequests.put(view.getIdentifier(), request);
				selectView(view.getIdentifier());
			}
			else
			{
				request.respond(null);
			}
		}

		private void selectView(View.Identifier identifier)
		{
			// initializes the tabs if not done yet, without selecting the first one
			beInitialized(false);

			// Walks the tabs until the one for the identifier is found; returning false from
			// evaluate stops the walk, and true goes on.
			_tabHandler.traverse(ViewTabConfiguration.class, new TabModelReader.TabContextEvaluator<ViewTabConfiguration>()
			{
				@Override
				public boolean evaluate(TabContext context, ViewTabConfiguration configuration)
				{
					final View view = configuration.getControlledView();
					if (identifier.equals(view.getIdentifier()))
					{
						context.select();
						// Pending requests are answered here only if VIEW_READY already arrived
						// for this view; otherwise getHandle answers them later.
						if (_readyViews.contains(identifier))
						{
							handleRequests(identifier);
						}
						return false;
					}
					return true;
				}
			});
		}

		@Override
		public Collection<ActionEventType> getHandleTypes()
		{
			return Collections.singleton(ViewEvents.VIEW_READY);
		}

		@Override
		public Handle<?> getHandle(ActionProcess process, de.galbevo.common.base.control.ActionEvent event)
		{
			if (event.getType() == ViewEvents.VIEW_READY)
			{
				final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) event;
				// Only events with this view's origin and with data equal to its model count;
				// events with another origin or model are ignored.
				if (viewEvent.getOrigin().equals(_origin) && _model.equals(viewEvent.getData()))
				{
					final View.Identifier identifier = viewEvent.getIdentifier();
					final View view = identifier.identify(_control.getViews());
					if (view != null)
					{
						_readyViews.add(view.getIdentifier());
						// Once the ready set has as many entries as the control has views, the
						// view unregisters itself. Example: with three views, the third distinct
						// ready view triggers this; a repeated event for the same view does not
						// grow the set.
						if (_readyViews.size() == _control.getViews().size())
						{
							_broker.requireSpecialist(ActionEventsAgent.TYPE).unregister(this);
						}
						final ViewReadyInterested viewReadyInterested = view.getAspect(ViewReadyInterested.TYPE);
						if (viewReadyInterested != null)
						{
							viewReadyInterested.onReady();
						}
						// Requests filed before the view was ready are answered now, after the
						// view's own onReady hook has run.
						handleRequests(view.getIdentifier());
					}
				}
			}
			// Returns Handle.done() whether or not the event concerned this view.
			return Handle.done();
		}

		private void handleRequests(View.Identifier identifier)
		{
			View view = identifier.identify(_control.getViews());
			if (view != null)
			{
				// removeAll both takes the pending requests and clears them, so each request is
				// answered once.
				Set<Request> requests = _viewRequests.removeAll(view.getIdentifier());
				if (requests != null)
				{
					for (Request request : requests)
					{
						request.respond(view);
					}
				}
			}
		}

		@Override
		public Collection<ModelType> getModelTypes()
		{
			return Collections.singleton(UserSettingsHandler.USERSETTINGS_MODEL_TYPE);
		}

		@Override
		public void onModelChange(ActionProcess process, ModelChangeEvent event)
		{
			if (event.getType() == UserSettingsHandler.USERSETTINGS_MODEL_TYPE)
			{
				@SuppressWarnings("unchecked") final Map<String, String> model = (Map<String, String>) event.getModel();
				if (model != null)
				{
					// Same rule as at construction: anything but "no" means compact.
					final boolean value = !"no".equals(model.get("jc.compactSubTabs"));
					// Tabs are touched only when the setting actually changes, since each
					// setCompactTabs call fires a property change.
					if (_compactTabs != value)
					{
						_compactTabs = value;

						for (TabContext context : _tabHandler.getTabs())
						{
							final TabConfiguration config = context.getConfig();
							if (config instanceof ViewTabConfiguration)
							{
								((ViewTabConfiguration) config).setCompactTabs(_compactTabs);
							}
						}
					}
				}
			}
		}

		@Override
		public void reload()
		{
			// Only the header and status bars are rebuilt from their setting-up aspects; the tabs
			// and views stay as they are.
			_navigationbars.reload();
			if (_statusbars != null) _statusbars.reload();
		}
	}

	/**
	 * Tab configuration for one view. The tab text and menu icon come from the view, the tab
	 * content is a lazily made ViewTabView, and the compact flag chooses between small tabs with
	 * menu icons and normal tabs.
	 */
	private static class ViewTabConfiguration extends AbstractTabConfiguration implements StyleAware
	{
		private final SpecialistsBroker _broker;
		private final View _view;
		private final Icon _icon;

		private ViewTabView _tabView;

		private boolean _compactTabs;

		ViewTabConfiguration(final SpecialistsBroker broker, final View view)
		{
			super(view.getIdentifier());
			_broker = broker;
			_view = view;
			setTabText(view.getDisplayName());
			_icon = view.getIcon();
		}

		@Override
		public TabView getView()
		{
			// The tab view is made on the first request and then reused, so the view's component
			// is wrapped only once.
			if (_tabView == null)
			{
				_tabView = new ViewTabView(_broker, _view);
			}
			return _tabView;
		}

		public View getControlledView()
		{
			return _view;
		}

		/**
		 * Overridden without changes so that the plugins nested in this factory, which live in
		 * this package, can call it; the inherited method is protected in a class of another
		 * package.
		 */
		@Override
		protected void firePropertyChange()
		{
			super.firePropertyChange();
		}

		@Override
		public Color getColor(ColorType fontType)
		{
			return null;
		}

		@Override
		public int getFontStyle()
		{
			return 0;
		}

		@Override
		public String getStyleName()
		{
			return null;
		}

		@Override
		public Icon getMenuIcon()
		{
			// A menu icon is offered only for compact tabs; otherwise this returns null.
			return _compactTabs ? _icon : null;
		}

		@Override
		public boolean isSmallTab()
		{
			return _compactTabs;
		}

		/**
		 * Fires a property change even if the value is unchanged; onModelChange compares first so
		 * it calls this only on a real change.
		 */
		public void setCompactTabs(final boolean compactTabs)
		{
			_compactTabs = compactTabs;
			firePropertyChange();
		}
	}

	/**
	 * Supplies the content of one view tab. setContext, getStatusComponent and tearDown add
	 * nothing, because the status bar is handled by Statusbars.
	 */
	private static class ViewTabView implements TabView
	{
		private final SpecialistsBroker _broker;
		private final View _view;
		private JComponent _component;

		ViewTabView(final SpecialistsBroker broker, final View view)
		{
			_broker = broker;
			_view = view;
		}

		@Override
		public void setContext(TabContext context)
		{
		}

		@Override
		public JComponent getViewComponent()
		{
			// Built on the first call and cached, so the validation listener below is added only
			// once per tab view.
			if (_component == null)
			{
				final Validating validating = _view.getAspect(Validating.TYPE);
				if (validating != null)
				{
					// With a Validating aspect, the view sits in the center of a panel with a
					// ValidationBar below it.
					_component = new JPanel(new BorderLayout(0, 0));
					GuiUtil.setGuiTestName(_component, GUI_TEST_IDENT_SUB_TABS_VIEW_TAB_VIEW_COMPONENT);
					_component.add(_view.getComponent(), BorderLayout.CENTER);

					final ViewValidationBarHost validationBarHost = new ViewValidationBarHost(validating);
					final ValidationBar validationBar = new ValidationBar(_broker, validationBarHost);
					validating.addValidationListener(new SignalListener()
					{
						@Override
						public void onEvent()
						{
							// On each validation signal, the bar is reset and refilled from the
							// current state of every source the aspect reports.
							validationBar.resetAndUpdate(new Runnable()
							{
								public void run()
								{
									for (Object sourceId : validating.getSources())
									{
										final ValueState valueState = validating.getValidationState(sourceId);
										validationBar.onValidation(sourceId, valueState);
									}
								}
							});
						}
					});
					_component.add(validationBar.getComponent(), BorderLayout.SOUTH);
				}
				else
				{
					// Without validation, the view's own component is used directly, with no
					// wrapper panel.
					_component = _view.getComponent();
				}
			}
			return _component;
		}

		@Override
		public JComponent getStatusComponent()
		{
			return null;
		}

		@Override
		public void tearDown()
		{
		}
	}

	/**
	 * Tab selection model and tab model context in one object; createTabContext passes it in both
	 * roles. It wraps every selection change in the views' ShowingAware hooks. Next, previous,
	 * close and move do nothing, so the tab set and order stay as built.
	 */
	private static class MultipartViewTabHandler extends AbstractTabSelectionModel implements TabModelContext
	{
		/**
		 * Used for views lacking a ShowingAware aspect and when no tab is selected, so selectTab
		 * can call the hooks without null checks.
		 */
		private static final ShowingAware SHOWING_UNAWARE = new ShowingAware.Adapter();

		@Override
		protected TabContext createTabContext(final TabConfiguration tabConfiguration)
		{
			return new TabContext(tabConfiguration, this, this);
		}

		@Override
		protected void addTab(TabContext tabContext, boolean select, int position)
		{
			// Out-of-range positions append: with 3 tabs, both -1 and 5 become 3.
			if (position < 0 || position > _tabs.size()) position = _tabs.size();
			_tabs.add(position, tabContext);
			for (TabModelChangeListener tabModelListener : _listener)
			{
				// Listeners hear of the insertion before any selection, so they already know the
				// tab when it is selected.
				tabModelListener.tabInserted(tabContext, position);
			}
			if (select) selectTab(tabContext);
		}

		@Override
		public void selectTab(TabContext context)
		{
			final TabContext selectedTab = getSelectedTab();
			// Selecting the tab that is already selected does nothing and calls no hooks; so does
			// selecting null while no tab is selected.
			if (NullSafe.equal(context, selectedTab)) return;

			final ShowingAware comingView = getShowingAware(context);
			final ShowingAware partingView = getShowingAware(selectedTab);
			// The parting view is asked before the coming one, then the selection changes, then
			// both after-hooks run. A Veto thrown by either before-hook stops the switch before
			// super.selectTab, so the old tab stays selected.
			try
			{
				partingView.onBeforeHide();
				comingView.onBeforeShow(context);
				super.selectTab(context);
				partingView.onAfterHide();
				comingView.onAfterShow();
			}
			catch (Veto veto)
			{
				/* do not select */
			}
		}

		private ShowingAware getShowingAware(final TabContext context)
		{
			if (context != null)
			{
				TabConfiguration config = context.getConfig();
				if (config instanceof ViewTabConfiguration)
				{
					ViewTabConfiguration viewTabConfiguration = (ViewTabConfiguration) config;
					final View view = viewTabConfiguration.getControlledView();
					final ShowingAware showingAware = view.getAspect(ShowingAware.TYPE);
					if (showingAware != null)
					{
						return showingAware;
					}
				}
			}
			return SHOWING_UNAWARE;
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
		public void closeTab(TabContext context)
		{
		}

		@Override
		public void moveTab(TabContext context, int index)
		{
		}

		@Override
		public void tabContentStateChanged(final TabContext context, final Object stateChange)
		{
			if (stateChange instanceof TabPropertyChangeEvent)
			{
				// Only TabPropertyChangeEvent state changes are passed on, as a property change of
				// the tab's TabConfiguration.
				notifyTabPropertyChanged(context, TabConfiguration.class);
			}
		}
	}

	/**
	 * Keeps the header above the tabs: sync button at the west, a navigation bar at the east, the
	 * breadcrumb in the center and an optional toolbar below. On tab selection it swaps the east
	 * bar, using the control's bar for views without their own.
	 */
	private static class Navigationbars extends TabModelChangeListener.Adapter
	{
		private final SpecialistsBroker _broker;
		private final Control _control;
		/**
		 * Navigation bars by view identifier, plus the control's bar under CONTROL_IDENTIFIER when
		 * the control sets one up. The map comes from createThreadSafeMap, because it is filled in
		 * tabSelected and read inside invokeLater runnables.
		 */
		private final Map<View.Identifier, NavigationbarImpl> _navigationbars;
		private final BreadcrumbImpl _breadcrumb;

		private JPanel _component;
		private NavigationbarImpl _currentNavigationbar;
		/**
		 * The bar shown when the selected view has none; it is set once, in getComponent.
		 */
		private NavigationbarImpl _controlNavigationbar;

		Navigationbars(final SpecialistsBroker broker, final Control control)
		{
			_broker = broker;
			_control = control;
			_navigationbars = CollectionUtil.createThreadSafeMap();
			final Styling styling = _control.getAspect(Styling.TYPE);
			_breadcrumb = new BreadcrumbImpl(styling != null ? styling.getBorderColor() : null);
		}

		public JComponent getComponent()
		{
			if (_component == null)
			{
				_component = new JPanel(new BorderLayout(0, 0));
				// ********** draw navigationbars/synchronizer button/multibar
				_component.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, FsColors.Background.SHINYGREY));

				// special button
				final StoreAware storeAware = _control.getAspect(StoreAware.TYPE);
				final Store.Type storeType = storeAware != null ? storeAware.getStoreType() : null;
				final JButton syncButton = new JButton();
				syncButton.setBorder(BorderFactory.createEmptyBorder());
				syncButton.setContentAreaFilled(false);
				syncButton.setRequestFocusEnabled(false);
				syncButton.setFocusable(false);
				// The width is always that of the page store sync icon, whatever the store type,
				// so the button keeps one width; BorderLayout's WEST slot stretches the height of
				// 1 to the panel height.
				syncButton.setPreferredSize(new Dimension(IconLibrary.getIcon("tabs/sync_" + Store.Type.PAGESTORE.getName()).getIconWidth(), 1));

				final NavigationContextAware navigationContextAware = _control.getAspect(NavigationContextAware.TYPE);
				if (navigationContextAware != null)
				{
					// With a NavigationContextAware aspect, the button becomes a toggle: selected
					// shows the navigation context, and unselected hides it.
					syncButton.setModel(new JToggleButton.ToggleButtonModel());
					final NavigationContextIcon icon = new NavigationContextIcon(navigationContextAware.getStoreType());
					syncButton.setIcon(icon);
					syncButton.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							if (syncButton.isSelected())
							{
								navigationContextAware.show(true);
							}
							else
							{
								navigationContextAware.hide();
							}
						}
					});
					syncButton.addHierarchyListener(new HierarchyListener()
					{
						@Override
						public void hierarchyChanged(HierarchyEvent e)
						{
							// Each time the button becomes showing, its selected state is set from
							// the aspect, so it matches whether the context is currently showing.
							if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && syncButton.isShowing())
							{
								final ButtonModel model = syncButton.getModel();
								model.setArmed(false);
								model.setSelected(navigationContextAware.isShowing());
								model.setArmed(true);
							}
						}
					});
				}
				else
				{
					final NavigationSynchronizationAware navigationSynchronizationAware = _control.getAspect(NavigationSynchronizationAware.TYPE);
					// Without either aspect, the button is disabled and has no action; it still
					// takes its place in the layout.
					syncButton.setEnabled(navigationSynchronizationAware != null);
					if (navigationSynchronizationAware != null)
					{
						syncButton.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								if (syncButton.isEnabled())
								{
									navigationSynchronizationAware.synchronizeNavigation(true);
								}
							}
						});
					}
					if (storeType != null)
					{
						// The icon, hover overlay and tooltip are set only when a store type is
						// known; with a null store type the button has none of them.
						syncButton.setIcon(IconLibrary.getIcon("tabs/sync_" + storeType.getName()));
						syncButton.setRolloverIcon(IconLibrary.getCachedOverlay(syncButton.getIcon(), IconLibrary.tabSynchronizeHover));
						syncButton.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.action.SyncTabAction_Name"));
					}
				}
				_component.add(syncButton, BorderLayout.WEST);

				// control navigationbar
				final NavigationbarSettingUp navigationbarSettingUp = _control.getAspect(NavigationbarSettingUp.TYPE);
				final NavigationbarImpl navigationbar = createNavigationbar();
				// A control bar is always made and shown, but it is kept in the map only if the
				// control sets it up, so only then does reload rebuild it.
				if (navigationbarSettingUp != null)
				{
					navigationbarSettingUp.setUp(navigationbar);
					_navigationbars.put(CONTROL_IDENTIFIER, navigationbar);
				}
				_component.add(navigationbar, BorderLayout.EAST);
				_currentNavigationbar = navigationbar;
				_controlNavigationbar = navigationbar;

				// breadcrumb
				final BreadcrumbSettingUp breadcrumbSettingUp = _control.getAspect(BreadcrumbSettingUp.TYPE);
				if (breadcrumbSettingUp != null) breadcrumbSettingUp.setUp(_breadcrumb);
				_component.add(_breadcrumb, BorderLayout.CENTER);

				// toolbar
				final ToolbarSettingUp toolbarSettingUp = _control.getAspect(ToolbarSettingUp.TYPE);
				if (toolbarSettingUp != null)
				{
					final ToolbarImpl toolbar = new ToolbarImpl(storeType);
					toolbarSettingUp.setUp(toolbar);
					// The toolbar gets a top line in the same grey as the header's bottom border,
					// added outside its own border.
					toolbar.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createMatteBorder(1, 0, 0, 0, FsColors.Background.SHINYGREY), toolbar.getBorder()));
					_component.add(toolbar, BorderLayout.SOUTH);
				}
			}
			return _component;
		}

		private NavigationbarImpl createNavigationbar()
		{
			final NavigationbarImpl navigationbar = new NavigationbarImpl(4);
			final Styling styling = _control.getAspect(Styling.TYPE);
			final Color color = styling != null ? styling.getBorderColor() : null;
			// A filled background is set only when the control's Styling gives a border color;
			// otherwise the bar keeps its default look.
			if (color != null)
			{
				navigationbar.setBackground(color);
				navigationbar.setOpaque(true);
			}
			return navigationbar;
		}

		@Override
		public void tabSelected(TabContext selectedTab)
		{
			final ViewTabConfiguration tabConfiguration = (ViewTabConfiguration) selectedTab.getConfig();
			final View view = tabConfiguration.getControlledView();
			NavigationbarImpl navigationbar = _navigationbars.get(view.getIdentifier());
			// A view's bar is made on the view's first selection, and only when the view has a
			// NavigationbarSettingUp aspect; later selections reuse it.
			if (navigationbar == null)
			{
				final NavigationbarSettingUp navigationbarSettingUp = view.getAspect(NavigationbarSettingUp.TYPE);
				if (navigationbarSettingUp != null)
				{
					navigationbar = createNavigationbar();
					navigationbarSettingUp.setUp(navigationbar);
					_navigationbars.put(view.getIdentifier(), navigationbar);
				}
			}
			// The swap runs later on the event dispatch thread and looks the bar up again there.
			EventDispatchThreadHelper.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					final Component oldNavigationbar = _currentNavigationbar;
					// Removing the old bar first keeps BorderLayout.EAST holding one bar at a
					// time. If the selected view has no bar, the control's bar is shown.
					if (oldNavigationbar != null) getComponent().remove(oldNavigationbar);
					NavigationbarImpl navigationbar = _navigationbars.get(view.getIdentifier());
					if (navigationbar == null) navigationbar = _controlNavigationbar;
					if (navigationbar != null) getComponent().add(navigationbar, BorderLayout.EAST);
					_currentNavigationbar = navigationbar;
					getComponent().revalidate();
					getComponent().repaint();
				}
			});
		}

		void reload()
		{
			// Clears and sets up again every bar made so far, then the breadcrumb, all on the
			// event dispatch thread.
			EventDispatchThreadHelper.invokeLater(new Runnable()
			{
				public void run()
				{
					for (Map.Entry<View.Identifier, NavigationbarImpl> entry : _navigationbars.entrySet())
					{
						final View.Identifier identifier = entry.getKey();
						final View view = identifier.identify(_control.getViews());
						// Entries whose key identifies no view are rebuilt from the control's own
						// setting-up aspect.
						final NavigationbarSettingUp navigationbarSettingUp = view != null
								? view.getAspect(NavigationbarSettingUp.TYPE)
								: _control.getAspect(NavigationbarSettingUp.TYPE);
						if (navigationbarSettingUp != null)
						{
							final NavigationbarImpl navigationbar = entry.getValue();
							navigationbar.clear();
							navigationbarSettingUp.setUp(navigationbar);
						}
					}

					_breadcrumb.clear();
					final BreadcrumbSettingUp breadcrumbSettingUp = _control.getAspect(BreadcrumbSettingUp.TYPE);
					if (breadcrumbSettingUp != null) breadcrumbSettingUp.setUp(_breadcrumb);
				}
			});
		}
	}

	/**
	 * Keeps the status bar area below the tabs. It shows the selected view's status bar or, if
	 * that view has none, the control's fallback bar.
	 */
	private static class Statusbars extends TabModelChangeListener.Adapter
	{
		private final Control _control;
		private final Map<View.Identifier, StatusbarImpl> _statusbars;

		private JPanel _component;
		private StatusbarImpl _currentStatusbar;

		Statusbars(final Control control)
		{
			_control = control;
			_statusbars = CollectionUtil.createThreadSafeMap();
		}

		public JComponent getComponent()
		{
			if (_component == null)
			{
				_component = new JPanel(new BorderLayout(0, 0));
				// With no views, no tab is ever selected, so the fallback bar is put in place
				// here.
				if (_control.getViews().isEmpty())
				{
					_component.add(getFallbackStatusbar().getComponent(), BorderLayout.CENTER);
				}
				final Styling styling = _control.getAspect(Styling.TYPE);
				if (styling != null)
				{
					// Styled controls get a 1-pixel line in the look-and-feel's
					// inactiveCaptionBorder color above an 8-pixel band in the control's border
					// color.
					_component.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("inactiveCaptionBorder")),
							BorderFactory.createMatteBorder(8, 0, 0, 0, styling.getBorderColor())));
				}
			}
			return _component;
		}

		@Override
		public void tabSelected(TabContext selectedTab)
		{
			final ViewTabConfiguration tabConfiguration = (ViewTabConfiguration) selectedTab.getConfig();
			final View view = tabConfiguration.getControlledView();
			StatusbarImpl statusbar = _statusbars.get(view.getIdentifier());
			// As with navigation bars, a view's status bar is made on its first selection, and
			// only if the view sets one up.
			if (statusbar == null)
			{
				final StatusbarSettingUp statusbarSettingUp = view.getAspect(StatusbarSettingUp.TYPE);
				if (statusbarSettingUp != null)
				{
					statusbar = new StatusbarImpl();
					statusbarSettingUp.setUp(statusbar);
					_statusbars.put(view.getIdentifier(), statusbar);
				}
			}
			EventDispatchThreadHelper.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					final StatusbarImpl oldStatusbar = _currentStatusbar;
					StatusbarImpl statusbar = _statusbars.get(view.getIdentifier());
					if (statusbar == null) statusbar = getFallbackStatusbar();
					// The panel changes only when the bar differs from the one shown, so moving
					// between views that both use the fallback bar leaves the layout alone.
					if (!NullSafe.equal(oldStatusbar, statusbar))
					{
						if (oldStatusbar != null) getComponent().remove(oldStatusbar.getComponent());
						getComponent().add(statusbar.getComponent(), BorderLayout.CENTER);
						getComponent().revalidate();
						getComponent().repaint();
					}
					_currentStatusbar = statusbar;
				}
			});
		}

		StatusbarImpl getFallbackStatusbar()
		{
			// The fallback is made once and stored under CONTROL_IDENTIFIER even when the control
			// has no StatusbarSettingUp, in which case it stays empty; later calls return the
			// stored bar.
			if (!_statusbars.containsKey(CONTROL_IDENTIFIER))
			{
				final StatusbarImpl statusbar = new StatusbarImpl();
				final StatusbarSettingUp statusbarSettingUp = _control.getAspect(StatusbarSettingUp.TYPE);
				if (statusbarSettingUp != null)
				{
					statusbarSettingUp.setUp(statusbar);
				}
				_statusbars.put(CONTROL_IDENTIFIER, statusbar);
			}
			return _statusbars.get(CONTROL_IDENTIFIER);
		}

		void reload()
		{
			EventDispatchThreadHelper.invokeLater(new Runnable()
			{
				public void run()
				{
					for (Map.Entry<View.Identifier, StatusbarImpl> entry : _statusbars.entrySet())
					{
						final View.Identifier identifier = entry.getKey();
						final View view = identifier.identify(_control.getViews());
						// Same rebuild rule as in Navigationbars.reload: entries whose key
						// identifies no view use the control's aspect.
						final StatusbarSettingUp statusbarSettingUp = view != null
								? view.getAspect(StatusbarSettingUp.TYPE)
								: _control.getAspect(StatusbarSettingUp.TYPE);
						if (statusbarSettingUp != null)
						{
							final StatusbarImpl statusbar = entry.getValue();
							statusbar.clear();
							statusbarSettingUp.setUp(statusbar);
						}
					}
				}
			});
		}
	}

	/**
	 * A tab button plugin for validation.
	 */
	private static class ValidationTabButtonPlugin extends AbstractTabButtonPlugin implements SignalListener
	{
		private final TabContext _tabContext;
		private final Validating _validating;
		/**
		 * Cached copy of the aspect's overall state, refreshed in onEvent and read in paint.
		 */
		private ValueState _validationState;

		ValidationTabButtonPlugin(final TabContext tabContext, final Validating validating)
		{
			_tabContext = tabContext;
			_validating = validating;
			_validationState = _validating.getValidationState();
			_validating.addValidationListener(this);
		}

		@Override
		public Dimension getSize()
		{
			// Zero size, so the plugin takes no room in the tab and only paints over it.
			return new Dimension();
		}

		@Override
		public void paint(TabButton b, Graphics g, int x, int y)
		{
			final Color color;
			// ERROR and WARN map to the border colors of the matching marks; every other state
			// draws nothing.
			switch (_validationState)
			{
				case ERROR:
					color = Mark.INVALID_VALUE.getBorderColor();
					break;
				case WARN:
					color = Mark.INVALID_VALUE_WARNING.getBorderColor();
					break;
				default:
					color = null;
					break;
			}
			if (color != null)
			{
				final Color oldColor = g.getColor();
				g.setColor(color);
				// A 2-pixel strip along the top edge, starting at x 1. For an 80-pixel tab it is
				// 76 pixels wide when the tab is selected and 77 otherwise.
				g.fillRect(1, 0, b.getWidth() - (b.isSelected() ? 4 : 3), 2);
				g.setColor(oldColor);
			}
		}

		@Override
		public void paint(JMenuItem m, Graphics g, int x, int y)
		{
		}

		@Override
		public String getToolTipText()
		{
			return null;
		}

		@Override
		public void onEvent()
		{
			_validationState = _validating.getValidationState();
			// Sets the tab's configuration again as a property of its tab context, so the change
			// is reported for this tab after the cached state is updated.
			_tabContext.setProperty(TabConfiguration.class, _tabContext.getConfig());
		}
	}

	/**
	 * Given to a view's SelectorDecorating aspect; each toggle added through it becomes a
	 * ToggleTabButtonPlugin on that view's tab.
	 */
	private static class SelectorImpl implements SelectorDecorating.Selector
	{
		private final ViewTabConfiguration _tabConfiguration;

		SelectorImpl(final ViewTabConfiguration tabConfiguration)
		{
			_tabConfiguration = tabConfiguration;
		}

		@Override
		public void addToggle(Toggle.Model model)
		{
			final ToggleTabButtonPlugin plugin = new ToggleTabButtonPlugin(_tabConfiguration, model);
			// The model gets the plugin as its tool, so it can change the toggle's selected,
			// enabled and tooltip state through the Toggle methods.
			model.setTool(plugin);
			_tabConfiguration.addButtonPlugin(plugin);
		}
	}

	private static class ToggleTabButtonPlugin extends AbstractTabButtonPlugin implements ClickArea, SelectorDecorating.Selector.Toggle
	{
		private final ViewTabConfiguration _tabConfiguration;
		private final Model _model;
		/**
		 * Toggle state as set through setSelected; this is distinct from whether the tab itself is
		 * selected.
		 */
		private boolean _selected;
		private String _toolTipText;
		private boolean _enabled;

		ToggleTabButtonPlugin(final ViewTabConfiguration tabConfiguration, final Model model)
		{
			_tabConfiguration = tabConfiguration;
			_model = model;
			_enabled = true;
		}

		@Override
		public Dimension getSize()
		{
			// The size is taken from the check box image, using the selected-tab variant.
			final Image image = getCheckBoxImage(true);
			return new Dimension(image.getWidth(null), image.getHeight(null));
		}

		@Override
		public void paint(final TabButton b, final Graphics g, int x, int y)
		{
			final Image image = getCheckBoxImage(b.isSelected());
			final Graphics2D g2d = (Graphics2D) g;
			final Composite oldComposite = g2d.getComposite();
			// A disabled toggle is drawn at half opacity, and the previous composite is restored
			// afterwards.
			if (!_enabled) g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g.drawImage(image, x, y, null);
			if (!_enabled) g2d.setComposite(oldComposite);
		}

		@Override
		public void paint(final JMenuItem m, final Graphics g, int x, int y)
		{
			g.drawImage(getCheckBoxImage(true), x, y, null);
		}

		@Override
		public String getToolTipText()
		{
			return _toolTipText;
		}

		@Override
		public void onClick(final MouseEvent e)
		{
			// Only an enabled toggle reacts, and only to a single left click; a double click
			// (count 2) or a right click is ignored.
			if (_enabled && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1)
			{
				_model.onActivation(this);
			}
		}

		Image getCheckBoxImage(final boolean selected)
		{
			// Two flags pick one of four images: the toggle state chooses checked or unchecked,
			// and the tab being selected chooses the normal variant over the disabled-looking one.
			// Example: a checked toggle on an unselected tab gives
			// subTabButton_checkBoxDisabledSelected.
			if (_selected)
			{
				return selected
						? IconLibrary.subTabButton_checkBoxSelected.getImage()
						: IconLibrary.subTabButton_checkBoxDisabledSelected.getImage();
			}
			else
			{
				return selected
						? IconLibrary.subTabButton_checkBox.getImage()
						: IconLibrary.subTabButton_checkBoxDisabled.getImage();
			}
		}

		@Override
		public void setEnabled(final boolean enabled)
		{
			// Each setter stores its value and fires a property change on the tab configuration,
			// so the tab is told of the change.
			_enabled = enabled;
			_tabConfiguration.firePropertyChange();
		}

		@Override
		public boolean isSelected()
		{
			return _selected;
		}

		@Override
		public void setSelected(final boolean selected)
		{
			_selected = selected;
			_tabConfiguration.firePropertyChange();
		}

		@Override
		public void setToolTipText(final String toolTipText)
		{
			_toolTipText = toolTipText;
			_tabConfiguration.firePropertyChange();
		}
	}

	/**
	 * Icon of the navigation context toggle: a filled background, an arrow polygon and three bars,
	 * drawn differently when the button is selected.
	 */
	private static class NavigationContextIcon implements Icon
	{
		private static final Polygon POLYGON = new Polygon(new int[]{6, 2, 6, 6, 4, 6}, new int[]{7, 10, 13, 12, 10, 8}, 6);
		/**
		 * Same y values as POLYGON, with x values 2 and 6 swapped, which mirrors the shape for the
		 * selected state.
		 */
		private static final Polygon POLYGON_SELECTED = new Polygon(new int[]{2, 6, 2, 2, 4, 2}, new int[]{7, 10, 13, 12, 10, 8}, 6);

		private final Color _color;
		private final Color _color2;

		NavigationContextIcon(final Store.Type storeType)
		{
			// Both colors depend on the store type and feed the background gradient of the
			// unselected state.
			_color = FsColors.ViewHeadline.getColor(storeType);
			_color2 = FsColors.Generic.getColor(storeType);
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			final Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			final ButtonModel model = ((AbstractButton) c).getModel();
			final Composite composite = g2.getComposite();
			// When the pointer is not over the button, the background is painted at 85% opacity.
			// The composite is restored before the glyph is drawn, so the glyph is always opaque.
			if (!model.isRollover())
			{
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
			}

			final Polygon polygon;
			if (model.isSelected())
			{
				g2.setColor(FsColors.Background.SHINYGREY);
				g2.fillRect(0, 0, c.getWidth(), c.getHeight());
				g2.setColor(_color);
				polygon = POLYGON_SELECTED;
			}
			else
			{
				g2.setColor(_color);
				final Paint paint = g2.getPaint();
				// Vertical gradient from _color at the top to _color2 at the height minus 7. For a
				// 21-pixel-high button it ends at y 14, and the color stays flat below that.
				g2.setPaint(new GradientPaint(0, 0, _color, 0, c.getHeight() - 7, _color2));
				g2.fillRect(0, 0, c.getWidth(), c.getHeight());
				g2.setPaint(paint);
				g2.setColor(Color.WHITE);
				polygon = POLYGON;
			}

			g2.setComposite(composite);

			// The shared static polygon is moved by y only for drawing and moved back right after,
			// so the next paint starts from the same coordinates.
			polygon.translate(0, y);
			g2.fillPolygon(polygon);
			polygon.translate(0, -y);
			// Three 9-by-2 bars at y+5, y+9 and y+13, starting 7 pixels right of x.
			g2.fillRect(x + 7, y + 5, 9, 2);
			g2.fillRect(x + 7, y + 9, 9, 2);
			g2.fillRect(x + 7, y + 13, 9, 2);

			g2.setColor(FsColors.Background.SHINYGREY);
			// A grey line runs down the right edge of the button in both states.
			g2.drawLine(c.getWidth() - 1, 0, c.getWidth() - 1, c.getHeight() - 1);
		}

		@Override
		public int getIconWidth()
		{
			// Fixed at 21 by 21 pixels.
			return 21;
		}

		@Override
		public int getIconHeight()
		{
			return 21;
		}
	}
}
