/*
 * Holds one name: expression pair as used in method calls. Evaluating it yields only the
 * expression's value, and the enclosing call reads the name through getName. equals and hashCode
 * combine the name and the expression, and equals also requires the same source line and column.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Inner representation of a named parameter ({@code name: expression}).
 */
public class NamedParameter extends AbstractExpression {
  private final String _name;
  private final Expression _expression;
  
  public NamedParameter(final int line, final int col, final String name, final Expression expression) {
    super(line, col);
    _name = name;
    _expression = expression;
  }
  
  public String getName() {
    return _name;
  }
  
  @Override
  public void printSource(final PrintWriter out) {
    out.print(_name);
    out.print(':');
    _expression.printSource(out);
  }
  
  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    return _expression.eval(evaluator);
  }
  
  public Expression getExpression() {
    return _expression;
  }
  
  @Override
  public int getChildCount() {
    return 2;
  }
  
  @Override
  public TemplateElement getChildAt(final int index) {
    switch (index) {
      // The name is exposed as a new Identifier built on every call, at the parameter's own
      // position, so two calls return distinct objects.
      case 0: return new Identifier(_name, _line, _col);
      case 1: return _expression;
      default: throw new IndexOutOfBoundsException(Integer.toString(index));
    }
  }
  
  @Override
  public int hashCode() {
    // The hash covers only the name and the expression, leaving out the position; this stays
    // consistent with equals, because equal objects share both.
    return HashCodeBuilder.hash(HashCodeBuilder.hash(-81310971, _name), _expression);
  }
  
  @Override
  public boolean equals(final Object o) {
    return o == this || o instanceof NamedParameter && _equals((NamedParameter)o);
  }
  
  private boolean _equals(final NamedParameter o) {
    return getSourceLine() == o.getSourceLine() && getSourceColumn() == o.getSourceColumn() &&
        NullSafe.equal(_name, o._name) && NullSafe.equal(_expression, o._expression);
  }
}
