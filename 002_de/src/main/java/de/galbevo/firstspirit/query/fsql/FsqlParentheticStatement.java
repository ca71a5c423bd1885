/*
 * Groups a single statement, both for explicit parentheses in a query and for groups the parser
 * adds by precedence; toString restores the brackets.
 */
package de.galbevo.firstspirit.query.fsql;

public class FsqlParentheticStatement extends FsqlStatement
{
	private final FsqlStatement _statement;

	public FsqlParentheticStatement( FsqlStatement statement )
	{
		_statement = statement;
	}

	public FsqlStatement getStatement()
	{
		return _statement;
	}

	@Override
	public String toString()
	{
		return '(' + _statement.toString() + ')';
	}

	@Override
	public void accept( StatementVisitor visitor )
	{
		visitor.visit( this );
	}
}
