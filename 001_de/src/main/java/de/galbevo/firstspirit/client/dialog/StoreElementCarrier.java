package de.galbevo.firstspirit.client.dialog;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Wrapper that carries store elements or store entries. This class is needed, as in some cases
 * FirstSpirit shall display store elements (e.g. by means of {@link StoreElementListDialog}) which
 * do not exist as entities.
 */
public interface StoreElementCarrier {
    /**
     * The carried store element. If the carrier does not carry existing store elements, this
     * method shall return null.
     */
    IDProvider getElement();

    /**
     * The "release" property of this carrier.
     */
    boolean isRelease();

    /**
     * The id of the carried store element.
     */
    Long getId();
}
