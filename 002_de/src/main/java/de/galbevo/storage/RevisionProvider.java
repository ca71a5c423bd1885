package de.galbevo.storage;

/**
 * The revision information provider.
 */
public interface RevisionProvider {
    /**
     * Provides the revision with the given id.
     *
     * @param revisionId the requested revision id
     *
     * @return the revision
     */
    RevisionImpl getRevision(long revisionId);
}
