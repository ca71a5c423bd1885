package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.util.Collection;

/**
 * An {@code OperationImpl} representing a release operation.
 * The additionalElement contains the element which was the root for the release operation.
 */
public interface ReleaseOperation extends RevisionOperation<BasicElementInfo> {

    /**
     * @return is the root element of the release operation
     */
    BasicElementInfo getReleaseRootElement();

    /**
     * @return the released elements exclusive the release root element
     */
    @Override
    Collection<BasicElementInfo> getElements();
}
