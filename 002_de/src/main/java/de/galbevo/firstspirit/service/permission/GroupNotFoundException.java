package de.galbevo.firstspirit.service.permission;

import de.galbevo.common.UncheckedException;

/**
 * This exception is thrown if a group with a specific name was not found.
 *
 * @see de.galbevo.firstspirit.service.permission.groups.Group
 */
public class GroupNotFoundException extends UncheckedException
{

	private static final long serialVersionUID = 3840977564963938334L;

	private final String _group;

	/**
	 * Constructor for exception.
	 *
	 * @param group Name of the group which was searched for.
	 */
	public GroupNotFoundException(String group)
	{
		// The message carries only the group name; the error code below identifies the cause.
		super("group '" + group + "'");
		this._group = group;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorCode()
	{
		// Fixed key for resolving the localised message.
		return "fs-resource.fs.service.permission_GroupNotFoundException";
	}

	/**
	 * Returns the group which was searched for.
	 *
	 * @return Name of the group.
	 */
	public String getGroup()
	{
		// May be null if the exception was built with null.
		return _group;
	}
}
