package de.galbevo.storage;

/**
 * The revision timeout listener.
 */
public interface RevisionTimeoutListener {
    /**
     * Considers the given revision as timed out.
     *
     * @param revision the timeout revision
     */
    void timeout(RevisionImpl revision);
}
