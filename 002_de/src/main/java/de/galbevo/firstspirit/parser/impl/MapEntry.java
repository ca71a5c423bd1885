/*
 * Models one key:value pair of a map literal, with the key and value as its two children.
 * Evaluating the entry yields only the value, and evalKey evaluates the key separately, so whoever
 * builds the map must call both; printSource writes the pair back as key:value.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Inner representation of a map entry.
 */
public class MapEntry extends AbstractExpression {
  private final Expression _key;
  private final Expression _value;

  public MapEntry(final Expression key, final Expression value) {
    // The entry takes its source position from the key expression, so the key must not be null.
    super(key.getSourceLine(), key.getSourceColumn());
    _key = key;
    _value = value;
  }

  @Override
  public int getChildCount() {
    return 2;
  }

  @Override
  public TemplateElement getChildAt(final int index) {
    switch (index) {
      case 0: return _key;
      case 1: return _value;
      default: throw new IndexOutOfBoundsException(Integer.toString(index));
    }
  }

  public Object evalKey(final Evaluator evaluator) throws Exception {
    return _key.eval(evaluator);
  }

  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    return _value.eval(evaluator);
  }

  @Override
  public void printSource(final PrintWriter out) {
    _key.printSource(out);
    out.print(':');
    _value.printSource(out);
  }
}
