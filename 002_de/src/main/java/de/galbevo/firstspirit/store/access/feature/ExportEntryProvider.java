package de.galbevo.firstspirit.store.access.feature;

/**
 * Provides objects of type {@link ExportEntry} for the given id.
 *
 * @param <E> the actual type of export entries
 */
public interface ExportEntryProvider<E extends ExportEntry> {

    /**
     * Get the entry with the given id
     *
     * @param id the id of the entry
     * @return the exported entry
     */
    E getEntry(long id);
}
