package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;

import javax.swing.JPanel;

/**
 * Base class for the Swing editor of one filter. initGui runs from this constructor, before
 * subclass fields are set, so subclasses must not rely on their own field initialisers inside it.
 */
public abstract class SearchFilterComponent<T extends SearchFilter<?>> extends JPanel {

  private static final long serialVersionUID = 1L;

  private GuiHost _host;
  private T _filter;

  public SearchFilterComponent(GuiHost host, T filter) {
    _host = host;
    _filter = filter;
    initGui();
  }

  GuiHost getHost() {
    return _host;
  }

  T getFilter() {
    return _filter;
  }

  /**
   * Replacing the filter always rebuilds the GUI from the new value.
   */
  public void setFilter(T filter) {
    _filter = filter;
    updateGui();
  }

  /**
   * A filter counts only while its wrapping panel is visible; removed filters are hidden, not
   * discarded.
   */
  boolean isActive() {
    return getParent() != null && getParent().isVisible();
  }

  /**
   * This method is called during initializing the filter. It should setup the GUI and create the main panel which
   * holds the filter components.
   */
  abstract void initGui();

  /**
   * This method is called after the filter has been changed from outside and resets the GUI with all its settings
   * accordingly.
   */
  abstract void updateGui();
}
