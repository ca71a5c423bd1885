/*
 * Wraps form data so that each field read from it is wrapped with this object's identifier path.
 * As a result, field values become identifiable by that path plus the field name. Wrap.using
 * creates this wrapper for form data that is not IdProvidingFormData, when the TS_206634 feature
 * is on. Equality and hashing cover the identifiers, the meta flag and the wrapped data.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a {@link FormData} and wraps all {@link FormData#get(Language, String) fields}.
 *
 */
final class IdentifiableFormData implements FormData, Identifiable {

  private final List<Serializable> _identifier = new ArrayList<Serializable>();
  private final FormData _formData;
  private final boolean _meta;

  IdentifiableFormData(final List<Serializable> ancestors, final FormData formData, final boolean meta) {
    // The ancestors are copied, so later changes to the caller's list do not alter this path.
    if (ancestors != null) {
      _identifier.addAll(ancestors);
    }
    _formData = formData;
    _meta = meta;
  }

  @Override
  public List<? extends Serializable> getIdentifiers() {
    // Callers get a read-only view; the field wrappers created in get receive the internal list
    // itself.
    return Collections.unmodifiableList(_identifier);
  }

  @Override
  public Object getValue() {
    return _formData;
  }

  @Override
  public boolean isMeta() {
    return _meta;
  }

  @Override
  public GomEditorProvider getForm() {
    return _formData.getForm();
  }

  @Override
  public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
    return IdentifiableFormField.on(_identifier, _formData.get(language, fieldName), language);
  }

  @Override
  public String toString() {
    return _formData.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IdentifiableFormData that = (IdentifiableFormData) o;

    if (_meta != that._meta) return false;
    if (!NullSafe.equal(_formData, that._formData)) return false;
    if (!(_identifier.equals(that._identifier))) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three parts that equals compares, so equal wrappers produce equal hashes.
    return HashCodeBuilder.hash(HashCodeBuilder.hash(_identifier.hashCode(), _meta), _formData);
  }
}
