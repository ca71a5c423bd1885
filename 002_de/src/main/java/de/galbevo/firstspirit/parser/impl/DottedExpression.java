/*
 * Evaluates a chain made of a start expression followed by accessibles, each applied to the value
 * produced by the previous step. In debugging mode, an Undefined start value is remembered. If the
 * chain still ends Undefined, that original start value is returned; otherwise its error message
 * is logged and the final value is returned.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.eval.Undefined;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DottedExpression extends AbstractExpression
{
	private final Expression _startExpression;
	/**
	 * Applied in insertion order; addAccessible appends to the end and removeLastAccessible takes
	 * from the end.
	 */
	private final List<AbstractAccessible> _accessibles;

	public DottedExpression(Expression startExpression)
	{
		super(startExpression.getSourceLine(), startExpression.getSourceColumn());

		_startExpression = startExpression;
		_accessibles = new ArrayList<AbstractAccessible>();
	}

	@Override
	public int getChildCount()
	{
		// Child 0 is the start expression, and accessible n is child n + 1.
		return _accessibles.size() + 1;
	}

	@Override
	public TemplateElement getChildAt(int index)
	{
		if (index == 0)
			return _startExpression;

		return _accessibles.get(index - 1);
	}

	public Expression getStartExpression()
	{
		return _startExpression;
	}

	public Expression getExpression()
	{
		// With nothing appended, the chain collapses to its start expression.
		if (_accessibles.size() == 0)
			return _startExpression;

		return this;
	}

	AbstractAccessible removeLastAccessible()
	{
		// On an empty list this asks for index -1, which ArrayList rejects with
		// IndexOutOfBoundsException.
		return _accessibles.remove(_accessibles.size() - 1);
	}

	public void addAccessible(AbstractAccessible member)
	{
		_accessibles.add(member);
	}

	public List<AbstractAccessible> getAccessibles()
	{
		return Collections.unmodifiableList(_accessibles);
	}

	@Override
	public Object eval(Evaluator evaluator) throws Exception
	{
		Object value = _startExpression.eval(evaluator);

		Undefined undefined = null;
		if (value instanceof Undefined && evaluator.isDebugging())
		{
			undefined = (Undefined) value;
		}

		for (AbstractAccessible accessible : _accessibles)
			value = accessible.eval(value, evaluator);

		if (!evaluator.isDebugging())
			return value;

		if (undefined != null)
		{
			// The start's Undefined is preferred over one produced later in the chain, since it
			// describes where the chain first failed.
			if (value instanceof Undefined)
				return undefined;

			evaluator.logDebug(undefined.getErrorMessage());
		}

		return value;
	}

	@Override
	public void printSource(PrintWriter out)
	{
		_startExpression.printSource(out);
		for (Object _accessible : _accessibles)
		{
			out.print('.');
			((AbstractAccessible) _accessible).printSource(out);
		}
	}
}
