/*
 * Forwards every field operation to the wrapped field, except set, which first runs the incoming
 * value through a converter derived from that field, in the language the wrapper was created with.
 */
package de.galbevo.firstspirit;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.store.access.ConversionSupporting;
import de.galbevo.firstspirit.store.access.ValueConverters;

/**
 * This class is a delegate for {@link FormField}.
 * Values passed to {@link #set(Object)} are converted with {@link ConversionSupporting#getValueConverter()}
 * before they are forwarded to the delegate.
 *
 * @param <T> the type this FormField uses
 */
public class ApiFormField<T> implements FormField<T>, ConversionSupporting<T> {

  /**
   * May be null; set then converts in EditorValue.SOLE_LANGUAGE instead.
   */
  private final Language _language;
  private final FormField<T> _delegate;

  ApiFormField(final Language language, final FormField<T> delegate) {
    _language = language;
    _delegate = delegate;
  }

  // ----- Delegation -----

  @Override
  public void validate(final T value) throws InappropriateValueException {
    _delegate.validate(value);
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
  public void set(final Object value) throws InappropriateValueException, UnsupportedOperationException {
    // The null fallback lets fields fetched without a language still convert. The delegate
    // receives the converter's result of type T, not the raw argument.
    final Language language = _language == null ? EditorValue.SOLE_LANGUAGE : _language;
    _delegate.set(getValueConverter().convert(language, value));
  }

  @Override
  public void setToDefault() throws UnsupportedOperationException {
    _delegate.setToDefault();
  }

  /**
   * Builds the converter from the delegate through ValueConverters.fromField on each call. set
   * depends on it, so changing this changes which values set accepts.
   */
  @Override
  public ValueConverter<T> getValueConverter() {
    return ValueConverters.fromField(_delegate);
  }

}
