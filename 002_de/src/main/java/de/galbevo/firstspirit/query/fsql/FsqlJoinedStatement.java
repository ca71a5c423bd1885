/*
 * Binary node joining two statements with a junction; the parser builds these right-nested and may
 * wrap one side in a parenthetic node to express junction precedence.
 */
package de.galbevo.firstspirit.query.fsql;

public class FsqlJoinedStatement extends FsqlStatement
{
	private final FsqlStatement _leftStatement;
	private final Junction _junction;
	private final FsqlStatement _rightStatement;

	public FsqlJoinedStatement( FsqlStatement leftStatement, Junction junction, FsqlStatement rightStatement )
	{
		_leftStatement = leftStatement;
		_junction = junction;
		_rightStatement = rightStatement;
	}

	public FsqlStatement getLeftStatement()
	{
		return _leftStatement;
	}

	public Junction getJunction()
	{
		return _junction;
	}

	public FsqlStatement getRightStatement()
	{
		return _rightStatement;
	}

	@Override
	public String toString()
	{
		// Adds no brackets itself, so grouping shows only where a FsqlParentheticStatement was
		// inserted.
		return _leftStatement + " " + _junction.text() + " " + _rightStatement;
	}

	@Override
	public void accept( StatementVisitor visitor )
	{
		visitor.visit( this );
	}
}
