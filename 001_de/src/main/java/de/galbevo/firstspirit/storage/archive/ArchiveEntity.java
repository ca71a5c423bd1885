package de.galbevo.firstspirit.storage.archive;

import de.galbevo.firstspirit.manager.ArchiveTransferable;

/**
 * Lets a persistent archive entity be mapped onto its transferable DTO, either into a new DTO or
 * into one the caller already holds.
 */
public interface ArchiveEntity<T extends ArchiveTransferable> {

    /**
     * Convert to transferable.
     *
     * @return the transferable
     */
    T toTransferable();

    /**
     * Update transferable.
     *
     * @param transferable the transferable
     */
    void updateTransferable(T transferable);
}
