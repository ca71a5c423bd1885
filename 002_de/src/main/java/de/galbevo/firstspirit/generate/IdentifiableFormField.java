/*
 * Wraps a form field so that its value is identifiable. get wraps the value with the ancestors
 * plus this field's name. set first converts the given object with a value converter for the
 * stored language and then writes it. Other calls are delegated unchanged.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.store.access.ConversionSupporting;
import de.galbevo.firstspirit.store.access.ValueConverters;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps a {@link FormField} and wraps all {@link FormField#get() values}.
 *
 */
public class IdentifiableFormField<T> implements FormField<T>, ConversionSupporting<T> {
  private final List<Serializable> _ancestors;
  private final FormField<T> _formField;
  private final Language _language;
  /**
   * Created by getValueConverter on first use and reused afterwards.
   */
  private ValueConverter<T> _valueConverter;

  private IdentifiableFormField(final List<Serializable> ancestors, final FormField<T> formField, final Language language) {
    _ancestors = ancestors;
    _formField = formField;
    _language = language;
  }

  static <T> IdentifiableFormField<T> on(final List<Serializable> ancestors, final FormField<T> formField, final Language language) {
    return new IdentifiableFormField<>(ancestors, formField, language);
  }

  @Override
  public String getName() {
    return _formField.getName();
  }

  @Override
  public Class<T> getType() {
    return _formField.getType();
  }

  @Override
  public boolean isSet() {
    return _formField.isSet();
  }

  @Override
  public boolean isEmpty() {
    return _formField.isEmpty();
  }

  @Override
  public boolean isDefault() {
    return _formField.isDefault();
  }

  @Override
  public T get() {
    // For ancestors ["content"] and a field named "teaser", the value is wrapped with ["content",
    // "teaser"]; with null ancestors the path is just the field name. Values of types Wrap.using
    // does not handle come back unchanged.
    return Identifiable.Wrap.using(_ancestors, _formField.getName(), _formField.get(), false);
  }

  @Override
  public void set(final Object o) throws InappropriateValueException, UnsupportedOperationException {
    // Conversion happens before the wrapped field sees the value, so set accepts any object the
    // converter can turn into T; validate, by contrast, passes its value on without conversion.
    _formField.set(getValueConverter().convert(_language, o));
  }

  @Override
  public void setToDefault() throws UnsupportedOperationException {
    _formField.setToDefault();
  }

  @Override
  public void validate(final T value) throws InappropriateValueException {
    _formField.validate(value);
  }

  @Override
  public ValueConverter<T> getValueConverter() {
    if (_valueConverter == null) {
      _valueConverter = ValueConverters.fromField(_formField);
    }
    return _valueConverter;
  }
}
