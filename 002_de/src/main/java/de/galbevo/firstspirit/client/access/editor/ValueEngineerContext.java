package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Provides access to objects necessary for initializing a specific instance of {@link ValueEngineer}.
 *
 * @param <F> specifying the class of GOM form element the {@link ValueEngineer} relies on.
 *
 * @see ValueEngineerFactory#create(ValueEngineerContext)
 */
public interface ValueEngineerContext<F extends GomFormElement> {

    /**
     * Provides access to the GOM form element the {@link ValueEngineer} relies on.
     *
     * @return the GOM form element.
     */
    F getGom();

    /**
     * Provides access to the {@link SpecialistsBroker} to request specialists from.
     *
     * @return the broker.
     *
     * @see SpecialistsBroker
     */
    SpecialistsBroker getBroker();

    /**
     * Provides access to the language of this {@code ValueEngineerContext}.
     *
     * @return the {@link Language}.
     *
     * @see Language
     */
    Language getLanguage();

    /**
     * Indicates whether this {@code ValueEngineerContext} refers to the release state.
     *
     * @return {@code true} for release state, {@code false} otherwise.
     */
    boolean isRelease();
}
