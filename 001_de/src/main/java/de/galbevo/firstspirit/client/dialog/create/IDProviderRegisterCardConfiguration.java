/*
 * Builds the editorial tab area that shows one IDProvider at a time and reports which element is
 * selected to registered listeners. getComponent lazily creates the TabbedView and wires an
 * ElementTabHandler to it. The handler listens on the action processor for element selection and
 * show-in-tab events, builds a Control for the chosen element and puts it into the single selected
 * tab. Tab changes then reach both the TabbedView and a SelectionListenerNotifier, which forwards
 * the displayed element to the listeners collected here. ElementTabConfiguration and
 * ElementTabView create their view objects lazily, on first request.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionEvent;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.EditorialTabsEvents;
import de.galbevo.firstspirit.client.dialog.create.control.CreateControlFactoryRegistry;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.FsMainTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.StyleAware;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelChangeListener;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.client.gui.tabbing.TabbedView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.ControlView;
import de.galbevo.firstspirit.ui.views.ControlViewFactory;
import de.galbevo.firstspirit.ui.views.swing.SubTabbedControlViewFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * {@link RegisterCardConfiguration} handling {@link IDProvider}s.
 */
class IDProviderRegisterCardConfiguration implements RegisterCardConfiguration {

    private final SpecialistsBroker _broker;
    private final ActionProcessor _actionProcessor;
    /**
     * The same set instance is handed to the SelectionListenerNotifier, so listeners added after
     * getComponent has run are still notified.
     */
    private final ConcurrentHashSet<SelectionListener> _selectionListeners;

    /**
     * Stays null until the first getComponent call; after that it marks the wiring as done.
     */
    private TabbedView _tabbedView;

    IDProviderRegisterCardConfiguration(final SpecialistsBroker broker, final ActionProcessor actionProcessor) {
        _broker = broker;
        _actionProcessor = actionProcessor;
        _selectionListeners = new ConcurrentHashSet<SelectionListener>();
    }


    public JComponent getCardHeaderComponent() {
        return null;
    }

    public Icon getIcon(final boolean selected) {
        return null;
    }

    public String getText() {
        return null;
    }

    public JComponent getComponent() {
        // All wiring happens only on the first call, so the handler is registered with the action
        // processor once and later calls return the same component.
        if (_tabbedView == null) {
            _tabbedView = new TabbedView(new FsMainTabStyle(), false);
            final JComponent component = _tabbedView.getComponent();
            component.setOpaque(true);
            GuiUtil.setGuiTestName(component, TabbedView.TEST_NAME_TABBED_VIEW + "#editorial");
            component.setFocusTraversalPolicyProvider(true);
            // Keeps focus from moving into the tabs by keyboard traversal; see
            // NoFocusTraversalPolicy for the one exception.
            component.setFocusTraversalPolicy(new NoFocusTraversalPolicy(component));
            final ElementTabHandler tabHandler = new ElementTabHandler(_broker);
            // The TabbedView is added as a model listener before the notifier, so on each tab
            // change the view is told first and the selection listeners second.
            tabHandler.addTabModelListener(_tabbedView);
            tabHandler.addTabModelListener(new SelectionListenerNotifier(_selectionListeners));
            // Without this registration the handler gets no selection or show-in-tab events, and
            // the area stays empty.
            _actionProcessor.register(tabHandler);
        }
        return _tabbedView.getComponent();
    }

    /**
     * Convenience method for adding a {@link SelectionListener}.
     */
    public void addSelectionListener(final SelectionListener selectionListener) {
        // Can be called before or after getComponent, because the notifier reads the shared set on
        // every tab change.
        _selectionListeners.add(selectionListener);
    }

    /**
     * A listener informed on changes of the "selected element".
     */
    public interface SelectionListener {
        /**
         * Called when the selected {@link IDProvider} changes.
         * @param newSelection The new selected {@link IDProvider}, or {@code null} if nothing is selected.
         */
        void onSelectionChanged(IDProvider newSelection);
    }

    /**
     * Simple {@link TabConfiguration} displaying an {@link IDProvider}.
     */
    private static class ElementTabConfiguration extends AbstractTabConfiguration implements StyleAware {

        private final IDProvider _element;
        private final Control _control;
        private final ControlViewFactory _controlViewFactory;

        private ElementTabView _tabView;

        ElementTabConfiguration(final IDProvider element, final Control control, final ControlViewFactory controlViewFactory) {
            // Passes the element object's identity hash to the superclass, so two distinct element
            // objects that are equal still give different values.
            super(System.identityHashCode(element));
            _element = element;
            _control = control;
            _controlViewFactory = controlViewFactory;
            // The tab title comes from the control's display name, not from the element.
            setTabText(_control.getDisplayName());
        }


        @Override
        public TabView getView() {
            // The view is built on first request and then reused for this configuration.
            if (_tabView == null) {
                _tabView = new ElementTabView(_element, _control, _controlViewFactory);
            }
            return _tabView;
        }


        @Override
        public Color getColor(final ColorType type) {
            // For the font color, the element's own foreground wins, and the global store's color
            // is used only when that is null. Every other color type is looked up by the type of
            // the store the element belongs to.
            if (type == ColorType.FONT) {
                final Color color = GUIResources.getForeground(_element);
                return color != null ? color :
                        GUIResources.getColor(Store.Type.GLOBALSTORE, type.getKey());
            } else {
                return GUIResources.getColor(_element.getStore().getType(), type.getKey());
            }
        }

        @Override
        public int getFontStyle() {
            // A write lock is checked first, so an element that has one is shown in italic even if
            // isLocked is also true.
            if (_element.getWriteLock()) {
                return Font.ITALIC;
            }
            if (_element.isLocked()) {
                return Font.BOLD;
            }
            return Font.PLAIN;
        }

        @Override
        public Icon getMenuIcon() {
            return _control.getIcon();
        }

        @Override
        public boolean isSmallTab() {
            return false;
        }

        @Override
        public String getStyleName() {
            // Lowercasing with Locale.ENGLISH keeps the style name stable under locales with
            // special case rules, such as Turkish dotted and dotless i.
            return _element.getStore().getType().getName().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Simple {@link TabView} displaying an {@link IDProvider}.
     */
    private static class ElementTabView implements TabView {

        private final IDProvider _element;
        private final Control _control;
        private final ControlViewFactory _controlViewFactory;

        private ControlView _controlView;

        ElementTabView(final IDProvider element, final Control control, final ControlViewFactory controlViewFactory) {
            _element = element;
            _control = control;
            _controlViewFactory = controlViewFactory;
        }


        @Override
        public void setContext(final TabContext tabContext) {
        }

        @Override
        public JComponent getViewComponent() {
            // The control view is created by the factory on the first getViewComponent call and
            // kept, so later calls return the same component.
            if (_controlView == null) {
                _controlView = _controlViewFactory.create(this, _element, _control);
            }
            return _controlView.getComponent();
        }

        @Override
        public JComponent getStatusComponent() {
            return null;
        }

        @Override
        public void tearDown() {
        }
    }

    /**
     * The main controller for this component.
     */
    private static class ElementTabHandler extends AbstractTabSelectionModel implements TabModelContext, ActionHandler {

        private final SpecialistsBroker _broker;
        private final CreateControlFactoryRegistry _controlFactoryRegistry;
        private final ControlViewFactory _controlViewFactory;

        ElementTabHandler(final SpecialistsBroker broker) {
            _broker = broker;
            // Each handler has its own factory registry and one view factory, which every tab
            // configuration it creates reuses.
            _controlFactoryRegistry = new CreateControlFactoryRegistry();
            _controlViewFactory = new SubTabbedControlViewFactory(_broker, false);
        }


        @Override
        protected TabContext createTabContext(final TabConfiguration tabConfiguration) {
            // The handler acts as both the model and the context of every tab it creates.
            return new TabContext(tabConfiguration, this, this);
        }

        @Override
        public void selectTab(final TabContext tabContext) {
            super.selectTab(tabContext);
        }

        @Override
        public void selectNextTab() {
        }

        @Override
        public void selectPreviousTab() {
        }

        @Override
        public void closeTab(final TabContext tabContext) {
        }

        @Override
        public void moveTab(final TabContext tabContext, final int index) {
        }

        @Override
        public void tabContentStateChanged(final TabContext tabContext, final Object stateChange) {
        }


        @Override
        public Collection<ActionEventType> getHandleTypes() {
            // Only these two event types reach getHandle.
            return Arrays.asList(SelectionEvents.SELECT_ELEMENT, EditorialTabsEvents.SHOW_IN_TAB);
        }

        @Override
        public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
            // The casts rely on the event type. A SELECT_ELEMENT event is treated as a selection
            // event over multi-element selections, and a SHOW_IN_TAB event as an
            // EditorialTabsEvents.Show.
            if (event.getType() == SelectionEvents.SELECT_ELEMENT) {
                final SelectionEvent<GuiStoreElementSelection.MultiGuiStoreElementSelection> selectionEvent = (SelectionEvent<GuiStoreElementSelection.MultiGuiStoreElementSelection>) event;
                final GuiStoreElementSelection data = (GuiStoreElementSelection) selectionEvent.getData();
                // A selection whose data is flagged select-only is ignored. Absent data counts as
                // a normal selection.
                if (data == null || !data.isSelectOnly()) {
                    final Selection<GuiStoreElementSelection.MultiGuiStoreElementSelection> selection = selectionEvent.getSelection();
                    final GuiStoreElementSelection.MultiGuiStoreElementSelection guiStoreElementSelection = selection.getElement();
                    if (guiStoreElementSelection != null) {
                        // Only the focused element of a multi-selection is shown.
                        final GuiStoreElement guiElement = guiStoreElementSelection.getFocusGuiElement();
                        this.show(guiElement.getStoreElement());
                    } else {
                        this.closeTab(getSelectedTab());
                    }
                }
            } else if (event.getType() == EditorialTabsEvents.SHOW_IN_TAB) {
                final EditorialTabsEvents.Show show = (EditorialTabsEvents.Show) event;
                final TabConfiguration tabConfiguration = show.getData();
                final Object model = tabConfiguration.getModel();
                // Only tab configurations whose model is an IDProvider are displayed here.
                if (model instanceof IDProvider) {
                    this.show((IDProvider) model);
                } else {
                    this.closeTab(getSelectedTab());
                }
            }

            // Each handled event, whatever branch it took, completes at once with Handle.done().
            return Handle.done();
        }


        /**
         * Keeps at most one tab. With no tab selected it adds one and selects it. Otherwise it
         * replaces the selected tab only when the element differs by equals. For example,
         * selecting the same page twice keeps the existing tab, and the freshly built
         * configuration is dropped.
         */
        private void show(final IDProvider element) {
            final TabContext selectedTab = getSelectedTab();
            if (element != null) {
                final Control control = this.createControl(element);
                final ElementTabConfiguration tabConfiguration = new ElementTabConfiguration(element, control, _controlViewFactory);
                if (selectedTab == null) {
                    addTab(tabConfiguration, true);
                } else {
                    // The cast holds because this handler only ever adds ElementTabConfiguration
                    // instances.
                    final ElementTabConfiguration currentTabConfig = (ElementTabConfiguration) selectedTab.getConfig();
                    if (!currentTabConfig._element.equals(tabConfiguration._element)) {
                        replaceSelectedTab(tabConfiguration);
                    }
                }
            } else {
                closeTab(selectedTab);
            }
        }

        private Control createControl(final IDProvider element) {
            // The factory is chosen by the registry for the given element. The control context
            // ties the broker to this handler.
            final ControlFactory<IDProvider> factory = _controlFactoryRegistry.getFactory(element);
            final ControlContext controlContext = ControlContext.from(_broker, this);
            return factory.create(element, controlContext);
        }
    }

    /**
     * Notifies the given {@link #_selectionListeners} whenever the selected "tab" changes.
     */
    private static class SelectionListenerNotifier extends TabModelChangeListener.Adapter {

        private final Set<SelectionListener> _selectionListeners;

        public SelectionListenerNotifier(final Set<SelectionListener> selectionListeners) {
            _selectionListeners = selectionListeners;
        }

        @Override
        public void tabSelected(final TabContext selectedTab) {
            // Reads the element straight from the private field of the configuration. The cast
            // depends on ElementTabHandler creating only ElementTabConfiguration tabs.
            final ElementTabConfiguration tabConfiguration = (ElementTabConfiguration) selectedTab.getConfig();
            final IDProvider element = tabConfiguration._element;
            for (final SelectionListener listener : _selectionListeners) {
                listener.onSelectionChanged(element);
            }
        }

        @Override
        public void tabClosed(final TabContext closedTab) {
            // Listeners get null only when the closed tab had no siblings, meaning no element is
            // left on display.
            if (closedTab.getSiblingTabs().isEmpty()) {
                for (final SelectionListener listener : _selectionListeners) {
                    listener.onSelectionChanged(null);
                }
            }
        }
    }

    /**
     * Focus traversal policy accepting no component at all, except the root component
     * when running on a Java version older than 7.
     */
    private static class NoFocusTraversalPolicy extends DefaultFocusTraversalPolicy {

        private final JComponent _root;

        NoFocusTraversalPolicy(final JComponent root) {
            _root = root;
        }

        @Override
        protected boolean accept(final Component aComponent) {
            // Rejects every component on Java 7 or newer. On older versions it accepts only the
            // root component itself.
            return !OsUtil.isJava7orNewer() && _root.equals(aComponent);
        }
    }
}
