/*
 * Presents one catalog card as a child form. Its identity, template, form data and rule set all
 * come from the card, while editability comes live from the action-state model's EDIT action.
 * Template lookups that fail with ElementUnavailableException give null or an empty rule set
 * instead of an exception.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.childforms;

import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.lists.catalog.CatalogAction;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ModelDelegatingSnippetProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of {@link ChildForm} for a card of a {@link CatalogSnippetGridModel}.
 */
class CatalogChildForm implements ChildForm
{
  /**
   * Shared with the snippet provider, which delegates to this model for the card.
   */
  private final CatalogSnippetGridModel _model;
  private final CatalogAction.Model _actionStateModel;
  private final CatalogImpl.IdentifiedCard _card;
  private final Store.Type _storeType;
  private final boolean _supportMultiLanguageContent;

  CatalogChildForm(
      final CatalogSnippetGridModel model,
      final CatalogAction.Model actionStateModel,
      final CatalogImpl.IdentifiedCard card,
      final Store.Type storeType,
      final boolean supportMultiLanguageContent
  )
  {
    _model = model;
    _actionStateModel = actionStateModel;
    _card = card;
    _storeType = storeType;
    _supportMultiLanguageContent = supportMultiLanguageContent;
  }

  @Override
  public Serializable getIdentifier()
  {
    // The card id; CatalogChildFormContaining finds cards again by this value through the model.
    return _card.getId();
  }

  @Override
  public boolean isAutonomous()
  {
    // Catalog cards are never autonomous forms.
    return false;
  }

  @Override
  public boolean supportsMultiLanguageContent()
  {
    return _supportMultiLanguageContent;
  }

  @Override
  public boolean isEditable()
  {
    // Read on each call, so enabling or disabling EDIT takes effect without rebuilding the child
    // form.
    return _actionStateModel.isEnabled(CatalogAction.EDIT);
  }

  @Override
  public SnippetProvider getSnippetProvider()
  {
    // A new provider is created on each call, bound to this model and card.
    return new ModelDelegatingSnippetProvider<>(_model, _card);
  }

  @Override
  public Template getTemplate()
  {
    // Returns null when the template is unavailable, so callers must handle null.
    try {
      return _card.getTemplate();
    }
    catch (final ElementUnavailableException e) {
      return null;
    }
  }

  @Override
  public FormData getFormData()
  {
    return _card.getItem();
  }

  @Override
  public Collection<Rule> getRuleset()
  {
    try {
      // Rules are derived from the card's template; if it is unavailable no rules apply.
      return Rules.from(_card.getTemplate());
    }
    catch (final ElementUnavailableException e) {
      return Collections.emptySet();
    }
  }

  @Override
  public Store.Type getStoreType()
  {
    return _storeType;
  }

  @Override
  public ContainerType getContainerType()
  {
    // Always reports the catalog container type.
    return ContainerType.FS_CATALOG;
  }
}
