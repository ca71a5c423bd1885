/*
 * Represents a range expression with a start and an end expression. The constructor evaluates the
 * range at once when both ends are constants and keeps the result in a final field; otherwise eval
 * builds it on each call from the current values. eval accepts only two numeric ends, and any
 * other pair ends in an IllegalStateException. checkSyntax rejects a missing end, null constants
 * and constant ends of different classes, reporting the element's or the offending child's
 * position.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * This expression represents a range of numbers.<br>
 * <code>$CMS_SET(1..10)$CMS_FOR(i)$$i$$CMS_END_FOR$$CMS_END_SET$</code>
 */
public class RangeExpression extends AbstractExpression
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	Expression	_first;
	Expression	_last;
	/**
	 * Set only when both ends are constants; null means eval must build the range on every call.
	 */
	final Range	_range;

	//~ Constructors ---------------------------------------------------------------------------------------------------


	public RangeExpression(int line, int col, Expression first, Expression last)
	{
		super(line, col);
		_first	= first;
		_last	= last;
		// Two constants are evaluated here, so a bad range such as two string constants fails
		// while parsing instead of while rendering.
		if (_first instanceof ConstantImpl && _last instanceof ConstantImpl)
		{
			try
			{
				// Evaluated with no evaluator; any exception from the ends or from the type checks
				// becomes a ParsingError at this element's position.
				_range	= (Range)eval(null);
			}
			catch (Exception e)
			{
				throw new ParsingError(e.getMessage(), line, col);
			}
		}
		else
		{
			_range	= null;
		}
	}

	//~ Methods --------------------------------------------------------------------------------------------------------


	/**
	 * {@inheritDoc}
	 */
	public int getChildCount()
	{
		return 2;
	}


	/**
	 * {@inheritDoc}
	 */
	public TemplateElement getChildAt(int index)
	{
		switch (index)
		{
			case 0:
				return _first;
			case 1:
				return _last;
		}
		throw new IndexOutOfBoundsException(Integer.toString(index));
	}

	/**
	 * {@inheritDoc}
	 */
	public final Object eval(Evaluator eval) throws Exception
	{
		// Returns the precomputed range for constant ends, so the same Range object is shared by
		// every evaluation.
		if(_range != null)
		{
			return _range;
		}
		Object first	= _first.eval(eval);

		if (first == null)
		{
			throw new IllegalStateException("range start expression evaluates to 'null'");
		}

		Object last     = _last.eval(eval);
		if (last == null)
		{
			throw new IllegalStateException("range end expression evaluates to 'null'");
		}

		// Numbers of different classes are accepted here, for example an Integer start with a Long
		// end.
		if (first instanceof Number && last instanceof Number)
		{
			return new Range(first, last);
		}
		else if(first.getClass() != last.getClass())
		{
			throw new IllegalStateException("range start and range end not compatible: "+first.getClass().getName() + " / "+ last.getClass().getName());
		}


		// Reached only when both ends have the same non-numeric class, so every non-numeric range
		// fails.
		throw new IllegalStateException("unsupported range type: " + first.getClass().getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public void printSource(PrintWriter out)
	{
		// Prints the range in brackets, for example "[1 .. 10]".
		out.print('[');
		_first.printSource(out);
		out.print(" .. ");
		_last.printSource(out);
		out.print(']');
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkSyntax() throws ParsingError {
		// A range needs its end; only the start may be a non-constant without any check here.
		if (_last == null)
		{
			throw new ParsingError("Missing range end expression", getSourceLine(), getSourceColumn());
		}
		else if (_first instanceof ConstantImpl) {
			final Object firstValue = ((ConstantImpl) _first).getValue();

			if (firstValue == null)
			{
				throw new ParsingError("Unsupported constant in range expression", _first.getSourceLine(), _first.getSourceColumn());
			}

			if (_last instanceof ConstantImpl)
			{
				final Object lastValue = ((ConstantImpl) _last).getValue();

				if (lastValue == null)
				{
					throw new ParsingError("Unsupported constant in range expression", _last.getSourceLine(), _last.getSourceColumn());
				}

				// The exact runtime class must match, so 1 and 10L are rejected here even though
				// eval would accept two numbers.
				if (firstValue.getClass() != lastValue.getClass())
				{
					throw new ParsingError("Incompatible range start and end expression", getSourceLine(), getSourceColumn());
				}
			}
		}
	}

	@Override
	public boolean mayReturnBoolean() {
		return false;
	}

	@Override
	public boolean mayReturnString() {
		return false;
	}
}
