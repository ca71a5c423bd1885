package de.galbevo.common.function;

/**
 * Function of two arguments.
 *
 * @param <R> result type
 * @param <A> type of the first argument
 * @param <B> type of the second argument
 */
public interface BinaryFunction<R, A, B> {

  R invoke(A first, B second);
}
