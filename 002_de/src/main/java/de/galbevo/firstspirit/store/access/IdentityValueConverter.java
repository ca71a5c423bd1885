package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Language;

/**
 * Value converter that accepts only instances of the given type and returns them unchanged.
 */
public class IdentityValueConverter<T> implements ConversionSupporting.ValueConverter<T> {

  public static <T> IdentityValueConverter<T> on(Class<T> type) {
    return new IdentityValueConverter<T>(type);
  }

  private final Class<T> _type;

  private IdentityValueConverter(Class<T> type) {
    _type = type;
  }

  @Override
  public T convert(final Language language, final Object value) throws IllegalArgumentException {
    // null is never an instance, so null values are rejected as well.
    if (!_type.isInstance(value)) {
      // Rejects any value that is not exactly assignable; no conversion is attempted and the
      // language is ignored.
      throw new IllegalArgumentException();
    }
    return _type.cast(value);
  }

}
