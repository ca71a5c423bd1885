/*
 * Keeps the per-tab settings behind a TabConfiguration: the model key, text, button and menu
 * plugins, fixed and static flags, and change listeners. Setting the tab text or calling touch
 * notifies every registered listener with this configuration, and tearDown drops plugins and
 * listeners once the tab goes away.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.util.ConcurrentHashSet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class AbstractTabConfiguration implements TabConfiguration {

  private final LinkedList<TabButtonPlugin> _buttonPlugins = new LinkedList<TabButtonPlugin>();
  private final LinkedList<TabMenuPlugin> _menuPlugins = new LinkedList<TabMenuPlugin>();
  private final Object _key;
  protected String _identifier;
  private String _tabText;
  private boolean _fixed;
  private boolean _static;
  private final Set<TabConfigurationChangeListener> _changeListener;

  public AbstractTabConfiguration(final Object key) {
    _key = key;
    _changeListener = new ConcurrentHashSet<TabConfigurationChangeListener>();
  }

  /**
   * Derived lazily from the key's toString unless a subclass has already set _identifier; once set
   * it is cached.
   */
  public String getIdentifier() {
    if (_identifier == null) {
      _identifier = _key.toString();
    }
    return _identifier;
  }

  public Object getModel() {
    return _key;
  }

  /**
   * Without explicit text the model key's toString is shown.
   */
  public String getTabText() {
    if (_tabText != null) {
      return _tabText;
    }
    return getModel().toString();
  }

  public void setTabText(final String tabText) {
    _tabText = tabText;
    firePropertyChange();
  }

  public void addButtonPlugin(final TabButtonPlugin buttonPlugin) {
    // Added at the front, so the plugin added last comes first in getButtonPlugins.
    _buttonPlugins.addFirst(buttonPlugin);
  }

  public List<TabButtonPlugin> getButtonPlugins() {
    return Collections.unmodifiableList(_buttonPlugins);
  }

  public void addMenuPlugin(final TabMenuPlugin menuPlugin) {
    _menuPlugins.add(menuPlugin);
  }

  public List<TabMenuPlugin> getMenuPlugins() {
    return Collections.unmodifiableList(_menuPlugins);
  }

  public void beFixed() {
    _fixed = true;
  }

  public boolean isFixed() {
    return _fixed;
  }

  protected void beStatic() {
    _static = true;
  }

  public boolean isStatic() {
    return _static;
  }

  /**
   * After this no listener is notified by setTabText or touch, and both plugin lists are empty.
   */
  public void tearDown() {
    _buttonPlugins.clear();
    _menuPlugins.clear();
    _changeListener.clear();
  }

  @Override
  public void registerConfigurationChangeListener(TabConfigurationChangeListener listener) {
    _changeListener.add(listener);
  }

  @Override
  public void removeConfigurationChangeListener(TabConfigurationChangeListener listener) {
    _changeListener.remove(listener);
  }

  protected void firePropertyChange() {
    for (TabConfigurationChangeListener listener : _changeListener) {
      listener.configurationChanged(this);
    }
  }

  /**
   * Notifies listeners without changing any state.
   */
  public void touch() {
    firePropertyChange();
  }
}
