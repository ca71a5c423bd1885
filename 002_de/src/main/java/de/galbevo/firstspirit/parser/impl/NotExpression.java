/*
 * Represents logical negation: eval evaluates the operand and returns the opposite Boolean. Only
 * CombinedExpression operands that report they cannot return a boolean are rejected while parsing.
 * Every other operand is checked in eval, where a null or non-Boolean result raises an
 * EvalException.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Inner representation of a not expression (logical).
 */
public class NotExpression extends AbstractExpression {
  private Expression _expression;
  
  public NotExpression(final Expression expression, final int line, final int col) {
    super(line, col);
    if (expression instanceof CombinedExpression && !((CombinedExpression)expression).mayReturnBoolean())
      throw new ParsingError("operand for not must return boolean", line, col);
    _expression = expression;
  }
  
  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    final Object o = _expression.eval(evaluator);
    if (o == null)
      throw new EvalException("'" + _expression + "' does not evaluate to a boolean [null]", _expression, null);
    try {
      // A non-Boolean value makes this cast throw ClassCastException, which becomes an
      // EvalException naming the actual class; for example, TRUE yields FALSE and FALSE yields
      // TRUE.
      final boolean val = ((Boolean)o);
      return val == true ? Boolean.FALSE : Boolean.TRUE;
    }
    catch (ClassCastException e) {
      throw new EvalException("'" + _expression + "' does not evaluate to a boolean [" + o.getClass() + "]", _expression, null);
    }
  }
  
  @Override
  public void printSource(final PrintWriter out) {
    // The operator is printed with surrounding spaces, so the operand x prints as " ! x".
    out.print(" ! ");
    _expression.printSource(out);
  }
  
  @Override
  public boolean mayReturnBoolean() {
    return true;
  }

  @Override
  public boolean mayReturnString() {
    return false;
  }
  
  @Override
  public int getChildCount() {
    return 1;
  }
  
  @Override
  public TemplateElement getChildAt(final int index) {
    if (index != 0) throw new IndexOutOfBoundsException(Integer.toString(index));
    return _expression;
  }
}
