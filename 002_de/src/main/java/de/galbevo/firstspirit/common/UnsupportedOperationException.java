package de.galbevo.firstspirit.common;

import de.galbevo.common.UncheckedException;

/**
 * thrown if the successful execution is not possible because of the requested or current configuration of FirstSpirit.
 */
public class UnsupportedOperationException extends UncheckedException {
	private static final long serialVersionUID = 0;

	public UnsupportedOperationException(String message, String errorCode) {
		// The error code is set after construction and is the only extra state compared with the
		// base exception.
		super(message);
		setErrorCode(errorCode);
	}
}
