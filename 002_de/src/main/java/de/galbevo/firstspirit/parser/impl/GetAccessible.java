/*
 * Chains two accessibles: eval passes the incoming value through _getFrom and applies the Getter
 * to that result. printSource writes both in the same order with no separator, and the two
 * children are exposed at indexes 0 and 1.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Applies a getter to the result of another accessible.
 */
public class GetAccessible extends AbstractAccessible
{
	private final AbstractAccessible _getFrom;
	private Getter _getter;

	public GetAccessible(AbstractAccessible from, Getter getter)
	{
		// The position is taken from the getter, not from _getFrom.
		super("get", getter.getSourceLine(), getter.getSourceColumn());
		_getFrom = from;
		_getter = getter;
	}

	@Override
	public Object eval(Object value, Evaluator evaluator) throws Exception
	{
		value = _getFrom.eval(value, evaluator);
		return _getter.eval(value, evaluator);
	}

	@Override
	public void printSource(PrintWriter out)
	{
		_getFrom.printSource(out);
		_getter.printSource(out);
	}

	@Override
	public int getChildCount()
	{
		return 2;
	}

	@Override
	public TemplateElement getChildAt(int index)
	{
		switch (index)
		{
			case 0:
				return _getFrom;
			case 1:
				return _getter;
			default:
				throw new IndexOutOfBoundsException(Integer.toString(index));
		}
	}
}
