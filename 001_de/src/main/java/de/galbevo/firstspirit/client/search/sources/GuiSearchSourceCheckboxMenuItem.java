package de.galbevo.firstspirit.client.search.sources;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.UIManager;

/**
 * Menu item to add (check) or remove (uncheck) a search source.
 */
class GuiSearchSourceCheckboxMenuItem extends JCheckBoxMenuItem {
  private final GuiSearchSources.GuiSearchSource _searchSource;

  GuiSearchSourceCheckboxMenuItem(final GuiSearchSources.GuiSearchSource searchSource, final ActionListener action) {
    super(searchSource.getTitle());
    setName("sourceCheckBoxMenuItem");
    _searchSource = searchSource;
    // If the look and feel has no "textInactiveText" color, the foreground becomes null and the
    // item inherits its parent's foreground.
    setForeground(UIManager.getColor("textInactiveText"));
    addActionListener(action);
  }

  GuiSearchSources.GuiSearchSource getSearchSource() {
    return _searchSource;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this)) + '{' +
        "_searchSource=" + _searchSource +
        '}';
  }
}
