package de.galbevo.common.util;

/**
 * A factory interface.
 * @param <T> the type that will be created
 * @param <C> the context or parameter type of the factory
 */
public interface Factory<T, C> {
    /**
     * Failures are reported as FactoryException, not as a null result.
     */
    T create(C context) throws FactoryException;
}
