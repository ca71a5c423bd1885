/*
 * Pairs one Exif tag with its raw value and turns that value into form content through an ordered
 * list of formatters. ExifDataImpl builds each instance with a default formatter and attaches its
 * full formatter list through setFormatter on every lookup. In format, a catch-all formatter (one
 * with an empty tag list) whose value type equals the field type returns at once. Formatters that
 * list this tag instead rewrite the value step by step. If none of them produced a new object, the
 * default formatter decides the result.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic implementation
 */
@SuppressWarnings({"rawtypes", "unchecked", "RawUseOfParameterizedType"})
class ExifValueImpl implements ExifValue
{
	/**
	 * The logger
	 */
	private static final Class<?> LOGGER = ExifValueImpl.class;
	private final Object _value;
	private final ExifTag _tag;
	private final ExifValueFormatter<?> _defaultFormatter;
	// Stays null until setFormatter runs, so values reached only through values() or entrySet()
	// skip the chain and use the default formatter alone.
	private List<ExifValueFormatter<?>> _formatter;

	ExifValueImpl(final ExifTag tag,
								final Object value,
								final ExifValueFormatter<?> defaultFormatter)
	{
		_tag = tag;
		_value = value;
		_defaultFormatter = defaultFormatter;
	}

	/**
	 * Set the formatter the instance should use later
	 *
	 * @param formatter the formatter to use
	 */
	void setFormatter(final List<ExifValueFormatter<?>> formatter)
	{
		// The list is copied, so later changes to the caller's list do not reach this value.
		_formatter = formatter != null ? new ArrayList<>(formatter) : null;
	}

	@Override
	public <T> T format(final ExifData exifData,
											final FormField<?> formField,
											final GomFormElement form)
	{
		if (_formatter != null)
		{
			T value = (T) _value;
			for (ExifValueFormatter<?> exifValueFormatter : _formatter)
			{
				final int[] tagsHex = exifValueFormatter.getSupportedTags();

				Object o = null;
				try
				{
					// Catch-all formatters apply only when a field is given and its type equals
					// the formatter's value type exactly; the complex variant also needs non-null
					// exifData.
					if (tagsHex.length == 0 && formField != null && exifValueFormatter.getValueType().equals(formField.getType()))
					{
						if (exifData != null && ExifValueFormatter.ComplexExifValueFormatter.class.isAssignableFrom(exifValueFormatter.getClass()))
						{
							o = ((ExifValueFormatter.ComplexExifValueFormatter) exifValueFormatter).format(getTag().getType(), exifData, formField, form);
						}
						else
						{
							o = exifValueFormatter.format(value, formField);
						}
					}

					// The first non-null catch-all result ends the search, so formatters later in
					// the list are ignored.
					if (o != null)
					{
						return (T) o;
					}
				}
				catch (final Throwable e)
				{
					Logging.logWarning("Blame ExifFormatter=" + exifValueFormatter.getClass() +
														 " type=" + exifValueFormatter.getValueType() +
														 ". form=" + (form != null ? form.name() : "unset") + "formField=" + formField.getName(), e, LOGGER);
				}

				// getTagHex pads to four lowercase digits, for example 2 becomes 0x0002, before
				// matching the tag's hex string. Each non-null result replaces value, so a later
				// matching simple formatter receives the earlier formatter's output.
				for (int hex : tagsHex)
				{
					if (ExifUtil.getTagHex(hex).equals(getTag().getTypeHex()))
					{
						try
						{
							if (ExifValueFormatter.ComplexExifValueFormatter.class.isAssignableFrom(exifValueFormatter.getClass()))
							{
								o = ((ExifValueFormatter.ComplexExifValueFormatter) exifValueFormatter).format(hex, exifData, formField, form);
							}
							else
							{
								o = exifValueFormatter.format(value, formField);
							}

							if (o != null)
							{
								value = (T) o;
							}
						}
						catch (final Throwable e)
						{
							Logging.logWarning("Blame ExifFormatter=" + exifValueFormatter.getClass() +
																 " type=" + exifValueFormatter.getValueType() +
																 ". form=" + (form != null ? form.name() : "unset") + "formField=" + (formField != null ? formField.getName() : "unset"), e, LOGGER);

							if (Logging.isDebugEnabled(LOGGER))
							{
								// With debug logging on, the failure is rethrown; otherwise it is
								// only logged and the loop moves on to the next formatter.
								throw e;
							}
						}
					}
				}
			}

			// This is a reference comparison: a formatter that returns the same instance counts as
			// no change, and control falls through to the default formatter.
			if (value != _value)
			{
				return value;
			}
		}

		return (T) _defaultFormatter.format(_value, formField);
	}

	@Override
	public Object get()
	{
		return _value;
	}

	@Override
	public ExifTag getTag()
	{
		return _tag;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ExifValueImpl))
		{
			return false;
		}

		final ExifValueImpl exifValue = (ExifValueImpl) o;

		if (!_tag.equals(exifValue._tag))
		{
			return false;
		}
		// Two values are equal when their tags share a hex type and their raw values are equal.
		if (_value != null ? !_value.equals(exifValue._value) : exifValue._value != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = _value != null ? _value.hashCode() : 0;
		result = 31 * result + _tag.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		return "ExifValueImpl{" +
					 "_value=" + _value +
					 ", _tag=" + _tag +
					 '}';
	}
}
