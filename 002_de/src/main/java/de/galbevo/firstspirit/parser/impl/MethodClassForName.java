/*
 * Implements the template method class(...), which takes exactly one parameter and resolves it to
 * a loaded Class. The parser feeds the parameter through addParameter, and checkSyntax rejects a
 * call without one. eval evaluates the parameter and loads the class by that name, using a
 * ClassLoader stored in the evaluation context under "#classloader" if there is one, otherwise the
 * loader of the evaluator's own class.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

/**
 * benoetigt den className der gesuchten Klasse als Parameter. <br>
 * Die Klasse wird <br>
 * 1- mit dem ClassLoader unter dem Schluessel {@code #classloader} im Kontext geladen, falls vorhanden, <br>
 * 2- ansonsten mit dem ClassLoader des Evaluators. <br><br>
 *
 *  <code>class( className: String ) : Class</code> <br>
 *
 * <br>
 *
 * <b>Beispiel</b>
 * <pre>
 *
 * = class('de.galbevo.firstspirit.access.Session')
 *
 * </pre>
 *
 */
public class MethodClassForName extends AbstractMethod {
  /**
   * name of this template method
   */
  public static final String NAME = "class";
  private Expression _classNameExpression;

  public MethodClassForName(final int line, final int col) {
    super(line, col);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    // A null result and any result that is not a CharSequence both end in an EvalException; a
    // CharSequence is turned into a String through toString before loading, so a StringBuilder
    // also works.
    Object o = _classNameExpression.eval(evaluator);
    if (o == null)
      throw new EvalException("parameter 'className' does not evaluates to a string [null]", _classNameExpression, null);
    if (o instanceof CharSequence) {
      // loadClass throws ClassNotFoundException for an unknown name, and it propagates out of eval
      // because eval declares throws Exception.
      return getClassLoader(evaluator).loadClass(o.toString());
    }
    throw new EvalException("parameter 'className' does not evaluates to a string type ["+o.getClass()+"]", _classNameExpression, null);
  }
  
  private ClassLoader getClassLoader(Evaluator evaluator) {
    Object o = evaluator.getContext().getVariableValue("#classloader");
    // Only a value that really is a ClassLoader counts; a missing variable or a value of any other
    // type falls back to the evaluator's own class loader.
    if (o instanceof ClassLoader)
      return (ClassLoader)o;
    return evaluator.getClass().getClassLoader();
  }

  @Override
  public void addParameter(final Expression value) {
    if (_classNameExpression != null) throw new ParsingError("too many parameters for 'class(String)'", value.getSourceLine(), value.getSourceColumn());
    _classNameExpression = value;
    // Only AbstractExpression parameters that report they can never return a string are rejected
    // while parsing; other Expression implementations are checked when eval runs.
    if (_classNameExpression instanceof AbstractExpression && !((AbstractExpression) _classNameExpression).mayReturnString())
      throw new ParsingError("parameters for 'class(..)' must evaluate to a string", value.getSourceLine(), value.getSourceColumn());
  }

  @Override
  public int getChildCount() {
    return _classNameExpression != null ? 1 : 0;
  }

  @Override
  public TemplateElement getChildAt(final int index) {
    if (index != 0 || _classNameExpression == null) throw new IndexOutOfBoundsException(Integer.toString(index));
    return _classNameExpression;
  }

  @Override
  public void checkSyntax() throws ParsingError {
    if (_classNameExpression == null) throw new ParsingError("Missing Parameter 'class(String)'", _line, _col);
  }
}
