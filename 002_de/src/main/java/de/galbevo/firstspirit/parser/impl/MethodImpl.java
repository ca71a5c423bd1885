/*
 * Represents a call of a named method on a value, with positional and named parameters kept
 * together in one ordered list. Named parameters are checked for duplicate names whenever they are
 * added or inserted. eval(value, evaluator) evaluates every parameter and asks the evaluator to
 * invoke the method by name on the given value. The one-argument eval throws
 * UnsupportedOperationException, so callers must supply the target value. printSource writes the
 * call back as name(p1, p2, ...).
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MethodImpl extends AbstractAccessible implements Method {
  
  private final ArrayList<Expression> _params = new ArrayList<Expression>();
  /**
   * Names are only ever added to this set, and removeChild leaves them in place.
   */
  private final Set<String> _paramNames = new HashSet<String>();
  
  public MethodImpl(final String name, final int line, final int col) {
    super(name, line, col);
  }
  
  @Override
  public int getChildCount() {
    return _params.size();
  }
  
  @Override
  public TemplateElement getChildAt(final int index) {
    return _params.get(index);
  }
  
  @Override
  public void addParameter(final Expression param) throws ParsingError {
    if (param instanceof NamedParameter) {
      checkParameter((NamedParameter)param);
    }
    _params.add(param);
  }
  
  @Override
  public void insertChild(final int index, final Printable newChild) {
    // Only Expressions can be inserted; anything else raises IllegalArgumentException. Named ones
    // pass the same duplicate check as in addParameter, and index follows List.add, so it must lie
    // between 0 and the current size.
    if (newChild instanceof Expression) {
      if (newChild instanceof NamedParameter) {
        checkParameter((NamedParameter)newChild);
      }
      _params.add(index, (Expression)newChild);
    }
    else {
      throw new IllegalArgumentException();
    }
  }
  
  @Override
  public void removeChild(final int index) {
    _params.remove(index);
  }
  
  @Override
  public void checkSyntax() throws ParsingError {
  }
  
  protected List<Expression> getParameters() {
    return Collections.unmodifiableList(_params);
  }
  
  /**
   * Returns the expression inside the first named parameter with this name, not the NamedParameter
   * itself, or null when nothing matches; positional parameters are never matched.
   */
  @Override
  public Expression getParameter(final String name) {
    for (final Expression param : _params) {
      if (param instanceof NamedParameter && name.equals(((NamedParameter)param).getName()))
        return ((NamedParameter)param).getExpression();
    }
    return null;
  }
  
  protected void checkParameter(final NamedParameter param) throws ParsingError {
    if (_paramNames.contains(param.getName()))
      throw new ParsingError("duplicate named param '" + param.getName() + '\'', param.getSourceLine(), param.getSourceColumn());
    _paramNames.add(param.getName());
  }

  @Override
  public Object eval(final Object value, final Evaluator evaluator) throws Exception {
    return evaluator.invokeMethod(value, getName(), getArguments(evaluator));
  }
  
  /**
   * Positional parameters become arguments in their order, and every named parameter is gathered
   * into one HashMap appended as the final argument. For example, f(1, x: 2, 3) yields [1, 3,
   * {x=2}]. The map is added only when at least one named parameter exists, and a call without
   * parameters gets an immutable empty list.
   */
  protected List<Object> getArguments(final Evaluator evaluator) throws Exception {
    final int paramSize = _params.size();
    List<Object> pp = null;
    if (paramSize == 0) {
      pp = Collections.emptyList();
    } else {
      pp = new ArrayList<Object>(paramSize);
      // named parameters are collected into one map passed as the last argument
      Map<String, Object> keyValueArguments = null;
      for (final Expression parameter : _params) {
        if (parameter instanceof NamedParameter) {
          if (keyValueArguments == null)
            keyValueArguments = new HashMap<String, Object>();
          final NamedParameter np = (NamedParameter)parameter;
          keyValueArguments.put(np.getName(), np.getExpression().eval(evaluator));
        }
        else {
          pp.add(parameter.eval(evaluator));
        }
      }
      if (keyValueArguments != null)
        pp.add(keyValueArguments);
    }
    
    return pp;
  }
  
  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void printSource(final PrintWriter out) {
    printSource(out, _params);
  }
  
  /**
   * With the name "f", an empty list prints f(), and the parameters a and b print f(a, b).
   */
  protected void printSource(final PrintWriter out, final List<Expression> params) {
    out.print(getName());
    final int len = params.size();
    if (len == 0) {
      out.print("()");
    }
    else {
      out.print('(');
      params.get(0).printSource(out);
      for (int i = 1; i < len; i++) {
        out.print(", ");
        params.get(i).printSource(out);
      }
      out.print(')');
    }
  }
}
