package de.galbevo.common.bootstrap;

/**
 * This runtime exception should be thrown by Application.start() if the application
 * could not be started.
 */
public class ApplicationException extends RuntimeException {
	/**
	 * Fixed id keeps serialized instances compatible as long as the fields stay the same.
	 */
	private static final long serialVersionUID = -7351364748915663205L;
	private final int _exitCode;

	/**
	 * Constructs an ApplicationException with the specified detail message.
	 * A detail message is a String that describes this particular exception.
	 *
	 * @param message the String that contains a detailed message
	 */
	public ApplicationException(final String message) {
		// Without an explicit code the exception carries ERROR (-1).
		this(-1, message, null);
	}

	/**
	 * Constructs an ApplicationException with the specified detail message
	 * and cause.
	 * A detail message is a String that describes this particular exception.
	 *
	 * @param message the String that contains a detailed message
	 * @param cause   is the throwable cause
	 */
	public ApplicationException(final String message, final Throwable cause) {
		// Defaults to ERROR (-1) like the message-only constructor.
		this(-1, message, cause);
	}

	/**
	 * Constructs an ApplicationException with the specified exit code and detail message.
	 * A detail message is a String that describes this particular exception.
	 *
	 * @param exitCode the application shutdown code. See {@link AppEnvironment}
	 * @param message  the String that contains a detailed message
	 */
	public ApplicationException(final int exitCode, final String message) {
		this(exitCode, message, null);
	}

	/**
	 * Constructs an ApplicationException with the specified exit code, detail message
	 * and cause.
	 * A detail message is a String that describes this particular exception.
	 *
	 * @param exitCode the application shutdown code. See {@link AppEnvironment}
	 * @param message  the String that contains a detailed message
	 * @param cause    is the throwable cause
	 */
	public ApplicationException(final int exitCode, final String message, final Throwable cause) {
		super(message, cause);
		// A SUCCESS code is replaced by ERROR, so a start failure can never report successful
		// termination; for example 0 becomes -1, while 3 stays 3.
		_exitCode = (exitCode != AppEnvironment.SUCCESS) ? exitCode : AppEnvironment.ERROR;
	}

	/**
	 * Returns the application shutdown code. See {@link AppEnvironment}.java for
	 * predefined values. Default is AppEnvironment.ERROR.
	 *
	 * @return the application shutdown code
	 */
	public int getExitCode() {
		// Never returns SUCCESS, because the constructor maps it to ERROR.
		return _exitCode;
	}
}
