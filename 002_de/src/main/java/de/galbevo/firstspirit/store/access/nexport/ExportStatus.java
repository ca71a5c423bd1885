package de.galbevo.firstspirit.store.access.nexport;

/**
 * Status of an exported element or file.
 */
public enum ExportStatus {
    /**
     * Order matters nowhere here; the result passes name statuses explicitly.
     */
    CREATED,
    UPDATED,
    DELETED,
    MOVED
}
