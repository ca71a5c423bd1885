package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.forms.FormField;

/**
 * An interface which combines the value and the tag which has been read from the metadata directories of
 * {@link com.drew.imaging.ImageMetadataReader}.
 */
public interface ExifValue
{
	/**
	 * Format the raw exif value to a instance {@link T} which matches the passed information.
	 *
	 * @param exifData  the exifData which holds all values which are currently loaded and parsed to a {@link de.galbevo.firstspirit.server.mediamanagement.exif.ExifData}
	 * @param formField the form field that is destination of the format, can also be {@code null}
	 * @param form      the form which holds the passed field, can also be {@code null}
	 * @param <T>       the type of the output data
	 * @return instance of T or null in case it could not be rendered properly
	 */
	<T> T format(ExifData exifData, FormField<?> formField, GomFormElement form);

	/**
	 * Returns the raw value which has been read from {@link com.drew.metadata.Directory#getObject(int)}
	 *
	 * @return the raw value
	 */
	Object get();

	/**
	 * Returns the tag description which has created the value
	 *
	 * @return instance of {@link ExifTag}, not null
	 */
	ExifTag getTag();

	/**
	 * Returns the description of the value
	 *
	 * @return the description of the value
	 */
	@Override
	String toString();
}
