package de.galbevo.firstspirit.server.mediamanagement.exif;

/**
 * A basic Exif tag. Each tag represents a Exif entry description
 */
public interface ExifTag
{
	/**
	 * Returns the hexadecimal type. The specified type has the form like e.g. {@code 0x0002}
	 *
	 * @return the hexadecimal type, not null
	 */
	String getTypeHex();

	/**
	 * Returns the type
	 *
	 * @return the type
	 */
	int getType();

	/**
	 * Returns a name
	 *
	 * @return the name, not null
	 */
	String getName();

	/**
	 * Returns a description
	 *
	 * @return the description, not null
	 */
	String getDescription();

	/**
	 * Returns the directory name
	 *
	 * @return the directory name, not null
	 */
	String getDirectoryName();
}
