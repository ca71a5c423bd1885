/*
 * Snapshots a metadata-extractor Tag's hex type, numeric type, name, description and directory
 * name when it is built, so later reads do not go back to the Tag. Equality and hash code use only
 * the hex type string, so two tags from different directories with the same hex type compare equal
 * and collide as map or set entries.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif;

import com.drew.metadata.Tag;

/**
 * Basic {@link ExifTag} implementation
 */
public class ExifTagImpl implements ExifTag
{
	private final String _typeHex;
	private final String _name;
	private final String _description;
	private final String _directoryName;
	private final int _type;

	public ExifTagImpl(final Tag tag)
	{
		// The hex string stored here is the key ExifDataImpl files values under and the only field
		// that equals compares.
		_typeHex = tag.getTagTypeHex();
		_type = tag.getTagType();
		_name = tag.getTagName();
		_description = tag.getDescription();
		_directoryName = tag.getDirectoryName();
	}

	@Override
	public String getTypeHex()
	{
		return _typeHex;
	}

	@Override
	public int getType()
	{
		return _type;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public String getDescription()
	{
		return _description;
	}

	@Override
	public String getDirectoryName()
	{
		return _directoryName;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ExifTagImpl))
		{
			return false;
		}

		final ExifTagImpl exifTag = (ExifTagImpl) o;

		if (!_typeHex.equals(exifTag._typeHex))
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return _typeHex.hashCode();
	}

	@Override
	public String toString()
	{
		return "ExifTagImpl{" +
					 "_typeHex='" + _typeHex + '\'' +
					 ", _name='" + _name + '\'' +
					 ", _description='" + _description + '\'' +
					 ", _directoryName='" + _directoryName + '\'' +
					 ", _type=" + _type +
					 '}';
	}
}
