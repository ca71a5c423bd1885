package de.galbevo.common.function;

/**
 * Produces a value without argument.
 *
 * @param <R> result type
 */
public interface Generator<R> {

  R invoke();
}
