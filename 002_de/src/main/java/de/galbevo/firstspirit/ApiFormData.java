package de.galbevo.firstspirit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

/**
 * This delegate implementation will intercept any method call of {@link #get(Language, String)}
 * and replace the primary implementation {@link FormField} with {@link ApiFormField}.
 * All other operations will be forwarded to the delegate.
 */
public final class ApiFormData implements FormData {

  /**
   * Package-private so ApiDelegatesFactory.extract can reach the wrapped instance.
   */
  final FormData _delegate;

  ApiFormData(final FormData delegate) {
    _delegate = delegate;
  }

  @Override
  public GomEditorProvider getForm() {
    return _delegate.getForm();
  }

  @Override
  public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
    // Each lookup builds a new ApiFormField, so two calls for the same field return different
    // wrapper objects.
    return ApiDelegatesFactory.createFormField(language, _delegate.get(language, fieldName));
  }
}
