/*
 * Shows the selected tab's content in one Swing panel, driven by tab model events. Each inserted
 * tab gets a ComponentFactory, kept in _factories. The factory's wrapper panel starts with a
 * loading indicator and is added hidden to a shared BorderLayout container. On selection, the
 * previous wrapper is hidden, and the chosen one is made visible and registered as the layout's
 * CENTER. A tab's real view loads either on the calling thread or, for multi-threading styles, as
 * a background task that gets 110 ms before an indicator is shown. Most Swing changes are routed
 * to the EDT.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.client.ViewStateChangeEvent;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import static java.awt.BorderLayout.CENTER;
import static java.awt.BorderLayout.NORTH;
import static java.awt.BorderLayout.SOUTH;

/**
 * Extending the no-op adapter leaves tabMoved empty, so reordering tabs does not touch the
 * displayed content.
 */
public class TabContentView extends TabModelChangeListener.Adapter {

    /**
     * The GUI test name of this JComponent.
     */
    public static final String TEST_NAME_TAB_CONTENT_VIEW = TabContentView.class.getName();

    /**
     * The GUI test name of the TabContentComponent.
     */
    public static final String TEST_NAME_TAB_CONTENT_COMPONENT = TabContentComponent.class.getName();

    /**
     * The GUI test name of the loader component.
     */
    public static final String TEST_NAME_LOADING_INDICATOR = "de.galbevo.firstspirit.client.gui.tabbing.LoadingIndicator";


    /**
     * Sentinel passed to TabContext.contentStateChanged once a tab's real view is in place, either
     * from call or from notifyContentChange after selection.
     */
    public static final Object CONTENT_INSTALLED = new Object();
    public static final ViewStateChangeEvent CONTENT_INVALID = new ViewStateChangeEvent() {};
    /**
     * Class used as the logging key for the off-EDT debug message in TabContentComponent.setView.
     */
    public static final Class<TabContentView> LOGGER = TabContentView.class;

    private final TabStyle _tabStyle;
    /**
     * One factory per tab; keys match by TabContext equality, which compares configuration
     * identifiers, so two contexts with the same identifier share a factory.
     */
    private final ConcurrentMap<TabContext, ComponentFactory> _factories;
    /**
     * Tab whose wrapper is currently laid out; null when nothing is selected or the selected tab
     * was closed, and assigned only inside the EDT runnable of _tabSelected.
     */
    private TabContext _activeTab;
    private final TabDividerView _dividerView;
    /**
     * Outer panel returned by getComponent, with the optional divider at NORTH and _container at
     * CENTER.
     */
    private final JPanel _panel;
    /**
     * Holds every tab's wrapper at CENTER; BorderLayout remembers only one CENTER child, so only
     * the active wrapper is laid out and visible.
     */
    private final JPanel _container;

    public TabContentView(final TabStyle tabStyle) {
        _tabStyle = tabStyle;

        _factories = new ConcurrentHashMap<>();

        _panel = new JPanel(new BorderLayout());

        _container = new JPanel(new BorderLayout());
        _panel.add(_container, CENTER);

        // The style may return no divider; every later divider access checks for null.
        _dividerView = getTabStyle().createDividerView();
        if (_dividerView != null) {
            _panel.add(_dividerView.getComponent(), NORTH);
        }
    }

    final TabStyle getTabStyle() {
        return _tabStyle;
    }

    @Override
    public void tabClosed(TabContext closedTab) {
        // Cleared first so syncLayoutManager and attachComponent stop treating the closed tab as
        // active.
        if (Objects.equal(_activeTab, closedTab)) {
            _activeTab = null;
        }

        // Tearing down the factory removes its wrapper from _container; unknown tabs are ignored.
        removeFactory(closedTab);

        // handle divider
        if (closedTab.getSiblingTabs().isEmpty()) {
            updateDivider(null);
        }
    }

    @Override
    public void tabInserted(final TabContext tabContext, int index) {
        // Creating the factory adds its hidden wrapper; a tab inserted already selected loads at
        // once with reload true.
        final ComponentFactory factory = getFactory(tabContext);
        if (tabContext.isSelected()) {
            factory.getComponent(true);
        }
    }

    private void removeFactory(TabContext tabContext) {
        final ComponentFactory componentFactory = _factories.remove(tabContext);
        if (componentFactory != null) {
            componentFactory.tearDown();
        }
    }

    /**
     * Creates the factory when missing, so callers always get one.
     */
    private ComponentFactory getFactory(TabContext tabContext) {
        return java.util.Objects.requireNonNull(getFactory(tabContext, true));
    }

    /**
     * With createOnDemand false an unknown tab yields null. The factory is put into the map before
     * setUp, because setUp's add calls syncLayoutManager, which looks up the active tab's factory
     * and would otherwise create a second one for the same tab.
     */
    private ComponentFactory getFactory(TabContext tabContext, boolean createOnDemand) {
        if (createOnDemand && !_factories.containsKey(tabContext)) {
            final ComponentFactory componentFactory = new ComponentFactory(tabContext);
            _factories.put(tabContext, componentFactory);
            componentFactory.setUp();
            return componentFactory;
        } else {
            return _factories.get(tabContext);
        }
    }

    /**
     * Removing a child can leave BorderLayout's CENTER reference stale, so the layout is resynced.
     */
    private void remove(final Component component) {
        _container.remove(component);
        syncLayoutManager();
    }

    /**
     * Adding at CENTER makes the new, hidden wrapper the layout's center, so syncLayoutManager
     * must restore the active one.
     */
    private void add(final Component component) {
        _container.add(component, CENTER);
        syncLayoutManager();
    }

    /**
     * Re-registers the active tab's wrapper as BorderLayout CENTER after any container change. For
     * example, inserting tab B while A is active adds B's wrapper at CENTER, and this puts A back.
     * With no active tab it only repaints.
     */
    private void syncLayoutManager() {
        if (_activeTab != null) {
            final JComponent activeComponent = getFactory(_activeTab).getComponent(false);
            if (activeComponent != null) {
                // call layout addComponent to sync its state with the changed container state
                ((BorderLayout) _container.getLayout()).addLayoutComponent(activeComponent, CENTER);
            }
        } else {
            _container.repaint();
        }
    }

    @Override
    public void tabReplaced(TabContext newTab, TabContext replacedTab) {
        // Treated as close-then-insert; the index is ignored by tabInserted, so 0 is passed.
        tabClosed(replacedTab);
        tabInserted(newTab, 0);
    }

    @Override
    public void tabSelected(TabContext selected) {
        _tabSelected(selected);
    }

    /**
     * Runs later on the EDT. Tabs without a factory, never inserted or already closed, are
     * ignored.
     */
    private void _tabSelected(final TabContext selectedTab) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                final ComponentFactory factoryToSelect = getFactory(selectedTab, false);

                if (factoryToSelect != null) {
                    JComponent prev = null;
                    boolean changeFocus = false;
                    // Checks whether keyboard focus sits inside the previous wrapper before it is
                    // hidden, so focus can follow to the new one.
                    if (_activeTab != null) {
                        final ComponentFactory prevFactory = getFactory(_activeTab, false);
                        prev = prevFactory != null ? prevFactory.getComponent(false) : null;
                        changeFocus = prev != null && findFocusOwner(prev);
                    }
                    // Without reload this loads only if the tab was invalidated or still shows a
                    // loader, and only when no background load is running.
                    final JComponent current = ensureComponent(factoryToSelect, false);

                    if (current != null) {
                        // there is a valid component for requested tab
                        if (!current.equals(prev)) {
                            // change active component
                            if (prev != null) {
                                // Hidden so that only one wrapper in the shared CENTER slot is
                                // visible.
                                prev.setVisible(false);
                            }

                            relayout(current);
                        }

                        _activeTab = selectedTab;
                        // The divider follows the selected tab's configuration, and
                        // CONTENT_INSTALLED is reported unless the tab is still marked loading.
                        updateDivider(selectedTab.getConfig());
                        factoryToSelect.fireContentChange();

                        // Queued as a second EDT task so the focus change runs after the relayout
                        // requested above.
                        if (changeFocus) {
                            // restore focus, which gets lost potentially after relayout happened
                            EventDispatchThreadHelper.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    GuiUtil.tabbedPaneChangeFocusTo(current);
                                }
                            }, Boolean.TRUE);
                        }

                    }
                }
            }
        });
    }

    /**
     * Walks up from the focus owner through its parents. The result is true when the component is
     * the focus owner or one of its ancestors, for example a focused text field inside the
     * previous wrapper. It is false when nothing has focus.
     */
    private static boolean findFocusOwner(Component component) {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focusOwner != null) {
            Component parent = focusOwner;
            while (parent != null) {
                if (component.equals(parent)) {
                    return true;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    /**
     * The active tab reloads immediately and is relaid out. Any other tab is only flagged, and its
     * reload waits until its next getComponent, such as on selection. A missing factory is created
     * here.
     */
    @Override
    public void tabInvalidated(TabContext invalidatedTab) {
        if (Objects.equal(_activeTab, invalidatedTab)) {
            final JComponent current = ensureComponent(invalidatedTab, true);
            if (current != null) {
                relayout(current);
            }
        } else {
            final ComponentFactory factory = getFactory(invalidatedTab);
            factory.setInvalidated(true);
        }
    }

    @Override
    public void tabPropertyChanged(TabContext tabContext, Object propertyKey) {
        final TabConfiguration tabConfiguration;
        if (_activeTab != null) {
            tabConfiguration = _activeTab.getConfig();
            updateDivider(tabConfiguration);
        }
    }

    /**
     * Deferred to the EDT; a null configuration is passed when the last tab of a group closes.
     */
    private void updateDivider(final TabConfiguration tabConfiguration) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (_dividerView != null) {
                    _dividerView.adjustStyle(tabConfiguration);
                }
            }
        });
    }

    /**
     * Creates the factory if needed, then delegates.
     */
    private JComponent ensureComponent(TabContext tabContext, boolean reload) {
        final ComponentFactory factory = getFactory(tabContext);
        return ensureComponent(factory, reload);
    }

    /**
     * Layout is resynced after getComponent because loading may have changed the container through
     * setUp or relayout.
     */
    private JComponent ensureComponent(ComponentFactory factory, boolean reload) {
        final JComponent component = factory.getComponent(reload);
        syncLayoutManager();
        return component;
    }

    /**
     * The outer panel to embed; it stays the same for the lifetime of the view.
     */
    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Acts only when the component lies within _container. It then makes the component visible,
     * makes it the BorderLayout CENTER, and revalidates and repaints so the new center is laid
     * out.
     */
    private void relayout(final Component component) {
        if (GuiUtil.contains(component, _container)) {
            component.setVisible(true);
            final BorderLayout layout = (BorderLayout) _container.getLayout();
            // relayout
            layout.addLayoutComponent(component, CENTER);
            _container.revalidate();
            _container.repaint();
        }
    }

    /**
     * Per-tab loader that owns the tab's wrapper panel; as a Callable it is what GuiUtil.execute
     * runs for background loading.
     */
    private final class ComponentFactory implements Callable<JComponent> {

        private final TabContext _tabContext;
        private final TabContentComponent _component;
        /**
         * Serialises building the real view, in call or in a synchronous load, with
         * notifyContentChange, so a content notification waits for a running load.
         */
        private final Lock _block = new ReentrantLock();
        /**
         * True while call is running; getComponent skips loading then, so a second background load
         * is not started.
         */
        private final AtomicBoolean _loading = new AtomicBoolean(false);
        /**
         * Held while call attaches the real view. The timeout path uses tryLock, so no indicator
         * is attached while the real view is being attached.
         */
        private final Lock _attachLock = new ReentrantLock();
        /**
         * Set for tabs invalidated while inactive; cleared by the next getComponent that loads.
         */
        private boolean _invalidated;

        ComponentFactory(TabContext tabContext) {
            _tabContext = tabContext;
            // The wrapper includes the view's status component; getTabView also binds the view to
            // this tab first.
            _component = new TabContentComponent(tabContext.getConfig(), getTabView().getStatusComponent());
        }

        /**
         * Two modes are chosen by the style: background with a 110 ms wait, or synchronous on the
         * calling thread.
         */
        private void loadComponent() {
            if (getTabStyle().isMultiThreading()) {
                try {
                    final Future<JComponent> future = GuiUtil.execute(this);

                    // The returned view is not used here; call has already attached it when the
                    // wait succeeds.
                    future.get(110, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                } catch (ExecutionException e) {
                    // A failure inside call surfaces to the caller of getComponent through
                    // Objects.rethrowTargetException.
                    Objects.rethrowTargetException(e);
                } catch (TimeoutException e) {
                    // loading takes longer, show a loading indicator meanwhile
                    if (_attachLock.tryLock()) {
                        try {
                            // The loading mark makes notifyContentChange skip CONTENT_INSTALLED
                            // until call clears it. The background task keeps running after the
                            // timeout.
                            _tabContext.setProperty(TabContext.PROPERTY_LOADING, Boolean.TRUE);
                            RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
                                @Override
                                @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
                                public void run() {
                                    final LoadingIndicator loader = new LoadingIndicator(32);
                                    de.galbevo.common.gui.GuiUtil.setGuiTestName(loader, TEST_NAME_LOADING_INDICATOR);
                                    attachComponent(loader);
                                }
                            }).run();
                        } finally {
                            _attachLock.unlock();
                        }
                    }
                }
            } else {
                // Synchronous mode builds and sets the view directly, without the loading mark or
                // CONTENT_INSTALLED from this path.
                _block.lock();
                try {
                    _component.setView(getRealComponent());
                } finally {
                    _block.unlock();
                }
            }
        }

        /**
         * Always returns the same wrapper. It loads when reload is requested, when the tab was
         * invalidated, or when the wrapper still shows a loader, as on the first selection after
         * insert. It does not load while a background load runs.
         */
        public JComponent getComponent(boolean reload) {
            // Called for its side effect even when nothing loads: it sets the view's context to
            // this tab.
            getTabView();

            if ((reload || _invalidated || _component.displaysLoader()) && !_loading.get()) {
                _invalidated = false;
                loadComponent();
            }

            return _component;
        }

        /**
         * Relayout, which also makes the wrapper visible, happens only for the active tab, so
         * background tabs stay hidden.
         */
        private void attachComponent(final JComponent component) {
            _component.setView(component);
            if (Objects.equal(_tabContext, _activeTab)) {
                relayout(_component);
            }
        }

        /**
         * On the EDT the notification moves to another thread, because it may wait on _block. A
         * running call holds _block while waiting for the EDT, so blocking the EDT here would
         * stall both.
         */
        public void fireContentChange() {
            if (SwingUtilities.isEventDispatchThread()) {
                GuiUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyContentChange();
                    }
                }, "notifyContentChange_caller");
            } else {
                notifyContentChange();
            }
        }

        /**
         * While the tab is marked loading, nothing is sent; call reports CONTENT_INSTALLED itself
         * when it finishes.
         */
        private void notifyContentChange() {
            _block.lock();
            try {
                if (_tabContext != null && _tabContext.getProperty(TabContext.PROPERTY_LOADING) == null) {
                    _tabContext.contentStateChanged(CONTENT_INSTALLED);
                }
            } finally {
                _block.unlock();
            }
        }

        @Override
        public JComponent call() {
            _block.lock();
            try {
                _loading.set(true);

                final JComponent component = getRealComponent();

                // This name is temporary: once setView receives a view that is not a loader, it
                // posts a task clearing the wrapper's test name.
                de.galbevo.common.gui.GuiUtil.setGuiTestName(_component, TEST_NAME_TAB_CONTENT_COMPONENT);

                _attachLock.lock();
                try {
                    RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
                            @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
                            public void run() {
                                _component.setView(component);
                                if (Objects.equal(_tabContext, _activeTab)) {
                                    relayout(_component);
                                }
                            }
                        }
                    ).run();
                    // Clearing the mark before CONTENT_INSTALLED means later notifyContentChange
                    // calls are no longer suppressed.
                    _tabContext.setProperty(TabContext.PROPERTY_LOADING, null);
                    _tabContext.contentStateChanged(CONTENT_INSTALLED);
                    // If building or attaching throws, the outer finally block resets _loading and
                    // clears the loading mark, so getComponent can reload this tab.
                    _loading.set(false);
                    return component;
                } finally {
                    _attachLock.unlock();
                }
            } finally {
                if (_loading.getAndSet(false)) {
                    _tabContext.setProperty(TabContext.PROPERTY_LOADING, null);
                }
                _block.unlock();
            }
        }

        private JComponent getRealComponent() {
            final TabView tabView = getTabView();
            return tabView.getViewComponent();
        }

        /**
         * The view is fetched from the configuration on every call, and its context is reset to
         * this tab before each use.
         */
        private TabView getTabView() {
            final TabConfiguration tabConfiguration = _tabContext.getConfig();
            final TabView tabView = tabConfiguration.getView();
            tabView.setContext(_tabContext);
            return tabView;
        }

        public void setInvalidated(final boolean invalidated) {
            _invalidated = invalidated;
        }

        /**
         * A fresh wrapper has no parent, so the first setUp adds it on the calling thread. Later
         * calls made off the EDT rerun on the EDT and wait.
         */
        public void setUp() {
            if (_component.getParent() != null && !SwingUtilities.isEventDispatchThread()) {
                final Runnable eventRunnable = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
                        @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
                        public void run() {
                            setUp();
                        }
                    }
                );
                eventRunnable.run();
            } else {
                // Hidden until selection, when relayout makes it visible.
                _component.setVisible(false);
                if (!GuiUtil.contains(_component, _container)) {
                    add(_component);
                }
            }
        }

        /**
         * Like setUp, but the EDT rerun uses FIRE instead of WAIT. Container.remove ignores a
         * wrapper that was never added.
         */
        public void tearDown() {
            if (_component.getParent() != null && !SwingUtilities.isEventDispatchThread()) {
                final Runnable eventRunnable = RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
                        @RunsInEDT(RunsInEDT.ExecutionMode.FIRE)
                        public void run() {
                            tearDown();
                        }
                    }
                );
                eventRunnable.run();
            } else {
                remove(_component);
            }
        }
    }

    /**
     * Wrapper panel for one tab, with an optional status component at SOUTH and the current view
     * at CENTER. It starts out showing a LoadingIndicator.
     */
    private static class TabContentComponent extends JPanel {

        private final TabConfiguration _config;

        /**
         * True while CENTER holds a LoadingIndicator. getComponent reads it to decide that a load
         * is still owed, so a wrapper left showing an indicator after a failed load is retried on
         * the next request.
         */
        private volatile boolean _displaysLoader;
        private JComponent _view;

        TabContentComponent(TabConfiguration config, final JComponent status) {
            super(new BorderLayout());

            _config = config;

            if (status != null) {
                add(status, SOUTH);
            }

            _view = new LoadingIndicator(32);
            GuiUtil.setGuiTestName(_view, TEST_NAME_LOADING_INDICATOR);
            add(_view, CENTER);
            _displaysLoader = true;
        }

        /**
         * Setting the same view instance does nothing. A new view replaces the old one at CENTER,
         * and the loader flag is recomputed from its type. A synchronous load can reach this off
         * the EDT, which is logged at debug level.
         */
        public void setView(final JComponent component) {
            if (_view != component) {
                if (_view != null) {
                    remove(_view);
                }

                _view = component;

                if (!SwingUtilities.isEventDispatchThread()) {
                    Logging.logDebug("Not in EDT!", LOGGER);
                }

                add(component, CENTER);
                _displaysLoader = component instanceof LoadingIndicator;
                if (!_displaysLoader) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // remove GUI test name from the container
                            de.galbevo.common.gui.GuiUtil.setGuiTestName(TabContentComponent.this, null);
                        }
                    });
                }
            }
        }

        boolean displaysLoader() {
            return _displaysLoader;
        }

        @Override
        public String toString() {
            // Includes the configuration and the identity hash, so wrappers can be told apart in
            // logs.
            return "TabContentComponent[" + _config + "]@" + hashCode();
        }
    }


}
