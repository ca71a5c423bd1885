package de.galbevo.firstspirit.server.mediamanagement.exif;

import com.drew.metadata.Tag;

import de.galbevo.firstspirit.server.mediamanagement.exif.formatter.ExifStringValueFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implementation for ExifData.
 */
public class ExifDataImpl implements ExifData {

  /**
   * The fallback value formatter instance
   */
  public static final ExifStringValueFormatter FALLBACK_VALUE_FORMATTER = new ExifStringValueFormatter();

  /**
   * The internal delegate.
   *
   * @noinspection MapReplaceableByEnumMap
   */
  private final Map<String, ExifValue> _delegate = new HashMap<String, ExifValue>();

  /**
   * The current ExifValueFormatter.
   */
  private final List<ExifValueFormatter<?>> _formatter;

  /**
   * Creates a new ExifData implementation.
   *
   * @param exifValueFormatter the ExifValueFormatter the will be used to format the exif values.
   */
  public ExifDataImpl(final List<ExifValueFormatter<?>> exifValueFormatter) {
    // The list is copied, so later changes to the caller's list do not affect which formatters
    // this instance hands out.
    _formatter = new ArrayList<ExifValueFormatter<?>>(exifValueFormatter);
  }

  /**
   * @see de.galbevo.firstspirit.server.mediamanagement.exif.ExifData#getValue(java.lang.String)
   */
  @Override
  public ExifValue getValue(final String tagTypeHex) {
    // Keys are stored as produced by getTagHex, so the lookup lowercases the input; "0x010F" and
    // "0x010f" find the same value.
    final ExifValueImpl value = (ExifValueImpl) _delegate.get(tagTypeHex.toLowerCase(Locale.ENGLISH));
    if (value == null) {
      throw new ExifValueNotFoundException("Exif value for hex=" + tagTypeHex + "  not found.", null);
    } else {
      // Each lookup replaces the value's formatter list with this instance's list before returning
      // it.
      value.setFormatter(_formatter);
      return value;
    }
  }

  /**
   * @see de.galbevo.firstspirit.server.mediamanagement.exif.ExifData#getValue(int)
   */
  @Override
  public ExifValue getValue(final int tagType) {
    final String tagHex = ExifUtil.getTagHex(tagType);
    // No lowercasing is needed here because getTagHex already returns lowercase, for example 271
    // gives "0x010f".
    final ExifValueImpl value = (ExifValueImpl) _delegate.get(tagHex);
    if (value == null) {
      throw new ExifValueNotFoundException("Exif value for tagType=" + tagType + " hex=" + tagHex + " not found.", null);
    } else {
      value.setFormatter(_formatter);
      return value;
    }
  }

  /**
   * Returns the tag for the given tag type in hexadecimal notation.
   */
  @findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
  public ExifTag getTagName(final String tagTypeHex) {
    // getValue throws when the tag is absent, so the null branch below is never reached.
    final ExifValue value = getValue(tagTypeHex);
    if (value == null) {
      throw new ExifValueNotFoundException("Exif value for hex=" + tagTypeHex + " not found.", null);
    } else {
      return value.getTag();
    }
  }

  /**
   * Put an exif value to this.
   *
   * @param tag   the tag.
   * @param value the value to put.
   *
   * @return the former mapping for the given tag, or null if no such mapping exists.
   */
  ExifValue put(final Tag tag, final Object value) {
    // A second tag with the same hex key replaces the first one, even when it comes from another
    // directory. The value must not be null, because its class picks the default formatter.
    return _delegate.put(tag.getTagTypeHex(),
        new ExifValueImpl(new ExifTagImpl(tag), value, getFormatter(value.getClass())));
  }

  /**
   * @return the first generic formatter supporting the given type, or the fallback formatter.
   */
  private ExifValueFormatter<?> getFormatter(final Class<?> type) {
    // Only generic formatters, meaning those with no supported tags, are considered here. The
    // first one in list order whose value type accepts the runtime class wins.
    if (_formatter != null) {
      for (ExifValueFormatter<?> valueFormatter : _formatter) {
        if (valueFormatter.getSupportedTags().length == 0 &&
            valueFormatter.getValueType().isAssignableFrom(type)) {
          return valueFormatter;
        }
      }
    }

    return FALLBACK_VALUE_FORMATTER;
  }

  /**
   * @see Map#entrySet()
   */
  public Set<Map.Entry<String, ExifValue>> entrySet() {
    return _delegate.entrySet();
  }

  /**
   * @see Map#containsKey(Object)
   */
  public boolean containsKey(String key) {
    return _delegate.containsKey(key.toLowerCase(Locale.ENGLISH));
  }

  /**
   * @see Map#containsValue(Object)
   */
  public boolean containsValue(ExifValue value) {
    return _delegate.containsValue(value);
  }

  /**
   * @see Map#values()
   */
  @Override
  public Collection<ExifValue> values() {
    return _delegate.values();
  }

  /**
   * @see Map#size()
   */
  public int size() {
    return _delegate.size();
  }

  /**
   * @see Map#isEmpty()
   */
  public boolean isEmpty() {
    return _delegate.isEmpty();
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();

    // Entries are joined with no separator, and their order follows HashMap iteration.
    for (Map.Entry<?, ExifValue> entry : this._delegate.entrySet()) {
      result.append(entry.getKey()).append(" = ").append(entry.getValue());
    }

    return "ExifDataImpl{" +
        "_delegate=" + result +
        '}';
  }
}
