/*
 * Holds one parsed image's Exif values in a map keyed by hex tag type, filled through put while
 * the metadata directories are walked. The formatter list is copied once at construction and keeps
 * the order it was given. put chooses a default formatter for each value: the first catch-all
 * formatter whose value type accepts the value's class, or else the shared string fallback. Every
 * getValue lookup attaches the full list to the returned value so that its format call can run the
 * chain.
 */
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
 * Basic implementation.
 */
public class ExifDataImpl implements ExifData
{
	/**
	 * The fallback formatter
	 */
	public static final ExifStringValueFormatter FALLBACK_VALUE_FORMATTER;
	private final Map<String, ExifValue> _delegate;
	private final List<ExifValueFormatter<?>> _formatter;

	static
	{
		// ExifValueFormatter instance
		FALLBACK_VALUE_FORMATTER = new ExifStringValueFormatter();
	}

	public ExifDataImpl(final List<ExifValueFormatter<?>> exifValueFormatter)
	{
		// A later put with the same hex key replaces the earlier value and returns it.
		_delegate = new HashMap<>();
		// The list must be non-null, because copying null throws; callers without formatters pass
		// an empty list.
		_formatter = new ArrayList<>(exifValueFormatter);
	}

	@Override
	public ExifValue getValue(final String tagTypeHex)
	{
		// Only the query is lower-cased; stored keys come unchanged from Tag.getTagTypeHex().
		ExifValueImpl value = (ExifValueImpl) _delegate.get(tagTypeHex.toLowerCase(Locale.ENGLISH));
		if (value == null)
		{
			throw new ExifValueNotFoundException("Exif value for hex=" + tagTypeHex + "  not found.");
		}

		// The formatter list is reattached on every lookup, replacing any earlier copy held by the
		// value.
		value.setFormatter(_formatter);

		return value;
	}

	@Override
	public ExifValue getValue(final int tagType)
	{
		// The numeric type becomes the same padded key form, for example 10 becomes 0x000a.
		final String tagHex = ExifUtil.getTagHex(tagType);
		ExifValueImpl value = (ExifValueImpl) _delegate.get(tagHex);
		if (value == null)
		{
			throw new ExifValueNotFoundException("Exif value for tagType=" + tagType + " hex=" + tagHex + " not found.");
		}

		value.setFormatter(_formatter);

		return value;
	}

	@findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
	@Override
	public ExifTag getTagName(final String tagTypeHex)
	{
		final ExifValue value = getValue(tagTypeHex);
		if (value == null)
		{
			throw new ExifValueNotFoundException("Exif value for hex=" + tagTypeHex + " not found.");
		}

		return value.getTag();
	}

	ExifValue put(final Tag tag, final Object value)
	{
		// The value must be non-null, since its runtime class picks the default formatter.
		return _delegate.put(tag.getTagTypeHex(), new ExifValueImpl(new ExifTagImpl(tag), value, getFormatter(value.getClass())));
	}

	private ExifValueFormatter<?> getFormatter(final Class<?> type)
	{
		if (_formatter != null)
		{
			for (final ExifValueFormatter<?> valueFormatter : _formatter)
			{
				// List order decides which formatter is chosen; for example, a Number formatter
				// accepts an Integer value. Formatters that list specific tags are never used as
				// defaults.
				if (valueFormatter.getSupportedTags().length == 0 && valueFormatter.getValueType().isAssignableFrom(type))
				{
					return valueFormatter;
				}
			}
		}

		return FALLBACK_VALUE_FORMATTER;
	}

	@Override
	public Set<Map.Entry<String, ExifValue>> entrySet()
	{
		// This returns the live internal entry set, not a copy.
		return _delegate.entrySet();
	}

	@Override
	public boolean containsKey(final String key)
	{
		// The key is lower-cased the same way as in getValue(String).
		return _delegate.containsKey(key.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public boolean containsValue(final ExifValue value)
	{
		return _delegate.containsValue(value);
	}

	@Override
	public Collection<ExifValue> values()
	{
		return _delegate.values();
	}

	@Override
	public int size()
	{
		return _delegate.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _delegate.isEmpty();
	}

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		for (final Map.Entry<String, ExifValue> entry : _delegate.entrySet())
		{
			result.append(entry.getKey())
						.append(" = ")
						.append(entry.getValue());
		}

		return "ExifDataImpl{" +
					 "_delegate=" + result +
					 '}';
	}
}
