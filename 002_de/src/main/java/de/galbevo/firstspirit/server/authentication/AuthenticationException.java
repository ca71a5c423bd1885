/*
 * Checked exception for a failed authentication; each of its three constructors delegates to
 * CheckedException, then sets one shared error code.
 */
package de.galbevo.firstspirit.server.authentication;

import de.galbevo.common.CheckedException;

/**
 * Represents an authentication failure.
 */
public class AuthenticationException extends CheckedException
{
	private static final long serialVersionUID = 2941278207422304983L;


	public AuthenticationException()
	{
		super();
		// The same code is set after super in every constructor, so handlers can recognise this
		// failure whatever the message or cause.
		setErrorCode("fs-resource.exception.AuthenticationException");
	}

	public AuthenticationException(final String message)
	{
		super(message);
		setErrorCode("fs-resource.exception.AuthenticationException");
	}

	public AuthenticationException(final String message, final Throwable cause)
	{
		super(message, cause);
		setErrorCode("fs-resource.exception.AuthenticationException");
	}
}
