package de.galbevo.firstspirit.access.script;

/**
 * This exception may be reported in context of
 * {@link ScriptEngine#getExecutable(String) } or
 * {@link ScriptEngine#checkSyntax(String)}. In addition to the error message,
 * this exception also reports the error position within the source code. In the
 * event that no position information is available for an error, -1
 * rows or columns is reported.
 */
public class SyntaxError extends RuntimeException
{
	/**
	 * This class does not extend ExecutionException, so callers catch it separately even though it
	 * is also unchecked.
	 */
	private static final long serialVersionUID = 0L;
	private final int _lineNumber;
	private final int _columnNumber;

	/**
	 * Create a new SyntaxError
	 *
	 *
	 * @param message
	 *            description of the error (should not be null)
	 */
	public SyntaxError(final String message)
	{
		// A value of -1 marks line and column as unknown, so getMessage returns the message
		// unchanged.
		this(message, -1, -1);
	}

	/**
	 * Create a new SyntaxError
	 *
	 *
	 * @param message
	 *            description of the error (should not be null)
	 * @param lineNumber
	 *            line number (-1 if unknown)
	 * @param columnNumber
	 *            column number (-1 if unknown)
	 */
	public SyntaxError(final String message, final int lineNumber, final int columnNumber)
	{
		super(message);
		this._lineNumber = lineNumber;
		this._columnNumber = columnNumber;
	}

	/**
	 * Create a new SyntaxError
	 *
	 * @param cause
	 *            Original exception that causes this exception
	 */
	public SyntaxError(final Throwable cause)
	{
		this(cause, -1, -1);
	}

	/**
	 * Create a new SyntaxError
	 *
	 * @param cause
	 *            Original exception that causes this exception
	 * @param lineNumber
	 *            line number (-1 if unknown)
	 * @param columnNumber
	 *            column number (-1 if unknown)
	 */
	public SyntaxError(final Throwable cause, final int lineNumber, final int columnNumber)
	{
		super(cause);
		this._lineNumber = lineNumber;
		this._columnNumber = columnNumber;
	}

	/**
	 * Returns the line number at which the error occurred.
	 *
	 * @return the line number at which the error occurred.
	 */

	public int getLineNumber()
	{
		return this._lineNumber;
	}

	/**
	 * Returns the column number at which the error occurred.
	 *
	 * @return the column number at which the error occurred.
	 */

	public int getColumnNumber()
	{
		return this._columnNumber;
	}

	/**
	 * Retrieve the detail message for this throwable instance. If positional
	 * information is available, it is added to the error message.
	 */
	@Override
	public String getMessage()
	{
		final String msg = super.getMessage();
		if (this._lineNumber != -1)
		{
			if (this._columnNumber != -1)
				return msg + " at line " + this._lineNumber + ", column " + this._columnNumber;
			return msg + " at line " + this._lineNumber;
		}
		return msg;
	}
}
