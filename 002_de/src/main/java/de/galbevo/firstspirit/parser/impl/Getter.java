/*
 * Holds a key expression. On eval, it calls the target value's get method through the evaluator,
 * passing the key's evaluated result as the only argument.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;
import java.util.Collections;

/**
 * A Getter is an accessible (AbstractAccessible) that opens a member access.
 */
public class Getter extends AbstractAccessible
{
	private AbstractExpression _args;

	public Getter(final AbstractExpression args)
	{
		super("get", args.getSourceLine(), args.getSourceColumn());

		// An argument expression with exactly one child is unwrapped to that child, so a
		// one-element bracket keeps only its element. An empty one throws a ParsingError, and one
		// with several children is kept whole.
		switch (args.getChildCount())
		{
			case 0:
				throw new ParsingError("get expression must contain at least one element", args.getSourceLine(), args.getSourceColumn());
			case 1:
				// The cast assumes the single child is an AbstractExpression.
				_args = (AbstractExpression) args.getChildAt(0);
				break;
			default:
				_args = args;
				break;
		}
	}

	@Override
	public int getChildCount()
	{
		return 1;
	}

	@Override
	public TemplateElement getChildAt(int index)
	{
		if (index == 0)
			return _args;

		throw new IndexOutOfBoundsException(Integer.toString(index));
	}

	Object getArgument(Evaluator evaluator) throws Exception
	{
		// Evaluates the key alone, without any target object.
		return _args.eval(evaluator);
	}

	@Override
	public Object eval(Object o, Evaluator evaluator)
		throws Exception
	{
		return evaluator.invokeMethod(o, "get", Collections.singletonList(_args.eval(evaluator)));
	}

	@Override
	public void printSource(PrintWriter out)
	{
		// Lists and ranges print their own delimiters; any other key is wrapped in square
		// brackets.
		if (_args instanceof ListExpression || _args instanceof RangeExpression)
		{
			_args.printSource(out);
		}
		else
		{
			out.print('[');
			_args.printSource(out);
			out.print(']');
		}
	}
}
