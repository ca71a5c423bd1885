package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

/**
 * Creates {@link ValueEngineer} instances.
 *
 * @param <T> specifying the type of values the {@link ValueEngineer}s initialized by this factory are capable of
 * processing.
 * @param <F> specifying the class of GOM form element the {@link ValueEngineer} relies on.
 *
 * @see ValueEngineer
 * @see ValueEngineerContext
 */
public interface ValueEngineerFactory<T, F extends GomFormElement> {

    /**
     * Specifies the type of values this factory is capable of processing.
     *
     * @return class of those values supported by this factory.
     */
    Class<T> getType();

    /**
     * Factory method creating an instance of {@link ValueEngineer} based on the information specified through the
     * properties of the given {@code context}.
     *
     * @param context to be used for instantiating the corresponding instance of {@link ValueEngineer}.
     * @return instance of {@link ValueEngineer}.
     */
    ValueEngineer<T> create(ValueEngineerContext<F> context);
}
