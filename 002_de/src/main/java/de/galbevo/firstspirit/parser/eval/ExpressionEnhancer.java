package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Static print and toString helpers for expressions.
 */
public final class ExpressionEnhancer {
  private ExpressionEnhancer() {}

  /**
   * Prints the value of this expression to the specified evaluator.
   *
   * @param evaluator the destination of the print command
   * @param instance the enhanced object
   * @throws Exception in case of any errors during evaluation or printing
   */
  public static void print(final Evaluator evaluator, final Expression instance) throws Exception {
    evaluator.print(instance.eval(evaluator));
  }

  public static String toString(final Evaluator evaluator, final Expression instance) throws Exception {
    // Output is redirected into a buffer to capture the printed text; the finally block always
    // restores the previous writer, even when printing throws.
    final Writer oldOut = evaluator.getOut();
    try {
      final StringWriter stringWriter = new StringWriter();
      evaluator.setOut(stringWriter);
      evaluator.print(instance);
      return stringWriter.toString();
    } finally {
      evaluator.setOut(oldOut);
    }
  }

  public static String toString(final Evaluator evaluator, final Constant instance) throws Exception {
    return instance.toString();
  }

}
