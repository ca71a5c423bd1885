package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.access.store.Store;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane for FirstSpirit views.
 */
public class ViewTabbedPane extends FsTabbedPane {

  /**
   * Erzeugt ein neues ViewTabbedPane.
   *
   * @param storeType Store-Typ des Panes.
   */
  public ViewTabbedPane(Store.Type storeType) {
    // The scroll tab policy keeps the tabs on one row and lets them scroll instead of wrapping.
    this.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    setStoreType(storeType);
  }

}
