package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An identifiable wrapping FormData adding identifying capabilities. It will decorate
 * by means of returning {@link IdentifiableFormField IdentifiableFormFields} when accessing
 * values of the FormData.
 *
 */
final class IdentifiableIdProvidingFormData implements IdProvidingFormData, Identifiable {

  private final List<Serializable> _identifier = new ArrayList<>();
  private final IdProvidingFormData _formData;
  private final boolean _meta;

  /**
   * Creates a new Identifiable FormData based on an {@link IdProvidingFormData}.
   *
   * @param ancestor  for generating a unique ID path through the FS content model
   * @param formData  the form data to wrap
   * @param metaData  whether or not the data is part of the meta forms
   */
  IdentifiableIdProvidingFormData(final List<Serializable> ancestor,
                                  final IdProvidingFormData formData,
                                  final boolean metaData) {
    // The identifier path is built only when an ancestor path is given; with a null or empty
    // ancestor it stays empty and the form data ID is not added.
    if (ancestor != null && !ancestor.isEmpty()) {
      _identifier.addAll(ancestor);
      // The own ID is appended after the ancestor entries, so a child's path is its parent's path
      // plus one element.
      _identifier.add(formData.getId());
    }
    _formData = formData;
    _meta = metaData;
  }

  @Override
  public List<? extends Serializable> getIdentifiers() {
    // Callers get a read-only view; the list is never changed after construction.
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
  public Long getId() {
    return _formData.getId();
  }

  /**
   * This wrapper does not allow the ID to change, since the identifier path already holds the ID
   * taken at construction.
   */
  public void setId(final Long longId) {
    throw new UnsupportedOperationException("Setting ID not supported!");
  }

  @Override
  public Template getTemplate() {
    return _formData.getTemplate();
  }

  @Override
  public GomEditorProvider getForm() {
    return _formData.getForm();
  }

  @Override
  public FormField<?> get(final Language language, final String name)
          throws NoSuchFormFieldException {
    final FormField<?> field = _formData.get(language, name);
    // Each field read is wrapped with this object's identifier path and the language, so fields
    // carry a path below this form data.
    return IdentifiableFormField.on(_identifier, field, language);
  }

  /**
   * Returns the original FormData represented by this Identifiable FormData.
   *
   * @return Returns the original FormData represented by this Identifiable FormData.
   */
  IdProvidingFormData getFormData() {
    return _formData;
  }

  @Override
  public String toString() {
    // FormDataImpl is shown by its template UID only; other form data use their own toString.
    return _formData instanceof FormDataImpl ?
            ("template='" + ((FormDataImpl) _formData).getTemplateUid() + '\'') :
            _formData.toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final IdentifiableIdProvidingFormData that = (IdentifiableIdProvidingFormData) o;

    if (_meta != that._meta) {
      return false;
    }
    if (!NullSafe.equal(_formData, that._formData)) {
      return false;
    }
    // Equality needs the same meta flag, equal wrapped form data and an identical identifier path,
    // so the same form data under two paths is not equal.
    return _identifier.equals(that._identifier);

  }

  @Override
  public int hashCode() {
    // Combines the same three values that equals compares, keeping hashCode consistent with
    // equals.
    return HashCodeBuilder.hash(HashCodeBuilder.hash(_identifier.hashCode(), _meta), _formData);
  }
}
