package de.galbevo.firstspirit.store.access.io;

/**
 * This class is used to track the export/import-progress of a {@link ZipExportFile}.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface ZipExportProgressListener {
    /**
     * Sets the total amount of {@link ZipExportFileEntry}s for this export-file.
     * @param total the total expected number of entries.
     */
    void setEntryCount(int total);

    /**
     * Sets the total amount of entities for the current {@link ZipExportFileEntry}.
     * @param total the total expected number of entities for the current entry.
     */
    void setEntityCount(int total);

    /**
     * Set the progress for importing or exporting.
     * @param progress the number of bytes that were read or written.
     */
    void setByteCount(long progress);
}
