/*
 * Holds a literal value in the expression tree. eval and getConstantValue return it unchanged, and
 * setValue replaces it. The mayReturn checks report its runtime type, and printSource writes
 * strings back as escaped, double-quoted literals.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.PrintWriter;

public class ConstantImpl extends AbstractExpression implements Constant
{
	private Object _value;

	public ConstantImpl(Object value, int line, int col)
	{
		super(line, col);
		_value = value;
	}

	@Override
	public Object getValue()
	{
		return _value;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public Object getConstantValue()
	{
		return _value;
	}

	@Override
	public boolean mayReturnBoolean()
	{
		// A null value makes all three mayReturn checks false.
		return _value instanceof Boolean;
	}

	@Override
	public boolean mayReturnString()
	{
		return _value instanceof String;
	}

	@Override
	public boolean mayReturnNumber()
	{
		return _value instanceof Number;
	}

	@Override
	public void setValue(Object value)
	{
		_value = value;
	}

	@Override
	public Object eval(Evaluator evaluator) throws Exception
	{
		return _value;
	}

	@Override
	public void printSource(PrintWriter out)
	{
		if (_value instanceof String)
		{
			out.print('"');
			printQuotedString(out, (String) _value);
			out.print('"');
		}
		else
			out.print(_value);
	}

	/**
	 * Escapes only backslash, double quote and newline, so a"b prints as a\"b. Other control
	 * characters are written unchanged.
	 */
	private void printQuotedString(PrintWriter out, String value)
	{
		int len = value.length();
		for (int i = 0; i < len; i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\':
					out.print("\\\\");
					break;

				case '"':
					out.print("\\\"");
					break;

				case '\n':
					out.print("\\n");
					break;

				default:
					out.print(c);
					break;

			} // switch (c)
		} // for (int i=0; i<len; i++)
	}

	@Override
	public String toString()
	{
		return String.valueOf(_value);
	}

	@Override
	public int hashCode()
	{
		return HashCodeBuilder.hash(-12437, _value);
	}

	@Override
	public boolean equals(final Object other)
	{
		// The cast to ConstantImpl runs only after super.equals has returned true; the values are
		// then compared null-safely.
		return super.equals(other) &&
			NullSafe.equal(_value, ((ConstantImpl) other)._value);
	}
}
