/*
 * Implements "isSet(x)", which accepts exactly one bare identifier and reports whether it
 * evaluates to anything other than Undefined.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.Identifier;
import de.galbevo.firstspirit.parser.impl.MethodImpl;

public class IsSetFunction extends MethodImpl {

  public static final String NAME = "isSet";

  public IsSetFunction() {
    super(NAME, -1, -1);
  }

  @Override
  public void addParameter(final Expression param) throws ParsingError {
    // Only the first parameter may be added, and only if it is an Identifier; a second parameter
    // or any other expression type fails parsing.
    final boolean empty = getParameters().isEmpty();
    if (empty && param instanceof Identifier) {
      super.addParameter(param);
    } else {
      throw new ParsingError("invalid param '" + param + "'", param.getSourceLine(), param.getSourceColumn());
    }
  }

  @Override
  public void checkSyntax() throws ParsingError {
    // isSet() with no argument fails at the syntax check.
    if (getParameters().isEmpty()) {
      throw new ParsingError("missing target for 'isSet(..)'", getSourceLine(), getSourceColumn());
    }
  }

  @Override
  public Object eval(final Evaluator evaluator) throws Exception {
    final Identifier ident = (Identifier) getParameters().get(0);
    final Object object = ident.eval(evaluator);
    // A variable holding null counts as set, because null is not an Undefined instance; only
    // Undefined yields false.
    return !(object instanceof Undefined);
  }
}
