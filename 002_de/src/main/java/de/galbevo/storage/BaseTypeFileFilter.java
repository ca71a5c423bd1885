package de.galbevo.storage;

import java.io.Serializable;

/**
 * A file filter that only accepts files whose base type equals the base type of the given type.
 */
public class BaseTypeFileFilter implements FileFilter, Serializable
{
	private static final long serialVersionUID = 1;

	private final Type _type;

	/**
	 * The base type is computed once here so accept only resolves the file's base type.
	 */
	public BaseTypeFileFilter(Type type)
	{
		_type = type.getBaseType();
	}

	@Override
	public boolean accept(File file)
	{
		return _type.equals(file.getType().getBaseType());
	}
}
