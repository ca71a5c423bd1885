package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Utility class to create a new feature.
 */
public class FeatureFactory {
    /**
     * Creates a new feature instance from the given zip file.
     * @param file A zip file containing a feature.
     * @param project The project to use.
     *
     * @return the created Feature instance
     * @throws IOException if there are I/O errors referencing the file
     */
    public static Feature create(final File file, final Project project) throws IOException {
        // The ZipFile opened here is never closed in this method; its lifetime depends on what
        // ZipExportFile and Feature do with it.
        return create(new ZipFile(file), project);
    }

    /**
     * Creates a new feature instance from the given zip file.
     * @param file A zip file containing a feature.
     * @param project The project to use.
     *
     * @return the created Feature instance
     * @throws IOException if there are I/O errors referencing the file
     */
    public static Feature create(final ZipFile file, final Project project) throws IOException {
        final ZipExportFile exportFile = new ZipExportFile(project);
        // Entries must be initialised before the Feature is built from the export file.
        exportFile.initEntries(file);
        return create(exportFile, project);
    }

    /**
     * Creates a new feature from a {@link ZipExportFile} instance.
     *
     * @param file The {@link ZipExportFile} instance
     * @param project The project to use.
     *
     * @return the created Feature instance
     * @throws IOException if there are generic I/O errors referencing the file
     */
    public static Feature create(final ZipExportFile file, final Project project) throws IOException {
        return new Feature(file, project);
    }
}
