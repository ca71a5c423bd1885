package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for catalog grids.
 */
class CatalogGridUtil {

  static final String UNSUPPORTED_FORM_DATA_TYPE = "Unsupported form data type";
  static final String UNABLE_TO_CREATE_CARD      = "Unable to create card without a template";

  /**
   * Adds cards to a catalog list.
   *
   * @param formDatas associated form data of the cards.
   * @param model model of the grid, to where the cards will be added.
   * @param idx index, where cards will be added.
   * @param catalog catalog, to where the cards will be added too.
   * @param grid grid, to where the cards will be added.
   */
  static void addCards(final List<FormData> formDatas, final CatalogSnippetGridModel model, int idx, final Catalog catalog, final SnippetGrid<CatalogImpl.IdentifiedCard> grid) throws IllegalArgumentException {
    final List<CatalogImpl.IdentifiedCard> cards = new ArrayList<CatalogImpl.IdentifiedCard>();
    // Every form data is validated and turned into a card before the model is touched, so a
    // failing entry leaves the model unchanged.
    for (final FormData formData : formDatas) {
      if (formData instanceof IdProvidingFormData) {
        final IdProvidingFormData cardFormData = (IdProvidingFormData) formData;
        final Template template = cardFormData.getTemplate();
        if (template != null) {
          cards.add((CatalogImpl.IdentifiedCard) catalog.create(template, formData));
        } else {
          throw new IllegalArgumentException(UNABLE_TO_CREATE_CARD);
        }
      } else {
        throw new IllegalArgumentException(UNSUPPORTED_FORM_DATA_TYPE);
      }
    }
    // Cards are inserted consecutively from idx, keeping their input order.
    for (final CatalogImpl.IdentifiedCard card : cards) {
      model.add(idx++, card);
    }
    grid.setSelection(cards);
    // An empty formDatas list makes this throw IndexOutOfBoundsException, since the last card is
    // taken unconditionally.
    grid.setFocusOwner(cards.get(cards.size() - 1));
  }
}
