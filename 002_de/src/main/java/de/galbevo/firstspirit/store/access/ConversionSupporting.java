package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Language;

/**
 * Implemented by objects that provide a converter for their values.
 */
public interface ConversionSupporting<T> {

	/**
	 * Returns an object capable of converting values into {@code T}.
	 * @return a value converter.
	 * @see ValueConverter
	 */
	ValueConverter<T> getValueConverter();

	/**
	 * Used to convert values into {@code T}.
	 */
	@SuppressWarnings("javadoc")
	static interface ValueConverter<T> {
		/**
		 * Converts the given value to {@code T}. Note that this method might be called with {@code null}.
		 *
		 * @param language language to be used for the conversion
		 * @param value    value to be converted or {@code null}.
		 * @return the converted value (of type {@code T} or {@code null} if the input value was {@code null}.}
		 * @throws java.lang.IllegalArgumentException if the given value might not be converted to {@code T}.
		 */
		T convert(Language language, Object value) throws IllegalArgumentException;
	}
}
