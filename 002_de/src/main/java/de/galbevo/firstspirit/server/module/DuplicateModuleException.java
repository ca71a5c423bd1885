/*
 * Unchecked exception that carries the name of a duplicated module for callers, and always reports
 * one fixed error code.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.UncheckedException;

public class DuplicateModuleException extends UncheckedException
{

	private String _moduleName;


	public DuplicateModuleException( final String moduleName, final String message )
	{
		super( message );
		_moduleName = moduleName;
	}

	@Override
	public String getErrorCode()
	{
		return "fs-resource.exception.DuplicateModuleException";
	}

	public String getModuleName()
	{
		return _moduleName;
	}
}
