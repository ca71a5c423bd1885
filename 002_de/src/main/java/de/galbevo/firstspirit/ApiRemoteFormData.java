package de.galbevo.firstspirit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.forms.RemoteFormField;

/**
 * This delegate implementation will intercept any method call of {@link #get(Language, String)}
 * and replace the primary implementation {@link RemoteFormField} with {@link ApiRemoteFormField}.
 * All other operations will be forwarded to the delegate.
 */
public class ApiRemoteFormData implements RemoteFormData {

  /**
   * Private, so ApiDelegatesFactory.extract cannot unwrap this type.
   */
  private final RemoteFormData _delegate;

  public ApiRemoteFormData(final RemoteFormData delegate) {
    _delegate = delegate;
  }

  @Override
  public RemoteFormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException, InaccessibleException {
    // The language is not handed to the wrapper; ApiRemoteFormField does no conversion, so it does
    // not need one.
    return ApiDelegatesFactory.createRemoteFormField(_delegate.get(language, fieldName));
  }

  @Override
  public GomEditorProvider getForm() {
    return _delegate.getForm();
  }
}
