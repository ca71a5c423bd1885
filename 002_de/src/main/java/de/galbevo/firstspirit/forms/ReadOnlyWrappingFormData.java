/*
 * Read-only view of another FormData: the form model is passed through unchanged, and each
 * looked-up field is wrapped so it can be read but not changed.
 */
package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;

public class ReadOnlyWrappingFormData implements RemoteFormData {
  private final FormData _delegate;

  public ReadOnlyWrappingFormData(FormData delegate) {
    this._delegate = delegate;
  }

  @Override
  public GomEditorProvider getForm() {
    return _delegate.getForm();
  }

  @Override
  public RemoteFormField<?> get(Language language, String fieldName) throws NoSuchFormFieldException, InaccessibleException {
    // Lookup errors such as NoSuchFormFieldException come straight from the delegate.
    return ReadOnlyWrappingFormField.create(_delegate.get(language, fieldName));
  }
}
