package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.store.access.DefaultStoreElement;

/**
 * Import handler interface.
 */
public interface PPoolImportHandler {
    /**
     * Method called before the update of the target element.
     * 
     * @param ctx common import context
     * @param source source element
     * @param target future target element
     */
    public void beforeUpdate(final PPoolImportContext ctx,
                             final DefaultStoreElement source, final DefaultStoreElement target);

    /**
     * Method called after the update of the target element.
     * 
     * @param ctx common import context
     * @param source source element
     * @param target target element
     */
    public void afterUpdate(final PPoolImportContext ctx,
                            final DefaultStoreElement source, final DefaultStoreElement target);
}
