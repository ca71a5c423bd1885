/*
 * Content metadata for one element that also carries the ReferencesDTO describing the changed
 * references. The element info goes to the superclass, and the DTO is stored as given and returned
 * by its getter.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.server.reference.ReferencesDTO;

public class ReferencesContentMetaData extends StoreElementContentMetaData {

    private static final long serialVersionUID = 1L;

    private final ReferencesDTO _changedReferences;

    public ReferencesContentMetaData(final BasicElementInfo elementInfo, final ReferencesDTO changedReferences) {
        super(elementInfo);
        _changedReferences = changedReferences;
    }

    /**
     * @return the _changedReferences
     */
    public ReferencesDTO getChangedReferences() {
        return _changedReferences;
    }
}
