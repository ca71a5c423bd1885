package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handle for one tab that its views use to query and change the tab model. Identity comes from the
 * configuration identifier, not from the instance.
 */
public class TabContext {

    /**
     * Property key to mark content as loading.
     */
    public static final String PROPERTY_LOADING = "loading";
    private final TabModelContext _modelContext;
    private final TabConfiguration _configuration;
    private final TabModelReader _modelReader;
    private final Map<Object, Object> _properties;
    private boolean _invalid;

    public TabContext(TabConfiguration configuration, TabModelContext modelContext, TabModelReader modelReader) {
        _configuration = configuration;
        _modelContext = modelContext;
        _modelReader = modelReader;
        // Concurrent map, because properties such as the loading mark are set from background
        // threads. It allows no null keys or values, so null values remove the entry instead.
        _properties = new ConcurrentHashMap<Object, Object>();
        _invalid = false;
    }

    public TabConfiguration getConfig() {
        return _configuration;
    }

    public void refresh() {
        if (_configuration instanceof RefreshableConfiguration) {
            ((RefreshableConfiguration) _configuration).refresh();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TabContext) {
            final TabContext other = (TabContext) obj;
            // Equal whenever the identifiers are equal, even across different configuration
            // objects. hashCode must stay consistent with this.
            return getConfig().getIdentifier().equals(other.getConfig().getIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 17 + 203 * getConfig().getIdentifier().hashCode();
    }

    /**
     * Tabs in the same group as this one, where both are fixed or both are not fixed, in traversal
     * order. The list includes this tab.
     */
    public List<TabContext> getSiblingTabs() {
        final List<TabContext> list = new ArrayList<TabContext>(_modelReader.getSize());
        _modelReader.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
            @Override
            public boolean evaluate(TabContext context, TabConfiguration configuration) {
                if (configuration.isFixed() == getConfig().isFixed()) {
                    list.add(context);
                }
                return true;
            }
        });
        return list;
    }

    public boolean isFirst() {
        // One-element array, so the anonymous evaluator can write the result.
        final TabContext[] first = new TabContext[1];
        _modelReader.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
            @Override
            public boolean evaluate(TabContext context, TabConfiguration configuration) {
                if (configuration.isFixed() == getConfig().isFixed()) {
                    first[0] = context;
                    // Stops at the first tab in the same group.
                    return false;
                }
                return true;
            }
        });
        return Objects.equal(this, first[0]);
    }

    public boolean isLast() {
        final TabContext[] last = new TabContext[1];
        _modelReader.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
            @Override
            public boolean evaluate(TabContext context, TabConfiguration configuration) {
                if (configuration.isFixed() == getConfig().isFixed()) {
                    last[0] = context;
                } else if (last[0] != null) {
                    return false;
                }
                return true;
            }
        });
        return Objects.equal(this, last[0]);
    }

    public boolean isSelected() {
        return equals(_modelReader.getSelectedTab());
    }

    public boolean isBeforeSelected() {
        final TabContext selectedTab = _modelReader.getSelectedTab();
        if (selectedTab != null) {
            if (!Objects.equal(selectedTab, this)
                    && selectedTab.getConfig().isFixed() == getConfig().isFixed()) {
                final List<TabContext> tabContexts = getSiblingTabs();
                // indexOf gives -1 when this tab is missing, so index becomes 0 and the first
                // sibling is compared.
                int index = tabContexts.indexOf(this) + 1;
                return index < tabContexts.size()
                        && Objects.equal(tabContexts.get(index), selectedTab);
            }
        }
        return false;
    }

    public boolean isAfterSelected() {
        final TabContext selectedTab = _modelReader.getSelectedTab();
        if (selectedTab != null) {
            if (!Objects.equal(selectedTab, this)
                    && selectedTab.getConfig().isFixed() == getConfig().isFixed()) {
                final List<TabContext> tabContexts = getSiblingTabs();
                // A missing tab gives -2, and index >= 0 then yields false.
                int index = tabContexts.indexOf(this) - 1;
                return index >= 0
                        && Objects.equal(tabContexts.get(index), selectedTab);
            }
        }
        return false;
    }

    public void selectNext() {
        _modelContext.selectNextTab();
    }

    public void selectPrevious() {
        _modelContext.selectPreviousTab();
    }

    public void select() {
        if (!isSelected()) {
            _modelContext.selectTab(this);
        }
    }

    public void close() {
        _modelContext.closeTab(this);
    }

    public void move(int index) {
        _modelContext.moveTab(this, index);
    }

    /**
     * Set a context specific property and def a tab specific content state.
     * Properties are bound to the lifetime of the associated {@link TabContext}.
     * The change is passed to the content view via {@link #contentStateChanged(Object)}
     * as a {@link TabPropertyChangeEvent}; a {@code null} value removes the property.
     * @param propertyKey a key to identify and hold the value with
     * @param propertyValue the state value
     * @see #contentStateChanged(Object)
     */
    public void setProperty(final Object propertyKey, final Object propertyValue) {
        if (propertyValue != null) {
            _properties.put(propertyKey, propertyValue);
        } else {
            _properties.remove(propertyKey);
        }
        // Notifies even if the value did not change or the key was absent.
        contentStateChanged(new TabPropertyChangeEvent(propertyKey, propertyValue));
    }

    /**
     * Get the state associated with passed {@code key}
     * @param key the properties key
     * @return may be {@code null} if no properties set for key
     * @see #setProperty(Object, Object)
     */
    public Object getProperty(Object key) {
        return _properties.get(key);
    }

    /**
     * Update the properties of this tab context
     * @param properties nullable if nothing to do
     */
    public void setProperties(final Map<Object, Object> properties) {
        if (properties != null) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Get the unmodifieable properties of this tab context
     * @return a unmodifiable map containing all set properties
     */
    public Map<Object, Object> getProperties() {
        return Collections.unmodifiableMap(_properties);
    }

    /**
     * Indicate a change of the view or its associated state.
     * @param change a reference which will be passed back to the view
     *               for informations of the state change.
     */
    public void contentStateChanged(final Object change) {
        _modelContext.tabContentStateChanged(this, change);
    }

    public void invalidate() {
        _invalid = true;
    }

    public boolean isInvalid() {
        return _invalid;
    }
}
