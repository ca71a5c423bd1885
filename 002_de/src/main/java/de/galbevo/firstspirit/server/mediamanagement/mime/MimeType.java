package de.galbevo.firstspirit.server.mediamanagement.mime;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.Collection;

/**
 * Representation of a mime type, made of a base type and a sub type, with its file extensions.
 */
@GwtCompatible
public interface MimeType extends Serializable {
	/**
	 * <p>Returns the guessed file extension for this mime type.</p>
	 *
	 * @return the string value of the extension without dot.
	 */
	String getExtension();

	/**
	 * Returns every extension known for this mime type, with no dot.
	 */
	Collection<String> getExtensions();

	/**
	 * <p>Return the base part of the mime type.</p>
	 *
	 * @return the string value of the mime type base.
	 */
	String getBaseType();

	/**
	 * <p>Return the sub type part of the mime type.</p>
	 *
	 * @return the string value of the mime type sub type
	 */
	String getSubType();

	/**
	 * Returns a string representing the mime type.
	 */
	@Override
	String toString();
}
