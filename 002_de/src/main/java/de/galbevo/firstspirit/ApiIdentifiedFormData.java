package de.galbevo.firstspirit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;

/**
 * This delegate implementation will intercept any method call of {@link #get(Language, String)}
 * and replace the primary implementation {@link FormField} with {@link ApiFormField}
 * All other operations will be forwarded to the delegate.
 */
public class ApiIdentifiedFormData implements IdentifiedFormData {

  /**
   * Package-private so ApiDelegatesFactory.extract can unwrap it.
   */
  final IdentifiedFormData _delegate;

  ApiIdentifiedFormData(final IdentifiedFormData delegate) {
    _delegate = delegate;
  }

  @Override
  public Long getId() {
    return _delegate.getId();
  }

  @Override
  public GomEditorProvider getForm() {
    return _delegate.getForm();
  }

  @Override
  public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
    // getId and getForm pass through; only the field is wrapped, with the caller's language kept
    // for conversion in set.
    return ApiDelegatesFactory.createFormField(language, _delegate.get(language, fieldName));
  }
}
