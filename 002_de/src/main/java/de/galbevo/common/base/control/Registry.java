/*
 * Iterable collection of entries of one type, which can be added, removed and counted.
 */
package de.galbevo.common.base.control;

public interface Registry<T extends RegistryEntry> extends ActionProcessingComponent, Iterable<T> {

    Class<? extends T> getRegistryType();

    void add(T entry);

    void remove(T entry);

    int size();
}
