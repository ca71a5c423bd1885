package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.firstspirit.client.search.facets.GuiFacets;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the facets to sort by with their title.
 */
class SortByListCellRenderer extends DefaultListCellRenderer {

  private static final long serialVersionUID = 1L;

  @Override
  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
                                                final boolean cellHasFocus) {
    // Facets show their title; any other value is shown as it is.
    final Object text = value instanceof GuiFacets.GuiFacet ? ((GuiFacets.GuiFacet) value).getTitle() : value;
    // A null title or value is passed as an empty string, so the cell stays blank.
    super.getListCellRendererComponent(list, text != null ? text : "", index, isSelected, cellHasFocus);
    setFont(list.getFont());
    return this;
  }
}
