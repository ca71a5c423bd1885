/*
 * Wraps a remote form field and forwards each call unchanged, along with any exception it throws.
 * Unlike the local field wrapper, set passes its argument on without conversion, so callers must
 * supply a value the remote field accepts itself.
 */
package de.galbevo.firstspirit;

import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.forms.RemoteFormField;

/**
 * This class is a delegate for {@link RemoteFormField}.
 * All operations are forwarded to the delegate.
 *
 * @param <T> the type this FormField uses
 */
public class ApiRemoteFormField<T> implements RemoteFormField<T> {

  private final RemoteFormField<T> _delegate;

  public ApiRemoteFormField(final RemoteFormField<T> delegate) {
    _delegate = delegate;
  }

  @Override
  public T get() throws RemoteFormData.InaccessibleException {
    return _delegate.get();
  }

  @Override
  public String getName() throws RemoteFormData.InaccessibleException {
    return _delegate.getName();
  }

  @Override
  public Class<T> getType() throws RemoteFormData.InaccessibleException {
    return _delegate.getType();
  }

  @Override
  public boolean isDefault() throws RemoteFormData.InaccessibleException {
    return _delegate.isDefault();
  }

  @Override
  public boolean isEmpty() throws RemoteFormData.InaccessibleException {
    return _delegate.isEmpty();
  }

  @Override
  public boolean isSet() throws RemoteFormData.InaccessibleException {
    return _delegate.isSet();
  }

  /**
   * No language or converter is held here, so the raw value goes straight to the delegate, which
   * decides whether to throw InappropriateValueException.
   */
  @Override
  public void set(final Object value) throws InappropriateValueException, UnsupportedOperationException, RemoteFormData.InaccessibleException {
    _delegate.set(value);
  }

  @Override
  public void setToDefault() throws UnsupportedOperationException, RemoteFormData.InaccessibleException {
    _delegate.setToDefault();
  }

  /**
   * The throws clause lists only UnsupportedOperationException, so unlike the other methods no
   * InaccessibleException is declared here.
   */
  @Override
  public void validate(final T value) throws UnsupportedOperationException {
    _delegate.validate(value);
  }
}
