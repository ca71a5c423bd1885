package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.access.AccessRuntimeException;

/**
 * The exception which is thrown if the exif value is not present in the found value
 */
public class ExifValueNotFoundException extends AccessRuntimeException
{
	private static final long serialVersionUID = 1;

	/**
	 * The package-private constructor means only this package can throw it.
	 */
	ExifValueNotFoundException(final String message)
	{
		super(message);
	}
}
