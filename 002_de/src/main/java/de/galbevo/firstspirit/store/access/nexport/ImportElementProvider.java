package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;

/**
 * Implementing classes do find ImportElements on demand. Used during
 * synchronization when paired elements are searched.
 */
public interface ImportElementProvider {

    /**
     * Try to find the ImportEntry belonging to the given FileHandle. If the
     * provider does currently not know about an entry belonging to this
     * FileHandle, null is returned.
     *
     * @param fileHandle the FileHandle to find the corresponding ImportEntry corresponding to.
     * @return the corresponding ImportEntry.
     */
    ImportElement getEntry(FileHandle fileHandle);
}
