package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.List;

/**
 * <p>Basis for a list of option-items.</p>
 *
 * @param <T> type of the option values.
 */
public interface GomIncludeValueProvider<T> {

    /**
     * Value type for the list.
     */
    Class<T> getType();

    /**
     * Determines the list of available values
     *
     * @param broker entry-point for specialists.
     * @return the source list of values.
     */
    List<T> getValues(SpecialistsBroker broker);

    /**
     * Retrieves non-localized key for value.
     *
     * @param value the value whose key is requested.
     * @return the key
     */
    String getKey(T value);

}
