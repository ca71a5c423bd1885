package de.galbevo.storage;

/**
 * The revision import listener.
 */
public interface RevisionImportListener {
    /**
     * Returns the next valid revision.
     *
     * @param revision the start revision
     *
     * @return the next valid revision
     */
    RevisionImpl nextRevision(RevisionImpl revision);
}
