/*
 * Unchecked exception for a descriptor that fails parsing or validation; both constructors set the
 * same fixed error code, so only an attached cause tells them apart.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.UncheckedException;

/**
 * Marks an exception during parsing or validation of a module descriptor.
 *
 */
public class InvalidModuleException extends UncheckedException
{

	private static final String ERROR_CODE = "fs-resource.exception.InvalidModuleException";

	private static final long serialVersionUID = 2280657710642163003L;


	public InvalidModuleException( final String message )
	{
		super( message );
		setErrorCode( ERROR_CODE );
	}


	public InvalidModuleException( final String message, final Throwable cause )
	{
		super( message, cause );
		setErrorCode( ERROR_CODE );
	}
}
