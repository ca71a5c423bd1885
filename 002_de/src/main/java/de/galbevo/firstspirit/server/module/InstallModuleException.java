/*
 * Unchecked exception carrying the name of the module whose installation failed. The boolean
 * version flag picks between two fixed error codes, choosing the version code when it is true.
 * Both constructors set the code the same way, with or without a cause.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.UncheckedException;

/**
 * Marks an exception during installation or deploying of a module.
 *
 */
public class InstallModuleException extends UncheckedException
{

	private static final String ERROR_CODE = "fs-resource.exception.InstallModuleException";
	private static final String ERROR_CODE_VERSION = "fs-resource.exception.InstallModuleException_Version";

	private String _moduleName;


	public InstallModuleException( final String moduleName, final boolean version, final String message )
	{
		super( message );
		_moduleName = moduleName;
		setErrorCode( version ? ERROR_CODE_VERSION : ERROR_CODE );
	}


	public InstallModuleException( final String moduleName, final boolean version, final String message, final Throwable cause )
	{
		super( message, cause );
		_moduleName = moduleName;
		setErrorCode( version ? ERROR_CODE_VERSION : ERROR_CODE );
	}


	public String getModuleName()
	{
		return _moduleName;
	}
}
