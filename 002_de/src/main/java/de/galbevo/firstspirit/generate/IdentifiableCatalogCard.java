/*
 * Wraps one catalog card so that the card and the form data it holds report a path of identifiers.
 * The path is the catalog's identifiers followed by the card's UUID as a string. The card's item
 * is returned through an inner wrapper that shares this path and meta flag. Fields read from that
 * item are wrapped in turn, so their values extend the path by the field name. Data passed to
 * loadItem is unwrapped before it reaches the card.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps a {@link Card}. The {@link Card#getItem()} value is being wrapped, too.
 *
 */
final class IdentifiableCatalogCard implements Catalog.Card, Identifiable {
  /**
   * Holds its own copy of the ancestors, extended in the constructor; for ancestors ["content",
   * "teasers"] it becomes ["content", "teasers", card id as string].
   */
  private final List<Serializable> _identifier = new ArrayList<Serializable>();
  private final CatalogImpl.IdentifiedCard _card;
  private final boolean _meta;

  IdentifiableCatalogCard(List<Serializable> identifier, CatalogImpl.IdentifiedCard card, boolean meta) {
    if (identifier != null) {
      _identifier.addAll(identifier);
    }
    _identifier.add(card.getId().toString());
    _card = card;
    _meta = meta;
  }

  @Override
  public UUID getId() {
    return _card.getId();
  }

  @Override
  public Template getTemplate() throws ElementUnavailableException {
    return _card.getTemplate();
  }

  @Override
  public FormData getItem() {
    // A fresh item wrapper is created on every call; fields set through it change the card's
    // underlying item.
    return new IdentifiableCatalogCardItem(_card.getItem());
  }

  @Override
  public void loadItem(FormData formData) {
    // Strips the item wrapper so the card loads the data it handed out, not the wrapper around it.
    if (formData instanceof IdentifiableCatalogCardItem) {
      formData = ((IdentifiableCatalogCardItem) formData).getValue();
    }
    _card.loadItem(formData);
  }

  @Override
  public List<? extends Serializable> getIdentifiers() {
    return _identifier;
  }

  @Override
  public CatalogImpl.IdentifiedCard getValue() {
    return _card;
  }

  @Override
  public boolean isMeta() {
    return _meta;
  }

  private class IdentifiableCatalogCardItem implements IdProvidingFormData, Identifiable {

    private final DataWrappingFormData _item;

    private IdentifiableCatalogCardItem(DataWrappingFormData item) {
      _item = item;
    }

    @Override
    public Long getId() {
      return _item.getId();
    }

    @Override
    public Template getTemplate() {
      return _item.getTemplate();
    }

    @Override
    public GomEditorProvider getForm() {
      return _item.getForm();
    }

    /**
     * The underlying item is queried with the language as given, even if it is null. Only the
     * field wrapper, which uses its language to convert values on set, falls back to
     * EditorValue.SOLE_LANGUAGE.
     */
    @Override
    public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
      //TODO: Figure out how we can get here without a language.. This should never be 'sole language'
      return IdentifiableFormField.on(_identifier, _item.get(language, fieldName), NullSafe.nvl(language, EditorValue.SOLE_LANGUAGE));
    }

    @Override
    public List<? extends Serializable> getIdentifiers() {
      return _identifier;
    }

    @Override
    public DataWrappingFormData getValue() {
      return _item;
    }

    @Override
    public boolean isMeta() {
      return _meta;
    }
  }
}
