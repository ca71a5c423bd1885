/*
 * Tab model for one opened application: it holds the view, its type and a handler, and forwards
 * listener, close and selection calls to that handler. Most appearance queries (title, font, style
 * name, icon) check the configuration's appearance first. If that gives no answer, they try the
 * application when it implements ApplicationTabAppearance, and then fall back to a default. Button
 * and menu plugins come from the appearance when one is set, otherwise from the application.
 * close() goes through the handler; setClosed then marks the tab and queues the close listeners.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.CloseableTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.StyleAware;
import de.galbevo.firstspirit.client.gui.tabbing.TabButtonPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabMenuPlugin;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;

public class AppTabConfig<T> extends AbstractTabConfiguration implements ApplicationTab<T>, CloseableTabConfiguration, StyleAware {

    private final ApplicationTabView<T> _tabView;
    private final ApplicationType<T, ?> _appType;
    private final AbstractApplicationService.TabHandler _tabHandler;
    /**
     * Set only by setClosed and never reset.
     */
    private boolean _isClosed;
    private ApplicationTabAppearance _appearance;

    AppTabConfig(final ApplicationTabView<T> tabView, final ApplicationType<T, ?> type,
                 final ApplicationTabConfiguration configuration,
                 final AbstractApplicationService.TabHandler tabHandler) {
        // The tab id joins the view's text with System.nanoTime(), so two views with the same
        // text, e.g. "Editor", get ids such as "Editor.1234" and "Editor.5678".
        super(tabView.toString() + '.' + System.nanoTime());
        _tabView = tabView;
        _appType = type;
        _tabHandler = tabHandler;
        // Null when there is no configuration; every lookup below then goes straight to the
        // application.
        _appearance = configuration != null ? configuration.getAppearance() : null;
    }

    @Override
    public ApplicationTabView<T> getView() {
        return _tabView;
    }

    public ApplicationType<T, ?> getApplicationType() {
        return _appType;
    }

    @Override
    public void addTabListener(final TabListener listener) {
        _tabHandler.addTabListener(this, listener);
    }

    @Override
    public void removeTabListener(final TabListener listener) {
        _tabHandler.removeTabListener(this, listener);
    }

    @Override
    public void tearDown() {
        // Tears down the base tab state first, then the application view.
        super.tearDown();

        _tabView.tearDown();
    }

    @Override
    public void close() {
        _tabHandler.close(this);
    }

    void setClosed() {
        // Set before the listeners are queued, so isClosed() already returns true when they run on
        // the executor.
        _isClosed = true;
        _tabHandler.fireTabClosed(this);
    }

    @Override
    public boolean isClosed() {
        return _isClosed;
    }

    @Override
    public void setAppearance(final ApplicationTabAppearance appearance) {
        _appearance = appearance;
        // Tells observers of the tab to redraw it with the new title, icon or style.
        firePropertyChange();
    }

    @Override
    public T getApplication() {
        return _tabView.getApplication();
    }

    @Override
    public boolean isSelected() {
        final TabContext context = _tabHandler.getTabContext(this);
        return context != null && context.isSelected();
    }

    @Override
    public void setSelected() {
        // Skips the handler when the tab is already selected; a tab with no context counts as
        // unselected, so the handler is asked.
        if (!isSelected()) {
            _tabHandler.selectTab(this);
        }
    }

    @Override
    public String getTabText() {
        if (_appearance != null) {
            final String title = _appearance.getTitle();
            if (title != null) {
                return title;
            }
        }

        final Object application = _tabView.getApplication();
        if (application instanceof ApplicationTabAppearance) {
            final String title = ((ApplicationTabAppearance) application).getTitle();
            if (title != null) {
                return title;
            }
        }
        // Last resort, e.g. an application of class Foo gives "Application[Foo]".
        return "Application[" + application.getClass().getSimpleName() + ']';
    }

    @Override
    public boolean installClosePlugin() {
        // Every application tab gets the close plugin.
        return true;
    }

    @Override
    public Color getColor(final StyleAware.ColorType type) {
        // Colour comes only from the configuration's appearance, not from the application; null
        // means no colour for its store type.
        if (_appearance != null) {
            final Store.Type storeType = _appearance.getBorderType();
            if (storeType != null) {
                return GUIResources.getColor(storeType, type.getKey());
            }
        }
        return null;
    }

    @Override
    public int getFontStyle() {
        if (_appearance != null) {
            final ApplicationTabAppearance.FontStyle fontStyle = _appearance.getFontStyle();
            // Only BOLD is acted on; any other style from the appearance does not end the lookup,
            // so the application's style is checked next.
            if (fontStyle == ApplicationTabAppearance.FontStyle.BOLD) {
                return Font.BOLD;
            }
        }
        final Object application = _tabView.getApplication();
        if (application instanceof ApplicationTabAppearance) {
            final ApplicationTabAppearance.FontStyle fontStyle = ((ApplicationTabAppearance) application).getFontStyle();
            if (fontStyle == ApplicationTabAppearance.FontStyle.BOLD) {
                return Font.BOLD;
            }
        }
        return Font.PLAIN;
    }

    @Override
    public String getStyleName() {
        if (_appearance != null) {
            final Store.Type type = _appearance.getBorderType();
            if (type != null) {
                // Locale.ENGLISH keeps the lower-casing independent of the default locale, e.g.
                // "ABC" becomes "abc" everywhere.
                return type.getName().toLowerCase(Locale.ENGLISH);
            }
        }
        final Object application = _tabView.getApplication();
        if (application instanceof ApplicationTabAppearance) {
            final Store.Type type = ((ApplicationTabAppearance) application).getBorderType();
            if (type != null) {
                return type.getName().toLowerCase(Locale.ENGLISH);
            }
        }
        return null;
    }

    @Override
    public Icon getMenuIcon() {
        if (_appearance != null) {
            final Icon icon = _appearance.getIcon();
            if (icon != null) {
                return icon;
            }
        }
        final Object application = _tabView.getApplication();
        if (application instanceof ApplicationTabAppearance) {
            // Returned even when null, because no later default exists.
            return ((ApplicationTabAppearance) application).getIcon();
        }
        return null;
    }

    @Override
    public boolean isSmallTab() {
        return false;
    }

    @Override
    public List<TabButtonPlugin> getButtonPlugins() {
        final ArrayList<TabButtonPlugin> plugins = new ArrayList<TabButtonPlugin>();
        // Base-class buttons come first, then the provider's.
        plugins.addAll(super.getButtonPlugins());

        // When an appearance is set, the application's buttons are ignored, even if the appearance
        // does not provide any.
        if (_appearance == null) {
            final Object application = _tabView.getApplication();
            if (application instanceof ButtonPluginsProvider) {
                final List<TabButtonPlugin> buttonPlugins = ((ButtonPluginsProvider) application).getButtonPlugins();
                if (buttonPlugins != null) {
                    plugins.addAll(buttonPlugins);
                }
            }
        } else if (_appearance instanceof ButtonPluginsProvider) {
            final List<TabButtonPlugin> buttonPlugins = ((ButtonPluginsProvider) _appearance).getButtonPlugins();
            if (buttonPlugins != null) {
                plugins.addAll(buttonPlugins);
            }
        }
        return plugins;
    }

    @Override
    public List<TabMenuPlugin> getMenuPlugins() {
        final ArrayList<TabMenuPlugin> plugins = new ArrayList<TabMenuPlugin>();
        if (_appearance == null) {
            final Object application = _tabView.getApplication();
            if (application instanceof MenuPluginsProvider) {
                final List<TabMenuPlugin> menuPlugins = ((MenuPluginsProvider) application).getMenuPlugins();
                if (menuPlugins != null) {
                    plugins.addAll(menuPlugins);
                }
            }
        } else if (_appearance instanceof MenuPluginsProvider) {
            final List<TabMenuPlugin> menuPlugins = ((MenuPluginsProvider) _appearance).getMenuPlugins();
            if (menuPlugins != null) {
                plugins.addAll(menuPlugins);
            }
        }
        // Menu entries from the tab's provider come before the base-class ones, the reverse of the
        // order used for buttons.
        plugins.addAll(super.getMenuPlugins());
        return plugins;
    }
}
