package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.childforms;

import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;

import java.io.Serializable;

/**
 * Default implementation of {@link ChildFormModifiable} for the cards of a {@link CatalogSnippetGridModel}.
 */
public class CatalogChildFormModifiable implements ChildFormModifiable
{
  private final CatalogSnippetGridModel _model;

  /**
   * Constructs a new default implementation of {@link ChildFormModifiable} for the cards of a {@link CatalogSnippetGridModel}.
   *
   * @param model the underlying {@link CatalogSnippetGridModel}
   */
  public CatalogChildFormModifiable(final CatalogSnippetGridModel model)
  {
    _model = model;
  }

  /**
   * Unknown identifiers report as unmodified and are not treated as errors.
   */
  @Override
  public boolean isModified(final Serializable identifier)
  {
    final CatalogImpl.IdentifiedCard card = _model.find(identifier);
    return card != null && _model.isModified(card);
  }

  /**
   * Modification and validation events for ids no longer in the model are silently ignored, for
   * example when the card was removed while its form was open.
   */
  @Override
  public void onModification(final Serializable identifier, final boolean modified)
  {
    final CatalogImpl.IdentifiedCard card = _model.find(identifier);
    if (card != null) {
      _model.onModification(card, modified);
    }
  }

  @Override
  public void onValidation(final Serializable identifier, final ValueState valueState)
  {
    final CatalogImpl.IdentifiedCard card = _model.find(identifier);
    if (card != null) {
      _model.onValidation(card, valueState);
    }
  }
}
