package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.AbstractTemplateElement;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base class for template statements with a source position.
 */
public abstract class Statement extends AbstractTemplateElement
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	int	_line;
	int	_col;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public Statement(int line, int col)
	{
		// Position fields stay mutable so the setters can move the statement after construction.
		_line	= line;
		_col	= col;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public int getSourceLine()
	{
		return _line;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSourceColumn()
	{
		return _col;
	}


	public void setSourceLine(int line)
	{
		_line	= line;
	}


	public void setSourceColumn(int col)
	{
		_col	= col;
	}

	/**
	 * @throws ParsingError if a syntax error is detected in an expression
	 */
	public void checkSyntax() throws ParsingError
	{
		// By default there is nothing to check; subclasses with expressions override this to throw
		// ParsingError.
		return;
	}


	public int getChildCount()
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Renders the template source of this statement, not a debug form, so every subclass must
		// implement printSource.
		StringWriter out	= new StringWriter();
		printSource(new PrintWriter(out));
		return out.toString();
	}
}
