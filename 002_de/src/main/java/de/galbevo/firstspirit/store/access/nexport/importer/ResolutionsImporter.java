/*
 * Handles Resolutions.xml for the project. analyse reports each resolution as a named reference,
 * keyed by a gid built from the "Resolution" type and the resolution name. importFiles replaces
 * the new project's resolution list and flags the project as changed. The change is saved later by
 * ProjectImporter or ProjectReferencesImporter in targetAdjust.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Import the resolutions.
 *
 */
public class ResolutionsImporter extends AbstractGlobalImporter {
    public ResolutionsImporter() {
        super(ExportUtil.GlobalExport.RESOLUTIONS);
    }

    @Override
    public Set<NamedObjectReference> analyse(final BaseImportContext context,
                                             final FileHandleProvider provider) throws IOException {
        final Set<NamedObjectReference> result = new HashSet<>();
        // A null result means there is nothing to report, and the empty set is returned.
        final List<ResolutionDTO> resolutions = (List<ResolutionDTO>) load(context, provider, "Resolutions.xml", "Project");
        if (resolutions != null) {
            for (final ResolutionDTO resolution : resolutions) {
                result.add(new NamedObjectReference(Resolution.class, context.getNameGid("Resolution", resolution.getName())));
            }
        }
        return result;
    }

    @Override
    public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
        final ProjectDTO project = getNewProject(context);
        final List<ResolutionDTO> resolutions = (List<ResolutionDTO>) load(context, fileHandleProvider, "Resolutions.xml", "Project");
        if (resolutions != null) {
            // Replaces the whole list instead of merging. The changed flag lets
            // ProjectReferencesImporter save the DTO when ProjectImporter is not part of the
            // import.
            project.setResolutions(resolutions);
            ProjectImporter.setProjectChanged(context, true);
        }
    }
}
