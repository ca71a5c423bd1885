package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.search.facets.GuiFacets;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Shows store elements, or search results (whose element is loaded on demand), as snippets; a null entry
 * is shown as still loading. The search string is highlighted; with a sort facet its value is shown too.
 */
public class IDProviderListCellRenderer implements ListCellRenderer {

  /**
   * One panel is reused for every cell, so each call must reset all it shows: element or loading
   * state, additional text and background.
   */
  private final IDProviderSnippetPanel _snippet;
  private GuiFacets.GuiFacet _sortByGuiFacet;

  public IDProviderListCellRenderer(final SpecialistsBroker broker) {
    _snippet = new IDProviderSnippetPanel(broker, false);
  }

  public void setSearchString(final String searchString) {
    _snippet.setSearchString(searchString);
  }

  /**
   * @param sortByGuiFacet the facet the list is sorted by, or null
   */
  public void setSortByGuiFacet(final GuiFacets.GuiFacet sortByGuiFacet) {
    _sortByGuiFacet = sortByGuiFacet;
  }

  public void clearIconCache() {
    _snippet.clearIconCache();
  }

  @Override
  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
                                                final boolean cellHasFocus) {
    IDProvider element = null;
    String additionalText = null;
    if (value instanceof IDProvider) {
      element = (IDProvider) value;
    } else if (value instanceof ResultEntryWrapper) {
      final ResultEntryWrapper entry = (ResultEntryWrapper) value;
      // If the entry yields no element yet, the check below shows the loading state instead.
      element = entry.toStoreElement(_snippet.getBroker());
      if (_sortByGuiFacet != null && _sortByGuiFacet.getFacet() != null) {
        final Object data = entry.getData(_sortByGuiFacet.getFacet().getName());
        // The entry has no value for the sort facet, so the line stays empty rather than showing
        // the title alone.
        additionalText = data != null ? _sortByGuiFacet.getTitle() + ": " + data : null;
      }
    }
    // This also covers values of any other type, which leave the element null and so show as
    // loading.
    if (element == null) {
      _snippet.clear();
      _snippet.loading();
    } else {
      _snippet.set(element);
    }
    // Set on every call, null included, so text from the cell rendered before does not stay on the
    // shared panel.
    _snippet.setAdditionalText(additionalText);
    _snippet.setOpaque(true);
    _snippet.setBackground(isSelected ? UIManager.getColor("List.selectionBackground") : list.getBackground());
    return _snippet;
  }
}
