package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;

/**
 * Generic interface to supply a custom formatting class for the Exif manager
 *
 */
@SuppressWarnings("TypeParameterExtendsFinalClass")
public interface ExifValueFormatter<T> extends Public
{
	/**
	 * Converts the exif given value into the destination form field value. The destination can possible be a individual value format, e.g. to simplify handling
	 * in scripts or GOM bindings. See {@link ExifValueFormatter#render(Object)} as alternative method to predefine a object which is then rendered into
	 * a {@link java.lang.String}.
	 * <p/>
	 * The value instance is directly supplied from {@link com.drew.metadata.Directory#getObject(int)}
	 *
	 * @param value     the value which should be formatted
	 * @param formField the destination form field of the internal Exif field
	 * @return formatted value,
	 */
	T format(Object value, FormField<?> formField);

	/**
	 * Returns the type of the predefined class, not null
	 *
	 * @return the type of the predefined class, not null
	 */
	Class<T> getValueType();

	/**
	 * Returns the types of the supported tags. Tags must be specified in the form {@code 0x0000}.
	 *
	 * @return the tag types as hexadecimal value
	 */
	int[] getSupportedTags();

	/**
	 * Executed when the content of the selected field should be rendered as string representation.
	 * <p/>
	 * The value instance is directly supplied from {@link com.drew.metadata.Directory#getObject(int)}
	 *
	 * @param value the value which should be rendered
	 * @return the rendered value, not null
	 */
	String render(Object value);

	/**
	 * Executed to format the content to the destination form field. This version also passes over the exif data object to provide access to other data during the format call.
	 * Note also the specific method notations of {@link #format(Object, de.galbevo.firstspirit.forms.FormField)}.
	 *
	 * @param <S> the type of the value
	 * @param <C> the type of the content
	 */
	interface ComplexExifValueFormatter<S, C> extends ExifValueFormatter<S>
	{
		/**
		 * Converts the exif given value into the destination form field value. The destination can possible be a individual value format, e.g. to simplify handling
		 * in scripts or GOM bindings. See {@link ExifValueFormatter#render(Object)} as alternative method to predefine a object which is then rendered into
		 * a {@link java.lang.String}.
		 * <p/>
		 * The value instance is directly supplied from {@link com.drew.metadata.Directory#getObject(int)}
		 *
		 * @param tagType   the type of the tag which is related to the parsed information
		 * @param exifData  the exif data object
		 * @param formField the destination form field of the internal Exif field
		 * @param form      the form that holds the passed field
		 * @return formatted value,
		 */
		C format(int tagType, ExifData exifData, FormField<?> formField, GomFormElement form);
	}
}
