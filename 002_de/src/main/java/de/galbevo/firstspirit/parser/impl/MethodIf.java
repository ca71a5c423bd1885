package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Evaluates the parameters as pairs of <i>condition</i> and <i>then</i> in order and returns the value of the
 * first <i>then</i> whose <i>condition</i> is true. A trailing single parameter is the <i>else</i> value;
 * without it the result is an empty string. <br><br>
 *
 *  <code>if( ( condition: bool, then: pred )+, else: pred ) : pred </code> <br>
 *
 * <br>
 *
 * <b>Beispiel</b>
 * <pre>
 *
 * 'body text' : {if(navi.buttonBar == 0, 'first', navi.buttonBar == length(navi.sitelist) , 'last', true ,  'middle')}
 * </pre>
 *
 */
public class MethodIf extends AbstractMethod {
  /**
   * name of this template method
   */
  public static final String NAME = "if";
  private final List<Expression> _params = new ArrayList<Expression>();
  
  public MethodIf(final int line, final int col) {
    super(line, col);
  }
  
  @Override
  public String getName() {
    return NAME;
  }
  
  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    // Parameters are consumed in pairs; an odd count leaves one final else value.
    final Iterator<Expression> it = _params.iterator();
    while (it.hasNext()) {
      final Expression expression = it.next();
      // With an even count there is no else, so falling out of the loop yields the empty string.
      if (!it.hasNext()) // last parameter without a condition is the else value
        return expression.eval(evaluator);
      final Object result = expression.eval(evaluator);
      final Expression thenExpression = it.next();
      // Conditions must be exactly Boolean; null or any other type is an error rather than false.
      if (result == null)
        throw new EvalException("'" + expression + "' does not evaluate to a boolean [null]", expression, null);
      if (Boolean.TRUE.equals(result))
        return thenExpression.eval(evaluator);
      // Only after a FALSE condition does the loop move on to the next pair.
      if (!Boolean.FALSE.equals(result))
        throw new EvalException("'" + expression + "' does not evaluate to a boolean [" + result.getClass() + "]", expression, null);
    }
    return "";
  }
  
  @Override
  public void addParameter(final Expression expression) {
    _params.add(expression);
  }
  
  @Override
  public void checkSyntax() throws ParsingError {
    // At least one condition and one then value are needed.
    if (_params.size() < 2)
      throw new ParsingError("too few arguments for 'if( [CONDITION, THEN]+ [,ELSE])'", _line, _col);
  }
  
  @Override
  public int getChildCount() {
    return _params.size();
  }
  
  @Override
  public TemplateElement getChildAt(final int index) {
    return _params.get(index);
  }
}
