package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.UncheckedException;

/**
 * <p>Signals an exception during an access operation.</p>
 * <p>The default error code of FirstSpirit access exceptions is <i>fs.exception_defaultErrorCode</i>.
 * Use {@link UncheckedException#setErrorCode(String)} to set specific error codes.</p>
 *  
 * @see de.galbevo.common.UncheckedException#setErrorCode(String)
 * @see de.galbevo.common.UncheckedException#getErrorCode()  
 * 
 */
public class AccessRuntimeException
extends UncheckedException
{

	/**
	 * Every constructor sets the same default error code after super, so the code is present
	 * however the exception is built; callers override it with setErrorCode.
	 */
	@HideJavaDoc
	public AccessRuntimeException() {
		super();
		this.setErrorCode("fs.exception_defaultErrorCode");     
	}

	@HideJavaDoc
	public AccessRuntimeException(final String message)
	{
		super(message);
		this.setErrorCode("fs.exception_defaultErrorCode");     
	}

	@HideJavaDoc
	public AccessRuntimeException(final String message, final Throwable cause)
	{
		super(message, cause);
		this.setErrorCode("fs.exception_defaultErrorCode");     
	}

	@HideJavaDoc
	public AccessRuntimeException(final Throwable cause)
	{
		super(cause);
		this.setErrorCode("fs.exception_defaultErrorCode");     
	}
	
  /** implements serialization */
  private static final long serialVersionUID = 8870751024361751360L;

}
