/*
 * Evaluates _getFrom in the evaluator's context and applies the Getter to the result.
 * getSourceObject and getArgument expose the two halves, the target object and the getter's key,
 * for separate evaluation.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Returns the member/property value and returns it.
 */
public class GetExpression extends AbstractExpression
{
	public GetExpression(Expression from, Getter getter)
	{
		// The position is taken from the source expression.
		super(from.getSourceLine(), from.getSourceColumn());

		this._getFrom = from;
		this._getter = getter;
	}

	private final Expression _getFrom;
	private final Getter _getter;

	@Override
	public Object eval(Evaluator evaluator) throws Exception
	{
		// The source object is evaluated before the getter's key.
		return _getter.eval(getSourceObject(evaluator), evaluator);
	}

	Object getSourceObject(Evaluator evaluator) throws Exception
	{
		return _getFrom.eval(evaluator);
	}

	public Expression getFrom()
	{
		return _getFrom;
	}

	public Getter getGetter()
	{
		return _getter;
	}

	Object getArgument(Evaluator evaluator) throws Exception
	{
		return _getter.getArgument(evaluator);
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
