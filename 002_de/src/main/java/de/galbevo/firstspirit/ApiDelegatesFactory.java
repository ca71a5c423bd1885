/*
 * Wraps form data and form field objects in forwarding delegates, so that fields fetched through
 * wrapped data come back as converting ApiFormField or forwarding ApiRemoteFormField instances.
 * extract undoes the wrapping for the two local data wrappers.
 */
package de.galbevo.firstspirit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.forms.RemoteFormField;

public class ApiDelegatesFactory {

  public static <T> FormField<T> createFormField(final Language language, final FormField<T> delegate) {
    return new ApiFormField<T>(language, delegate);
  }

  public static FormData createFormData(final FormData delegate) {
    return new ApiFormData(delegate);
  }

  public static RemoteFormData createRemoteFormData(final RemoteFormData delegate) {
    return new ApiRemoteFormData(delegate);
  }

  public static IdentifiedFormData createIdentifiedFormData(final IdentifiedFormData delegate) {
    return new ApiIdentifiedFormData(delegate);
  }

  /**
   * Unwraps only one layer, so data wrapped twice yields the inner wrapper. Any other object,
   * including null, is returned unchanged.
   */
  public static FormData extract(final FormData formData) {
    if (formData instanceof ApiFormData) {
      return ((ApiFormData)formData)._delegate;
    } else if (formData instanceof ApiIdentifiedFormData) {
      return ((ApiIdentifiedFormData)formData)._delegate;
    }
    return formData;
  }

  public static <T> RemoteFormField<T> createRemoteFormField(final RemoteFormField<T> remoteFormField) {
    return new ApiRemoteFormField<T>(remoteFormField);
  }
}
