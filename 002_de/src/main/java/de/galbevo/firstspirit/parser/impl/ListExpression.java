/*
 * Represents a list literal. eval evaluates each element expression in order into a new list, and
 * printSource writes the elements as [a, b]. Both mayReturn checks report false.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ListExpression extends AbstractExpression
{
	public ListExpression(int line, int col)
	{
		super(line, col);
	}

	private final LinkedList<Expression> _elements = new LinkedList<Expression>();

	@Override
	public int getChildCount()
	{
		return _elements.size();
	}

	@Override
	public TemplateElement getChildAt(int index)
	{
		// LinkedList.get throws IndexOutOfBoundsException for an index outside 0 to size - 1.
		return _elements.get(index);
	}

	void addToList(Expression value)
	{
		_elements.add(value);
	}

	@Override
	public Object eval(Evaluator evaluator) throws Exception
	{
		List<Object> result = new ArrayList<Object>(_elements.size());
		// The size check guards the do-while, which would otherwise call next on an empty
		// iterator.
		if (_elements.size() > 0)
		{
			Iterator<Expression> it = _elements.iterator();
			do
			{
				result.add(it.next().eval(evaluator));
			} while (it.hasNext());
		}
		return result;
	}

	@Override
	public void printSource(PrintWriter out)
	{
		out.print('[');
		if (_elements.size() > 0)
		{
			Iterator it = _elements.iterator();
			do
			{
				((Expression) it.next()).printSource(out);
				// The separator is written only between elements, so three elements print as [a,
				// b, c] and an empty list prints as [].
				if (!it.hasNext())
				{
					break;
				}
				out.print(", ");
			} while (true);
		}
		out.print(']');
	}

	@Override
	public boolean mayReturnBoolean()
	{
		return false;
	}

	@Override
	public boolean mayReturnString()
	{
		return false;
	}
}
