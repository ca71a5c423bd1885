package de.galbevo.firstspirit.store.access.io;

import de.galbevo.firstspirit.access.store.StoreElement;

import java.io.IOException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Interface for hooking into the export/import of zip-archives.
 * This interface gives the opportunity to supply additional data within the zip-archive.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface ZipExportHook {
    /**
     * Called when exporting the zip-entry to a zip-archive.
     *
     * Use {@code zipExportFileEntry.putInfoEntry()} to add any required-id-references from this element
     * to other elements in the zip archive.
     *
     * @param zipExportFileEntry the entry of the file that is currently exported
     * @param zout the output-stream to write nay data to.
     * @throws java.io.IOException if any used sub-call throws an IOException
     */
    void exportData(ZipExportFileEntry zipExportFileEntry, ZipOutputStream zout) throws IOException;


    /**
     * Called when importing the zip-entry.
     *
     * Imported {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}s are stored as attribute _element of the ZipExportFileEntry.
     *
     * @param zipExportFileEntry the entry of the file that is imported.
     * @param zipFile the zip-file with all contents.
     * @throws java.io.IOException if any used sub-call throws an IOException
     */
    void importData(ZipExportFileEntry zipExportFileEntry, ZipFile zipFile) throws IOException;


    /**
     * Called for postprocessing after imported data.
     *
     * @param zipExportFileEntry the entry of the file that is currently exported
     * @param parent the parent of the new element (if this method is used for importing)
     * @throws java.io.IOException if any used sub-call throws an IOException
     */
    void adjustAttributes(ZipExportFileEntry zipExportFileEntry, StoreElement parent) throws IOException;


    /**
     * Called after importing the zip-entry.
     *
     * @param exportFileEntry the entry of the file that is currently exported
     * @param zipFile currently used zip file
     * @throws java.io.IOException if any used sub-call throws an IOException
     */
    void afterImport(ZipExportFileEntry exportFileEntry, ZipFile zipFile) throws IOException;
}
