package de.galbevo.common.function;

/**
 * Action on one argument.
 *
 * @param <A> argument type
 */
public interface UnaryProcedure<A> {

  void invoke(A parameter);
}
