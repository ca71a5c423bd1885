/*
 * Unchecked exception that keeps, next to its message and optional cause, the UUID gid it
 * concerns, so handlers can read it back through getGid.
 */
package de.galbevo.firstspirit.common;

import java.util.UUID;

public class DuplicateGidException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final UUID _gid;

	public DuplicateGidException(final String message, final UUID gid)
	{
		super(message);
		_gid = gid;
	}

	public DuplicateGidException(final String message, final Throwable cause, final UUID gid)
	{
		super(message, cause);
		_gid = gid;
	}

	public UUID getGid()
	{
		return _gid;
	}

}
