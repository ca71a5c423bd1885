/*
 * Represents unary minus by invoking the "mult" operation with the integer -1 as its only
 * argument, so it covers whatever number types "mult" supports. When the operand is a Constant,
 * the product is computed once in the constructor, and eval and getConstantValue return that
 * stored result; otherwise eval multiplies through the evaluator on every call.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.eval.Invoker;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

/**
 * Inner representation of a minus expression (unary).
 */
public class MinusExpression extends AbstractExpression implements Expression, TemplateElement {
  /**
   * A one-element argument list holding BigInteger -1, computed as 0 - 1 and shared by every
   * instance.
   */
  private static final List<Object> MULTIPLICATOR = Collections.singletonList(BigInteger.ZERO.subtract(BigInteger.ONE));
  private Expression _expression;
  private Object _result;
  
  public MinusExpression(final int line,
                         final int col,
                         final Expression expression) {
    super(line, col);
    
    _expression = expression;
    // Only AbstractExpression operands that report they can never return a number are rejected
    // while parsing; other operands are checked when the multiplication runs.
    if (_expression instanceof AbstractExpression && !((AbstractExpression)_expression).mayReturnNumber())
      throw new ParsingError("", line, col);
    
    // constant operands are negated once at parse time
    if (_expression instanceof Constant) {
      try {
        // Any error from the parse-time multiplication is rethrown as a ParsingError at the minus
        // sign's position.
        _result = Invoker.evalMethod("mult", ((Constant)_expression).getValue(), MULTIPLICATOR, null);
      }
      catch (final Exception e) {
        throw new ParsingError(e.getMessage(), line, col, e);
      }
    }
  }
  
  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    if (isConstant()) {
      return _result;
    }
    
    return evaluator.invokeMethod(_expression.eval(evaluator), "mult", MULTIPLICATOR);
  }
  
  @Override
  public final boolean isConstant() {
    // Whether the expression counts as constant is derived from _result being non-null, so a
    // constant product that came out null is treated as non-constant and recomputed in eval.
    return _result != null;
  }
  
  @Override
  public Object getConstantValue() {
    if (isConstant())
      return _result;
    return super.getConstantValue();
  }
  
  @Override
  public void printSource(final PrintWriter out) {
    out.print('-');
    // The operand is written through its toString, not printSource.
    out.print(_expression);
  }
  
  @Override
  public boolean mayReturnBoolean() {
    return false;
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
    if (index == 0) {
      return _expression;
    }
    return super.getChildAt(index);
  }
}
