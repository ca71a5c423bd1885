package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;

/**
 * A ZIP export archive of type FEATURE for a project.
 *
 * @hide
 */
public class FeatureZipExportFile extends ZipExportFile {
    
    /**
     * Always creates the archive with type FEATURE for the given project.
     */
    public FeatureZipExportFile(final Project project) {
        super(project, Type.FEATURE);
    }

}
