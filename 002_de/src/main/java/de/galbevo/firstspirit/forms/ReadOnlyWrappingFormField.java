/*
 * Read-only decorator for a FormField: queries and validate forward to the wrapped field, while
 * set and setToDefault always throw UnmodifiableException, so no value changes through this view.
 */
package de.galbevo.firstspirit.forms;

public class ReadOnlyWrappingFormField<T> implements RemoteFormField<T> {

  private final FormField<T> _delegate;

  public ReadOnlyWrappingFormField(FormField<T> delegate) {
    this._delegate = delegate;
  }

  public static <T> RemoteFormField<T> create(FormField<T> delegate) {
    return new ReadOnlyWrappingFormField<T>(delegate);
  }

  @Override
  public String getName() {
    return _delegate.getName();
  }

  @Override
  public Class<T> getType() {
    return _delegate.getType();
  }

  @Override
  public boolean isSet() {
    return _delegate.isSet();
  }

  @Override
  public boolean isEmpty() {
    return _delegate.isEmpty();
  }

  @Override
  public boolean isDefault() {
    return _delegate.isDefault();
  }

  @Override
  public T get() {
    return _delegate.get();
  }

  @Override
  public void set(Object value) throws InappropriateValueException, UnsupportedOperationException {
    // UnmodifiableException extends UnsupportedOperationException, which fits the declared throws
    // clause; the message names the field read from the delegate.
    throw new UnmodifiableException("tried setting value for '" + getName() + "' in read only form");
  }

  @Override
  public void setToDefault() throws UnsupportedOperationException {
    throw new UnmodifiableException("tried setting value for '" + getName() + "' in read only form");
  }

  @Override
  public void validate(T value) throws InappropriateValueException {
    // Validation only checks a value and writes nothing, so it stays allowed here.
    _delegate.validate(value);
  }
}
