/*
 * Reports a parse failure with the line and column where the tokenizer stood; as a
 * RuntimeException it needs no throws declaration.
 */
package de.galbevo.firstspirit.query.fsql;

public class FsqlParserException extends RuntimeException
{
	private static final long serialVersionUID = 2L;
	
	private final String _failure;
	private final int _line;
	private final int _column;

	public FsqlParserException( String failure, int line, int column, Throwable cause )
	{
		this( failure, line, column );
		// initCause succeeds here because the delegated constructor leaves the cause unset.
		initCause( cause );
	}
	
	public FsqlParserException( String failure, int line, int column )
	{
		_failure = failure;
		_line = line;
		_column = column;
	}

	public String getFailure()
	{
		return _failure;
	}

	public int getLine()
	{
		return _line;
	}

	public int getColumn()
	{
		return _column;
	}

	@Override
	public String getMessage()
	{
		return _failure + " (at line " + _line + ", column " + _column + ')';
	}
}
