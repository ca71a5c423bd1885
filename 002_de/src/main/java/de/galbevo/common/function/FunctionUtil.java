package de.galbevo.common.function;

/**
 * Ready-made functions.
 */
public final class FunctionUtil {

  /**
   * The lambdas ignore their argument, so one shared instance serves every argument type.
   */
  private static final UnaryFunction<Boolean, Object> RETURN_TRUE = parameter -> Boolean.TRUE;
  private static final UnaryFunction<Boolean, Object> RETURN_FALSE = parameter -> Boolean.FALSE;

  private FunctionUtil() {
  }

  /** Function answering true for every argument. */
  @SuppressWarnings("unchecked")
  public static <A> UnaryFunction<Boolean, A> getReturnTrue() {
    // Unchecked but harmless: the argument is never used.
    return (UnaryFunction<Boolean, A>) (UnaryFunction<Boolean, ?>) RETURN_TRUE;
  }

  /** Function answering false for every argument. */
  @SuppressWarnings("unchecked")
  public static <A> UnaryFunction<Boolean, A> getReturnFalse() {
    return (UnaryFunction<Boolean, A>) (UnaryFunction<Boolean, ?>) RETURN_FALSE;
  }
}
