package de.galbevo.common.function;

/**
 * Function of one argument.
 *
 * @param <R> result type
 * @param <A> argument type
 */
public interface UnaryFunction<R, A> {

  R invoke(A parameter);
}
