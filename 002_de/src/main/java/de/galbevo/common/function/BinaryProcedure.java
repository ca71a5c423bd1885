package de.galbevo.common.function;

/**
 * Action on two arguments.
 *
 * @param <A> type of the first argument
 * @param <B> type of the second argument
 */
public interface BinaryProcedure<A, B> {

  void invoke(A first, B second);
}
