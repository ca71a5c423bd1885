package de.galbevo.firstspirit.access.store;

/**
 * Marker interface for store elements that are allowed to contain other store elements.
 */
public interface StoreElementFolder extends StoreElement {
}
