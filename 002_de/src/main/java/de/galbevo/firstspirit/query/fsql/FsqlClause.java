/*
 * Leaf statement comparing one namespace-qualified field with a value word; the parser creates it
 * only for input of the form identifier, comparator, value.
 */
package de.galbevo.firstspirit.query.fsql;

public class FsqlClause extends FsqlStatement
{
	private final FsqlIdentifier _identifier;
	private final Comparator _comparator;
	private final FsqlWord _word;

	public FsqlClause( FsqlIdentifier identifier, Comparator comparator, FsqlWord word )
	{
		_identifier = identifier;
		_comparator = comparator;
		_word = word;
	}

	public FsqlIdentifier getIdentifier()
	{
		return _identifier;
	}

	public Comparator getComparator()
	{
		return _comparator;
	}

	public FsqlWord getWord()
	{
		return _word;
	}

	@Override
	public String toString()
	{
		// Prints the identifier as namespace.name, then the comparator's text and the word,
		// separated by single spaces.
		return _identifier + " " + _comparator.text() + " " + _word;
	}

	@Override
	public void accept( StatementVisitor visitor )
	{
		visitor.visit( this );
	}
}
