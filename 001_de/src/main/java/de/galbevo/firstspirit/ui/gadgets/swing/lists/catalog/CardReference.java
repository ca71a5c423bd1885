package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.Reference;

/**
 * A reference to a component in a catalog list.
 */
public class CardReference implements Reference<CatalogImpl.IdentifiedCard> {
  private final Gadget _source;
  private final CatalogSnippetGridModel _model;
  private final CatalogImpl.IdentifiedCard _card;

  /**
   * Instantiates a new card reference.
   *
   * @param source the source gadget
   * @param model The catalog model containing the entry.
   * @param card the card entry
   */
  public CardReference(final Gadget source, final CatalogSnippetGridModel model, final CatalogImpl.IdentifiedCard card) {
    _source = source;
    _model = model;
    _card = card;
  }

  @Override
  public Gadget getSource() {
    return _source;
  }

  @Override
  public CatalogImpl.IdentifiedCard get() {
    return _card;
  }

  @Override
  public String getTypeDisplayName() {
    // Fixed label, not localized, naming the list type this reference points into.
    return "FS_CATALOG reference";
  }

  @Override
  public String getDisplayName() {
    // The display name is computed on each call from the model's snippet header, so it follows
    // later edits to the card rather than a value captured at construction.
    return _model.getHeader(_card);
  }
}
