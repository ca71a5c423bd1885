package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Base class for elements inside the media store.
 */
public interface MediaElement extends StoreElement {
}
