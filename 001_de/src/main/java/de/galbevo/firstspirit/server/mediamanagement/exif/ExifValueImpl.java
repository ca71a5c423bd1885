package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;

import java.util.ArrayList;
import java.util.List;

class ExifValueImpl implements ExifValue {
  private static final Class<?> LOGGER = ExifValueImpl.class;

  /**
   * The raw exif value.
   */
  private final Object _value;

  /**
   * Current ExifValueFormatter in use
   */
  private List<ExifValueFormatter<?>> _formatter;

  /**
   * The fallback formatter used in case no other formatter fits.
   */
  private final ExifValueFormatter<?> _defaultFormatter;

  /**
   * The exif tag.
   */
  private final ExifTag _tag;

  /**
   * Create a new ExifValueImpl.
   *
   * @param tag   the tag.
   * @param value the exif object.
   */
  ExifValueImpl(final ExifTag tag, final Object value, final ExifValueFormatter<?> defaultFormatter) {
    _tag = tag;
    _value = value;
    _defaultFormatter = defaultFormatter;
  }

  /**
   * Set the configured formatter
   */
  void setFormatter(final List<ExifValueFormatter<?>> formatter) {
    // A null list turns off custom formatting in format, so only the default formatter is used.
    _formatter = formatter != null ? new ArrayList<ExifValueFormatter<?>>(formatter) : null;
  }

  /**
   * Formats the exif value for the given form field.
   *
   * @param exifData  the data set the requested value is part of
   * @param formField the target FormField or null
   * @param form      the form element that requested formatting
   *
   * @return the formatted exif value.
   */
  @Override
  public <T> T format(final ExifData exifData, final FormField<?> formField, final GomFormElement form) {
/**
 * Try modified formatter for that formfield
 */
    if (_formatter != null) {
      // The value is passed from one tag-specific formatter to the next, so their results build on
      // each other in list order.
      T value = (T) _value;
      for (ExifValueFormatter<?> exifValueFormatter : _formatter) {
        final int[] tagsHex = exifValueFormatter.getSupportedTags();

        Object o = null;

        try {

          /**
           * First try to match directly on the fieldtype if defined
           */
          if (tagsHex.length == 0 && formField != null &&
              exifValueFormatter.getValueType().equals(formField.getType())) {
            // A complex formatter is given only the tag type and the whole data set, not the raw
            // value.
            if (exifData != null && ExifValueFormatter.ComplexExifValueFormatter.class.isAssignableFrom(exifValueFormatter.getClass())) {
              o = ((ExifValueFormatter.ComplexExifValueFormatter) exifValueFormatter).format(getTag().getType(), exifData, formField, form);
            } else {
              o = exifValueFormatter.format(value, formField);
            }
          }

          /**
           * a direct match on the field type wins
           */
          if (o != null) {
            // The first non-null result from a generic formatter whose value type matches the
            // field type is returned straight away.
            return (T) o;
          }

        } catch (Throwable e) {
          Logging.logWarning("Blame ExifFormatter=" + exifValueFormatter.getClass() + " type=" + exifValueFormatter.getValueType() + ". form=" + (form != null ? form.name() : "unset") + "formField=" + formField.getName(), e, LOGGER);
        }

        for (int hex : tagsHex) {
          // The formatter's int tag is converted to the same hex form as the stored key, so the
          // two can be compared.
          if (ExifUtil.getTagHex(hex).equals(getTag().getTypeHex())) {
            try {
              if (ExifValueFormatter.ComplexExifValueFormatter.class.isAssignableFrom(exifValueFormatter.getClass())) {
                o = ((ExifValueFormatter.ComplexExifValueFormatter) exifValueFormatter).format(hex, exifData, formField, form);
              } else {
                o = exifValueFormatter.format(value, formField);
              }

              /**
               * keep the formatted value for the next formatter
               */
              if (o != null) {
                value = (T) o;
              }
            } catch (Throwable e) {
              Logging.logWarning("Blame ExifFormatter=" + exifValueFormatter.getClass() + " type=" + exifValueFormatter.getValueType() + ". form=" + (form != null ? form.name() : "unset") + "formField=" + (formField != null ? formField.getName() : "unset"), e, LOGGER);
              if (Logging.isDebugEnabled(LOGGER)) {
                // Failures are swallowed unless debug logging is enabled, and then they are
                // rethrown.
                throw e;
              }
            }
          }

        }
      }

      /**
       * If the value differs from the configured value return it
       */
      if (value != _value) {
        // This is a reference comparison, so a formatter result equal to the raw value but a
        // different object still counts as changed.
        return value;
      }
    }

    /**
     * In any other case just call the fallback formatter
     */
    return (T) ((ExifValueFormatter) _defaultFormatter).format(_value, formField);
  }

  @Override
  public Object get() {
    return this._value;
  }

  @Override
  public ExifTag getTag() {
    return _tag;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ExifValueImpl)) {
      return false;
    }

    final ExifValueImpl exifValue = (ExifValueImpl) o;

    if (!_tag.equals(exifValue._tag)) {
      return false;
    }
    // A null value equals only another null value for the same tag.
    if (_value != null ? !_value.equals(exifValue._value) : exifValue._value != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = _value != null ? _value.hashCode() : 0;
    result = 31 * result + _tag.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ExifValueImpl{" +
        "_value=" + _value +
        ", _tag=" + _tag +
        '}';
  }
}
