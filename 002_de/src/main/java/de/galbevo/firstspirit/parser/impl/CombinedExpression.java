/*
 * Represents a binary operator node of the template expression tree, or, when built with only a
 * left operand, a wrapper whose operator and right side stay null. checkSyntax rejects IMPLIES,
 * AND and OR when an operand cannot yield a boolean. eval always evaluates the left side first. It
 * handles EQUAL and NEQUAL before undefined values are rejected and short-circuits the three
 * logical operators. Arithmetic and ordering are passed to the evaluator's invokeMethod under
 * method names such as plus or compareTo. printSource and toStringWithParenthesis turn the tree
 * back into text.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.eval.Undefined;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

public class CombinedExpression extends AbstractExpression
{
	Expression _left;
	Expression _right;
	Token _operation;
	/**
	 * Number of bracket pairs printSource writes around this node; each addBrackets call adds one,
	 * so a count of 2 prints ((a + b)).
	 */
	private int _bracketCount;

	/**
	 * Leaves _operation and _right null, so eval returns the left value after its undefined check
	 * and getChildCount reports 1.
	 */
	CombinedExpression(int line, int col, Expression left)
	{
		super(line, col);
		_left = left;
		_right = null;
	}

	public CombinedExpression(Token operation, Expression left, Expression right)
	{
		// The node's source position is taken from its left operand.
		super(left.getSourceLine(), left.getSourceColumn());

		assert operation != null;

		_left = left;
		_right = right;
		_operation = operation;
	}

	@Override
	public void checkSyntax() throws ParsingError
	{
		if (_operation == null)
			return;

		switch (_operation.getType())
		{
			case Token.IMPLIES:
			case Token.OR:
			case Token.AND:
				// Operands that are not AbstractExpression instances are not checked here.
				if (_left instanceof AbstractExpression)
				{
					final AbstractExpression left = (AbstractExpression) _left;
					if (!left.mayReturnBoolean())
						throw new ParsingError("left expression '" + left + "' not valid for operator " + _operation,
							       getSourceLine(), getSourceColumn());
				}

				if (_right instanceof AbstractExpression)
				{
					final AbstractExpression right = (AbstractExpression) _right;
					if (!right.mayReturnBoolean())
						throw new ParsingError("right expression '" + right + "' not valid for operator " + _operation,
							       getSourceLine(), getSourceColumn());
				}


				break;
		}
	}

	public boolean returnsBoolean()
	{
		if (_right == null)
		{
			// A wrapper counts as boolean only when it wraps a constant holding a Boolean.
			return _left instanceof ConstantImpl && ((ConstantImpl) _left).getValue() instanceof Boolean;
		}

		switch (_operation.getType())
		{
			case Token.IMPLIES:
			case Token.OR:
			case Token.AND:
			case Token.EQUAL:
			case Token.NEQUAL:
			case Token.LTEQUAL:
			case Token.GTEQUAL:
			case Token.LESS:
			case Token.GREATER:
				// Logical and comparison operators always yield a Boolean; arithmetic such as a +
				// b falls to the default and gives false.
				return true;

			default:
				return false;
		}
	}

	@Override
	public boolean mayReturnBoolean()
	{
		if (_right == null)
		{
			// Left operands of an unknown Expression type are assumed to possibly yield a boolean.
			return !(_left instanceof AbstractExpression) || ((AbstractExpression) _left).mayReturnBoolean();
		}

		return returnsBoolean();
	}

	@Override
	public boolean mayReturnString()
	{
		// The complement of returnsBoolean, so a wrapper around a non-constant left operand is
		// treated as possibly returning a string.
		return !returnsBoolean();
	}

	public void addBrackets()
	{
		_bracketCount++;
	}

	public boolean hasBrackets()
	{
		return _bracketCount > 0;
	}

	@Override
	public int getChildCount()
	{
		if (_right == null)
			return 1;
		return 2;
	}

	@Override
	public TemplateElement getChildAt(int index)
	{
		switch (index)
		{
			case 0:
				return _left;
			case 1:
				if (_right != null)
					return _right;
				// Index 1 is valid only when a right operand exists; otherwise control falls
				// through to the exception.
				break;
		}

		throw new IndexOutOfBoundsException(Integer.toString(index));
	}

	@Override
	public Object eval(Evaluator evaluator) throws Exception
	{
		Object left = _left.eval(evaluator);

		// equality checks run before undefined values are rejected, so null and undefined can be compared
		if (_operation != null)
		{
			switch (_operation.getType())
			{
				case Token.EQUAL:
				{
					Object right = _right.eval(evaluator);
					// Undefined values are rejected only when neither side is null or Undefined,
					// so null == undefined reaches equals.
					checkUndefinedForCompare(evaluator, left, right);
					// Any result other than Boolean.FALSE counts as equal; a non-Boolean result
					// from equals therefore gives TRUE here.
					if (Boolean.FALSE.equals(eval(evaluator, left, "equals", right)))
					{
						return Boolean.FALSE;
					}
					return Boolean.TRUE;
				}

				case Token.NEQUAL:
				{
					Object right = _right.eval(evaluator);
					checkUndefinedForCompare(evaluator, left, right);
					if (Boolean.FALSE.equals(eval(evaluator, left, "equals", right)))
					{
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				}
			}
		}

		// Every path below needs a usable left value, including the plain wrapper case.
		checkUndefined(evaluator, left);

		if (_operation == null)
			return left;

		switch (_operation.getType())
		{
			case Token.IMPLIES:
				// The right operand is evaluated only when it decides the result: a false left
				// side gives TRUE for IMPLIES and FALSE for AND, and a true left side gives TRUE
				// for OR.
				if (toBoolean(left, _left))
					return evalBoolean(_right, evaluator);
				else
					return Boolean.TRUE;
			case Token.AND:
				if (toBoolean(left, _left))
					return evalBoolean(_right, evaluator);
				else
					return Boolean.FALSE;
			case Token.OR:
				if (toBoolean(left, _left))
					return Boolean.TRUE;
				else
					return evalBoolean(_right, evaluator);
		}

		// Only arithmetic and ordering operators reach this point, so the right side is evaluated
		// and checked here.
		Object right = _right.eval(evaluator);
		checkUndefined(evaluator, right);

		switch (_operation.getType())
		{
			case Token.ADD:
				return eval(evaluator, left, "plus", right);
			case Token.MINUS:
				return eval(evaluator, left, "minus", right);
			case Token.MULT:
				return eval(evaluator, left, "mult", right);
			case Token.DIV:
				return eval(evaluator, left, "div", right);
			case Token.MOD:
				return eval(evaluator, left, "modulo", right);
			case Token.LESS:
			case Token.LTEQUAL:
			case Token.GREATER:
			case Token.GTEQUAL:
				// Only the sign of compareTo matters; for example, -3 makes LESS and LTEQUAL true
				// and GREATER false.
				final int i = ((Number) eval(evaluator, left, "compareTo", right)).intValue();
				switch (_operation.getType())
				{
					case Token.LESS:
						return i < 0 ? Boolean.TRUE : Boolean.FALSE;
					case Token.LTEQUAL:
						return i <= 0 ? Boolean.TRUE : Boolean.FALSE;
					case Token.GREATER:
						return i > 0 ? Boolean.TRUE : Boolean.FALSE;
					case Token.GTEQUAL:
						return i >= 0 ? Boolean.TRUE : Boolean.FALSE;
					default:
						throw new IllegalStateException("unexpected token " + _operation.getText());
				}
		}
		// Reached for any operator type not handled by the switches above.
		throw new IllegalArgumentException("Unknown operation: '" + _operation + "'");
	}

	private void checkUndefinedForCompare(Evaluator evaluator, Object left, Object right) throws IOException
	{
		if (isNotNullOrUndefined(left) && isNotNullOrUndefined(right))
		{
			checkUndefined(evaluator, left);
			checkUndefined(evaluator, right);
		}
	}

	private boolean isNotNullOrUndefined(Object o)
	{
		return o != null && !(o instanceof Undefined);
	}

	/**
	 * Accepts only a value whose class is exactly Boolean. Null, Undefined and every other type
	 * throw an EvalException that names the expression; for Undefined, its own error message is
	 * used.
	 */
	private boolean toBoolean(Object result, Expression expression) throws EvalException
	{
		if (result == null)
		{
			throw new EvalException("'" + expression + "' does not evaluate to a boolean [null]",
				expression, null);
		}

		if (result instanceof Undefined)
		{
			throw new EvalException(((Undefined) result).getErrorMessage(), expression, null);
		}

		if (result.getClass() != Boolean.class)
		{
			throw new EvalException("'" + expression + "' does not evaluate to a boolean ["
				+ result.getClass() + "]", expression, null);
		}

		return (Boolean) result;
	}

	private Boolean evalBoolean(Expression expression, Evaluator evaluator) throws Exception
	{
		Object result = expression.eval(evaluator);
		return toBoolean(result, expression);
	}

	static Object eval(Evaluator evaluator, Object left, String operation, Object right) throws Exception
	{
		// The right operand is passed as the single element of the argument list; the method name
		// is looked up on the left value.
		return evaluator.invokeMethod(left, operation, Collections.singletonList(right));
	}

	@Override
	public void printSource(PrintWriter out)
	{
		for (int i = 0; i < _bracketCount; i++)
			out.print('(');

		_left.printSource(out);
		if (_right != null)
		{
			out.print(' ');
			out.print(_operation.getText());
			out.print(' ');
			_right.printSource(out);
		}

		for (int i = 0; i < _bracketCount; i++)
			out.print(')');
	}

	/**
	 * Every CombinedExpression gets exactly one pair of parentheses, whatever its _bracketCount.
	 * For a + b * c built as a nested node, this gives (a + (b * c)).
	 */
	static String toStringWithParenthesis(Expression expression)
	{
		if (expression instanceof CombinedExpression)
		{
			CombinedExpression combinedExpression = (CombinedExpression)expression;
			if (combinedExpression._right == null || combinedExpression._operation == null)
				return '(' + toStringWithParenthesis(combinedExpression._left) + ')';
			return '(' + toStringWithParenthesis(combinedExpression._left) + ' ' +
					combinedExpression._operation.getText() + ' ' +
							toStringWithParenthesis(combinedExpression._right) + ')';
		}
		return expression.toString();
	}

}
