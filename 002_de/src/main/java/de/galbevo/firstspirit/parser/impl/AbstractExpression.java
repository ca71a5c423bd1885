package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.parser.eval.Undefined;

import java.io.IOException;

/**
 * Represents an non-printable statement in a template.
 *
 *
 * @see If
 * @see Set
 */
public abstract class AbstractExpression extends Statement implements Expression
{

	/**
	 * Package-private constructor, so only this package defines expression types.
	 */
	AbstractExpression( int line, int col )
	{
		super( line, col );
	}

	/**
	 * Checks whether this element may, when evaluated, return
	 * a Boolean value.
	 *
	 * @return <code>true</code>
	 */
	public boolean mayReturnBoolean()
	{
		// All three mayReturn checks answer true by default, so parameter checks such as the
		// boolean check in apiDoc accept any expression unless a subclass narrows this.
		return true;
	}

	/**
	 * Checks whether this element may, when evaluated, return
	 * a String value.
	 *
	 * @return <code>true</code>
	 */
	public boolean mayReturnString()
	{
		return true;
	}

	/**
	 * Checks whether this element may, when evaluated, return
	 * a Number value.
	 *
	 * @return <code>true</code>
	 */
	public boolean mayReturnNumber()
	{
		return true;
	}


	/**
	 * Checks whether the value of this expression is constant.
	 *
	 * @return <code>false</code>
	 */
	public boolean isConstant()
	{
		return false;
	}


	/**
	 * Get the constant value of this Expression.
	 * <p>
	 * The default implementation throws an UnsupportedOperationException.
	 *
	 * @return the constant value of this Expression.
	 *
	 * @throws UnsupportedOperationException if this expression is not contant
	 */
	public Object getConstantValue()
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * Only an Undefined value triggers a warning through the evaluator; null and every other value
	 * pass silently.
	 */
	protected void checkUndefined( Evaluator evaluator, Object variable ) throws IOException
	{
		if( variable instanceof Undefined )
		{
			( ( Undefined ) variable ).warn( evaluator );
		}
	}


}
