/*
 * Wraps another IdProvidingFormData and forwards identifier, template, form and field lookups to
 * it unchanged, while also offering the IdModifiable setter. The wrapper keeps no state of its own
 * beyond the delegate, so every result comes from the delegate at call time.
 */
package de.galbevo.firstspirit.access.editor.fslist;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.IdModifiable;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

public class DummyFormData implements IdProvidingFormData, IdModifiable {

  private final IdProvidingFormData _delegate;

  public DummyFormData(final IdProvidingFormData delegate) {
    _delegate = delegate;
  }

  @Override
  public Long getId() {
    return _delegate.getId();
  }

  @Override
  public void setId(final Long longId) {
    // The id is passed on only when the delegate is itself IdModifiable; otherwise the call does
    // nothing and getId keeps returning the delegate's value.
    if (_delegate instanceof IdModifiable) {
      ((IdModifiable) _delegate).setId(longId);
    }
  }

  @Override
  public Template getTemplate() {
    return _delegate.getTemplate();
  }

  @Override
  public GomEditorProvider getForm() {
    return _delegate.getForm();
  }

  @Override
  public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
    return _delegate.get(language, fieldName);
  }
}
