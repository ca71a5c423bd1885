package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.awt.Component;

/**
 * OSGi service to bookmark an ID Provider
 */
public interface IDProviderBookmarkOperation {
    /**
     * Key used to look this operation up.
     */
    OperationType<IDProviderBookmarkOperation> TYPE = new OperationType<IDProviderBookmarkOperation>() {
    };

    /**
     * Sets the given component for further ui operations
     */
    void setContext(Component context);

    /**
     * The user should be prompted, where to bookmark the given ID provider
     *
     * @param idProvider ID provider
     */
    void perform(IDProvider idProvider);
}
