/*
 * Opens application tabs and delivers tab listener events on a background executor.
 * openApplication reserves a tab slot, builds the view with a type-specific generator, wraps it in
 * an AppTabConfig with a subclass-made handler, indexes it by configuration identifier, and hands
 * it to the subclass to show. Listeners are kept per tab config in a concurrent map. Selection,
 * deselection and close events copy the current listener set and run the notifications on
 * getExecutor(). Any exception a listener throws is logged, so the remaining listeners are still
 * called.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

public abstract class AbstractApplicationService implements ApplicationService {
    /**
     * Passed as the log category to Logging.logError when a listener throws during event delivery.
     */
    private final static Class<ApplicationService> LOGGER = ApplicationService.class;

    /**
     * Link between an AppTabConfig and the service that opened it; the tab forwards its listener,
     * selection and close calls through this interface.
     */
    public interface TabHandler {
        TabContext getTabContext(final AppTabConfig<?> appTabConfig);

        void close(final AppTabConfig<?> appTabConfig);

        void selectTab(final AppTabConfig<?> appTabConfig);

        void addTabListener(final AppTabConfig<?> appTabConfig, final TabListener tabListener);

        void removeTabListener(final AppTabConfig<?> appTabConfig, final TabListener tabListener);

        void fireTabClosed(final AppTabConfig<?> appTabConfig);
    }

    /**
     * An inner, non-static class, so its final methods reach the enclosing service's maps and
     * listener logic; subclasses only supply close and selectTab.
     */
    public abstract class AbstractTabHandler implements TabHandler {

        @Override
        public final TabContext getTabContext(final AppTabConfig<?> appTabConfig) {
            return _tabConf2TabContext.get(appTabConfig);
        }

        @Override
        public final void addTabListener(final AppTabConfig<?> appTabConfig, final TabListener tabListener) {
            AbstractApplicationService.this.addTabListener(appTabConfig, tabListener);
        }

        @Override
        public final void removeTabListener(final AppTabConfig<?> appTabConfig, final TabListener tabListener) {
            AbstractApplicationService.this.removeTabListener(appTabConfig, tabListener);
        }

        @Override
        public final void fireTabClosed(final AppTabConfig<?> appTabConfig) {
            // Removes the tab's listener set and queues tabClosed for each listener it held.
            AbstractApplicationService.this.enqueueTabClosed(appTabConfig);
        }
    }

    /**
     * Keyed by the AppTabConfig instance; an entry is created on the first addTabListener and
     * removed again by enqueueTabClosed.
     */
    private final ConcurrentMap<AppTabConfig<?>, Collection<TabListener>> _tabConf2TabListener = new ConcurrentHashMap<AppTabConfig<?>, Collection<TabListener>>();
    /**
     * Only read in this class, through AbstractTabHandler.getTabContext; when it has no entry, a
     * tab counts as not selected.
     */
    protected final Map<AppTabConfig<?>, TabContext> _tabConf2TabContext = new ConcurrentHashMap<AppTabConfig<?>, TabContext>();
    /**
     * Filled by openApplication and read by getApplication; opening a second tab with the same
     * identifier replaces the earlier entry, and this class removes none.
     */
    protected final ConcurrentMap<Object, AppTabConfig<?>> _tabIdentifier2AppTab = new ConcurrentHashMap<Object, AppTabConfig<?>>();

    @Override
    public <T, C extends ApplicationTabConfiguration<?>> ApplicationTab<T> openApplication(
            final ApplicationType<T, C> type, final C configuration) throws IllegalArgumentException {
        // Called before the generator lookup, so a LicenseException from registerTabSlot ends the
        // call before any view is built.
        final ClientApplicationManager.AppTabRegisterStatus registerStatus = registerTabSlot();

        final UnaryFunction<? extends ApplicationTabView<T>, C> generator = this.<T, C>getAppGenerator(type);
        if (generator == null) {
            throw new IllegalArgumentException("application not found: " + type);
        }

        final ApplicationTabView<T> app = generator.invoke(configuration);
        final AppTabConfig<T> tabConfig = new AppTabConfig<T>(app, type, configuration, createTabHandler());

        if (configuration != null) {
            // Only tabs opened with a configuration are indexed; a tab opened with null cannot be
            // found by getApplication and opens in the foreground.
            _tabIdentifier2AppTab.put(configuration.getIdentifier(), tabConfig);
        }

        openTab(tabConfig, configuration != null && configuration.openInBackground(), registerStatus);
        return tabConfig;
    }

    @SuppressWarnings("unchecked")
    public <T, C extends ApplicationTabConfiguration<?>> ApplicationTab<T> getApplication(
            final ApplicationType<T, C> type, final Object tabIdentifier) {
        // The type argument plays no part in the lookup, and the cast is unchecked: a tab stored
        // under this identifier is returned whatever its type.
        final ApplicationTab<?> applicationTab = _tabIdentifier2AppTab.get(tabIdentifier);
        return (ApplicationTab<T>) applicationTab;
    }

    abstract <T, C extends ApplicationTabConfiguration> UnaryFunction<? extends ApplicationTabView<T>, C> getAppGenerator(
            final ApplicationType<T, C> type);

    abstract AbstractTabHandler createTabHandler();

    abstract <T> void openTab(final AppTabConfig<T> tabConfig, final boolean openInBackground,
                              final ClientApplicationManager.AppTabRegisterStatus registerStatus);

    /**
     * Uses get, then putIfAbsent, so two threads adding the first listener at once end up sharing
     * one set; the loser adopts the existing set.
     */
    void addTabListener(final AppTabConfig<?> appTabConfig, final TabListener tabListener) {
        Collection<TabListener> tabListeners = _tabConf2TabListener.get(appTabConfig);
        if (tabListeners == null) {
            tabListeners = new HashSet<TabListener>();
            final Collection<TabListener> existing = _tabConf2TabListener.putIfAbsent(
                    appTabConfig, tabListeners);
            if (existing != null) {
                tabListeners = existing;
            }
        }
        tabListeners.add(tabListener);
    }

    void removeTabListener(final AppTabConfig<?> appTabConfig, final TabListener tabListener) {
        final Collection<TabListener> tabListeners = _tabConf2TabListener.get(appTabConfig);
        if (tabListeners != null) {
            tabListeners.remove(tabListener);
        }
    }

    abstract ExecutorService getExecutor();

    void fireTabSelectionEvents(final TabContext lastSelected, final TabContext selected) {
        // Nothing is queued when both contexts are equal, including when both are null; contexts
        // whose config is not an AppTabConfig are skipped.
        if (!Objects.equal(lastSelected, selected)) {
            if (selected != null) {
                final TabConfiguration current = selected.getConfig();
                if (current instanceof AppTabConfig<?>) {
                    // The select notification is submitted before the deselect one, as two
                    // separate tasks; the executor decides the order in which they run.
                    enqueueTabSelected((AppTabConfig<?>) current);
                }
            }

            if (lastSelected != null) {
                final TabConfiguration config = lastSelected.getConfig();
                if (config instanceof AppTabConfig<?>) {
                    enqueueTabDeselected((AppTabConfig<?>) config);
                }
            }
        }
    }

    void enqueueTabSelected(final AppTabConfig<?> config) {
        final Collection<TabListener> listeners = _tabConf2TabListener.get(config);
        final UnaryProcedure<TabListener> notifier = new UnaryProcedure<TabListener>() {
            @Override
            public void invoke(final TabListener tabListener) {
                tabListener.tabSelected();
            }
        };
        enqueueTabListenerEvent(notifier, listeners);
    }

    void enqueueTabDeselected(final AppTabConfig<?> config) {
        final Collection<TabListener> listeners = _tabConf2TabListener.get(config);
        final UnaryProcedure<TabListener> notifier = new UnaryProcedure<TabListener>() {
            @Override
            public void invoke(final TabListener tabListener) {
                tabListener.tabDeselected();
            }
        };
        enqueueTabListenerEvent(notifier, listeners);
    }

    protected void enqueueTabClosed(final AppTabConfig<?> config) {
        // Uses remove rather than get, so the listeners are notified of the close once; a second
        // close finds no set and queues nothing.
        final Collection<TabListener> listeners = _tabConf2TabListener.remove(config);
        final UnaryProcedure<TabListener> notifier = new UnaryProcedure<TabListener>() {
            @Override
            public void invoke(final TabListener tabListener) {
                tabListener.tabClosed();
            }
        };
        enqueueTabListenerEvent(notifier, listeners);
    }

    abstract ClientApplicationManager.AppTabRegisterStatus registerTabSlot() throws LicenseException;

    public abstract void registerTabUrl(final String url);

    private <T> void enqueueTabListenerEvent(final UnaryProcedure<TabListener> caller,
                                             final Collection<TabListener> listeners) {
        // Returns early on a null or empty set, so no empty task is submitted.
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Copied on the calling thread, so listeners added or removed afterwards do not change
        // this delivery.
        final List<TabListener> snapshot = new ArrayList<TabListener>(listeners);
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                for (TabListener listener : snapshot) {
                    try {
                        caller.invoke(listener);
                    } catch (Exception e) {
                        Logging.logError("error handling tablistener event. listener=" + listener + " - " + e, e, LOGGER);
                    }
                }
            }
        });
    }
}
