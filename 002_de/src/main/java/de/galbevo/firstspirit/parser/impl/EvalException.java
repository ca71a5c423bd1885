/*
 * Checked exception for evaluation failures that appends the expression's source line and column
 * to the message and keeps the failing expression; a root expression can be attached later.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Expression;

public class EvalException extends Exception
{
	private final Expression _expression;
	private Expression _rootExpression;

	public EvalException(String message, Expression expression, Throwable cause)
	{
		// The expression must be non-null because its position is read while the message is built.
		super(message + " (at line " + expression.getSourceLine() + ", column " + expression.getSourceColumn() + ") ", cause);
		_expression = expression;
	}

	public void setRootExpression(Expression value)
	{
		_rootExpression = value;
	}

	public Expression getExpression()
	{
		return _expression;
	}

	public Expression getRootExpression()
	{
		return _rootExpression;
	}
}
