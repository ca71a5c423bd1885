/*
 * ORException subtype built from a message, an SQLException (which gets ORException's
 * code-and-state message) or any Throwable, and it reports its own error-code key.
 */
package de.galbevo.or;

import java.sql.SQLException;

public class QueryException extends ORException
{
	private static final long serialVersionUID = 0L;
	
	public QueryException(String msg) { super(msg); }
    public QueryException(SQLException e) { super(e); }
    public QueryException(Throwable e) { super(e); }

	@Override
	public String getErrorCode()
	{
		return "fs-resource.exception.QueryException";
	}
	
	
}
