package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

public class UndefinedEnhancer {

  // No public constructor for this utility class.
  private UndefinedEnhancer() {
  }

  public static void print(final Evaluator factory, final Undefined instance) {
    instance.print(factory);
  }

  public static boolean isNull(final Evaluator factory, final Undefined instance) {
    return instance.isNull();
  }

  /**
   * Matches the type returned by Undefined.getType.
   */
  public static String getType(final Evaluator factory, final Undefined instance) {
    return "UNDEFINED";
  }

  /**
   * Plus is called when the evaluator tries to evaluate <UNDEFINED> + something, so <UNDEFINED> MUST fail!
   */
  public static Object plus(final Evaluator factory, final Undefined first, final Object second) {
    // throw an exception because we can't use <VAR> + 2 if <VAR> is undefined
    throw new RuntimeException(first.getErrorMessage());
  }

}
