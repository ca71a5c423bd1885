package de.galbevo.firstspirit.client.datatransfer.ui;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;

/**
 * Callback through which a drop zone hands over and reads back the store elements of a transfer.
 */
public interface DropZoneSelectionsCallback {
    /**
     * Return selected dropzones
     *
     * @return all dropzones
     */
    Collection<IDProvider> pull();

    /**
     * Set the items
     *
     * @param items a collections affected by the transfer
     */
  void push(Collection<IDProvider> items);

    /**
     * Clears the transfer.
     */
    void clear();
}
