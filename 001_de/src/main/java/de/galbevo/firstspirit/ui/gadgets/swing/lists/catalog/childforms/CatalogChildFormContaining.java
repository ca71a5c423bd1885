package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.childforms;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.NoSuchChildFormException;
import de.galbevo.firstspirit.ui.gadgets.lists.catalog.CatalogAction;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link ChildFormContaining} for the cards of a {@link CatalogSnippetGridModel}.
 */
public class CatalogChildFormContaining implements ChildFormContaining
{
  private final CatalogSnippetGridModel _model;
  private final CatalogAction.Model _actionStateModel;
  private final Store.Type _storeType;
  private final boolean _supportMultiLanguageContent;

  /**
   * Constructs a new default implementation of {@link ChildFormContaining} for the cards of a {@link CatalogSnippetGridModel}.
   *
   * @param model    the underlying {@link CatalogSnippetGridModel}.
   * @param actionStateModel the model deciding whether cards are editable
   * @param storeType the {@link Store.Type}
   * @param supportMultiLanguageContent if multi-language content is supported
   */
  public CatalogChildFormContaining(
      final CatalogSnippetGridModel model,
      final CatalogAction.Model actionStateModel,
      final Store.Type storeType,
      final boolean supportMultiLanguageContent
  )
  {
    _model = model;
    _actionStateModel = actionStateModel;
    _storeType = storeType;
    _supportMultiLanguageContent = supportMultiLanguageContent;
  }

  /**
   * A new wrapper list is built on every call in model order. Wrappers are not cached, so identity
   * is carried by getIdentifier and not by object equality.
   */
  @Override
  public List<ChildForm> getChildForms()
  {
    final List<ChildForm> childForms = new ArrayList<>();
    for (int i = 0; i < _model.size(); i++) {
      final CatalogImpl.IdentifiedCard card = _model.get(i);
      // All child forms share the same model, action state and flags; only the card differs.
      childForms.add(new CatalogChildForm(_model, _actionStateModel, card,_storeType,_supportMultiLanguageContent));
    }
    return childForms;
  }

  @Override
  public ChildForm getChildForm(final Serializable identifier) throws NoSuchChildFormException
  {
    // Looks the card up by id in the current model. A card removed since the id was obtained leads
    // to NoSuchChildFormException.
    final CatalogImpl.IdentifiedCard card = _model.find(identifier);
    if (card != null) {
      return new CatalogChildForm(_model, _actionStateModel, card, _storeType,_supportMultiLanguageContent);
    }
    throw new NoSuchChildFormException(identifier);
  }
}
