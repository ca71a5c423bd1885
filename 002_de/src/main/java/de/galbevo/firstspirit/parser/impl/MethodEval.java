/*
 * Implements eval(...): its single positional parameter is evaluated, turned into text through the
 * evaluator's invokeMethod with "toString", and that text is parsed as a new template, which
 * becomes the result. A ParsingError or a StackOverflowError raised during that parse is turned
 * into an EvalException; for a parsing error the message includes the source text.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

/**
 * Evaluates to the template parsed from the string value of its single parameter.
 */
public class MethodEval extends AbstractMethod {
  /**
   * name of this template method
   */
  public static final String NAME = "eval";
  private Expression _expression;
  
  public MethodEval(final int line, final int col) {
    super(line, col);
  }
  
  @Override
  public String getName() {
    return NAME;
  }
  
  @Override
  public final int getChildCount() {
    return _expression != null ? 1 : 0;
  }
  
  @Override
  public final TemplateElement getChildAt(final int index) {
    if (index != 0 || _expression == null) throw new IndexOutOfBoundsException(Integer.toString(index));
    return _expression;
  }
  
  @Override
  public final void addParameter(final Expression value) {
    if (_expression != null) throw new ParsingError("only one paramter for 'eval' allowed", value.getSourceLine(), value.getSourceColumn());
    // Named parameters (name: expr) are refused. A second parameter is refused above, and a
    // missing one is reported by checkSyntax.
    if (value instanceof NamedParameter) throw new ParsingError("wrong paramter type for 'eval'", value.getSourceLine(), value.getSourceColumn());
    _expression = value;
  }
  
  @Override
  public final void checkSyntax() throws ParsingError {
    if (_expression == null)
      throw new ParsingError("paramter for 'eval' missing", getSourceLine(), getSourceColumn());
  }
  
  @Override
  public final Object eval(final Evaluator evaluator) throws Exception {
    final Object value = _expression.eval(evaluator);
    // toString goes through the evaluator's method dispatch rather than a direct Object.toString
    // call, and the cast assumes that invocation returns a String.
    final String source = (String)evaluator.invokeMethod(value, "toString", Collections.emptyList());
    
    return eval(source);
  }
  
  protected Object eval(final String source) throws IOException, EvalException {
    try {
      // The result is the parsed template object, not its evaluated output. A StackOverflowError
      // during parsing surfaces as an EvalException rather than as an Error.
      return Parser.parseTemplate(new StringReader(source));
    } catch (final ParsingError e) {
      throw new EvalException("parsing error in 'eval': " + e.getMessage() + ", source -->" + source + "<--", this, null);
    } catch (final StackOverflowError e) {
      throw new EvalException("stack overflow in 'eval'", this, null);
    }
  }
}
