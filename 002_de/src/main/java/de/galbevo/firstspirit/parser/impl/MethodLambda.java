/*
 * Implements lambda(name: expr) and, when built with newSyntax, the arrow form name -> expr. Both
 * hold the same single named parameter and differ only in how printSource writes them back.
 * Evaluating the method does not evaluate the body: it returns a LambdaImpl that captures the
 * evaluator, the body and the parameter name. Each call of that LambdaImpl pushes the LambdaImpl
 * itself, a single-variable context holding the passed value, onto the evaluator, evaluates the
 * body, and pops the context again.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Lambda;
import de.galbevo.firstspirit.parser.SingleContext;

import java.io.PrintWriter;

/**
 * Defines a single value that is replaced with the value passed later in call of lambda method
 * <b>Beispiel</b>
 * <pre>
 * {lambda( a: a + 4.0 )}
 * </pre>
 */
public class MethodLambda extends AbstractMethod {
  /**
   * name of this template method
   */
  public static final String NAME = "lambda";
  private String _paramName;
  private Expression _expression;
  private NamedParameter _parameter;
  /**
   * Affects only printSource: true prints "a -> body" and false prints "lambda(a : body)".
   */
  private final boolean _newSyntax;

  public MethodLambda(final int line, final int col) {
    this(false, line, col);
  }
  
  public MethodLambda(final boolean newSyntax,
                      final int line,
                      final int col) {
    super(line, col);
    _newSyntax = newSyntax;
  }
  
  @Override
  public String getName() {
    return NAME;
  }
  
  @Override
  public void addParameter(final Expression value) {
    // Only one parameter is accepted, and it must be named; its name becomes the lambda's variable
    // and its expression the body.
    if (_expression != null)
      throw new ParsingError("only one parameter for 'lambda' allowed", value.getSourceLine(), value.getSourceColumn());
    if (!(value instanceof NamedParameter))
      throw new ParsingError("wrong parameter type for 'lambda'", value.getSourceLine(), value.getSourceColumn());
    
    setParameter((NamedParameter)value);
  }

  private void setParameter(NamedParameter namedParameter) {
    _expression = namedParameter.getExpression();
    _paramName = namedParameter.getName();
    _parameter = namedParameter;
  }

  @Override
  public void checkSyntax() throws ParsingError {
    if (_expression == null)
      throw new ParsingError("paramter for 'lambda' missing", getSourceLine(), getSourceColumn());
  }
  
  @Override
  public void printSource(PrintWriter out) {
    if(_newSyntax) {
      out.print(_paramName);
      out.print(" -> ");
      _expression.printSource(out);
    } else {
      out.print("lambda");
      out.print("(");
      out.print(_paramName);
      out.print(" : ");
      _expression.printSource(out);
      out.print(")");
    }
  }
  
  @Override
  public LambdaImpl eval(final Evaluator evaluator) throws Exception {
    // Each evaluation returns a new LambdaImpl bound to the evaluator passed here, so later calls
    // of the lambda use that evaluator's context stack.
    return new LambdaImpl(evaluator, _expression, _paramName);
  }

  @Override
  public int getChildCount() {
    // The tree exposes the whole NamedParameter as the single child, not the body alone.
    return _parameter != null ? 1 : 0;
  }

  @Override
  public TemplateElement getChildAt(final int index) {
    if (index != 0 || _parameter == null) throw new IndexOutOfBoundsException(Integer.toString(index));
    return _parameter;
  }

  public static class LambdaImpl extends SingleContext implements Lambda {
    private final Evaluator _evaluator;
    private final Expression _expression;
    
    private LambdaImpl(final Evaluator evaluator,
                       final Expression expression,
                       final String varName) {
      super(varName);
      _expression = expression;
      _evaluator = evaluator;
    }

    @Override
    public Object eval(final Object o) {
      // The push happens before the try, and finally pops the context even when the body throws,
      // keeping the evaluator's context stack balanced. This override declares no checked
      // exceptions, so any checked one from the body is wrapped in a RuntimeException, while
      // runtime exceptions pass through unchanged.
      _evaluator.pushContext(this);
      try {
        setSingleValue(o);
        return _expression.eval(_evaluator);
      } catch (final RuntimeException e) {
        throw e;
      } catch (final Exception e) {
        throw new RuntimeException(e.toString(), e);
      } finally {
        _evaluator.popContext();
      }
    }
  }
}
