package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.store.access.feature.ReferenceMismatchException;

/**
 * Containes methods of validation by which the FirstSpirit UIs can determine whether references are broken.
 *
 */
public interface ReferenceValidator {

    /**
     * An IDReference in an ExportElement is broken or not.
     *
     * @param entry the entry to check
     * @return whether the given element is broken
     */
    boolean isReferenceBroken(final IdReferenceEntry entry) throws ReferenceMismatchException;

    /**
     * An Content Reference in an ExportElement is broken or not.
     *
     * @param entry the entry to check
     * @return whether the given element is broken
     */
    boolean isReferenceBroken(ContentReferenceEntry entry);

    /**
     * An EntityReference in an ExportElement is broken or not.
     *
     * @param entry the entry to check
     * @return whether the given element is broken
     */
    boolean isReferenceBroken(NameReferenceEntry entry);
}
