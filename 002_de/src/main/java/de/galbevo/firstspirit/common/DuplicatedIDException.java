package de.galbevo.firstspirit.common;

/**
 * This exception is thrown when you try to save a node with a ID that already exists in the Database.
 */
public class DuplicatedIDException extends CMSException
{

	private boolean _release;
	private String _storeType;
	private long _id;

	/**
	 * The release flag only picks the message wording "release" or "current" and is kept for
	 * isRelease; the id is printed in decimal, e.g. id 42 in store "PAGE" reads "...id:42 already
	 * exists in current PAGE".
	 */
	public DuplicatedIDException(long id, String storeType, boolean release)
	{
		super("Duplicated ID's ! Node with id:" + Long.toString(id) + " already exists in " + (release ? "release " : "current ") + storeType);
		_id = id;
		_storeType = storeType;
		_release = release;
	}

	/**
	 * @return the storeType
	 */
	public String getStoreType()
	{
		return _storeType;
	}

	/**
	 * @return the id
	 */
	public long getID()
	{
		return _id;
	}

	/**
	 * @return true if exception was detected in a release store
	 */
	public boolean isRelease()
	{
		return _release;
	}
}
