/*
 * Refers to a variable by name. eval asks the evaluator for the variable's current value,
 * printSource and toString write the bare name, and equality and hashing depend on the name.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.PrintWriter;

public class Identifier extends AbstractExpression
{
	private final String _name;

	public Identifier(String name, int line, int col)
	{
		super(line, col);
		_name = name;
	}

	public String getIdentifierName()
	{
		return _name;
	}

	@Override
	public Object eval(Evaluator evaluator) throws Exception
	{
		return evaluator.getVariableValue(_name);
	}

	@Override
	public void printSource(PrintWriter out)
	{
		out.print(_name);
	}

	@Override
	public String toString()
	{
		return _name;
	}

	@Override
	public int hashCode()
	{
		return HashCodeBuilder.hash(190753, _name);
	}

	@Override
	public boolean equals(final Object other)
	{
		return super.equals(other) &&
			NullSafe.equal(_name, ((Identifier) other)._name);
	}
}
