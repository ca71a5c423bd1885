/*
 * Reads ProjectReferences.txt into a set of IdProviderReference objects stored as a context
 * attribute, so every importer using the same context shares it. Each reference is a block of
 * consecutive non-blank lines, and a "[...]" line starts a new section. The first block under the
 * [ProjectPropertiesTemplate] header is also stored on its own; ProjectImporter.afterImport reads
 * it to re-point the project properties template. Any reference that has no local element is
 * registered as an old id in the import id map. targetAdjust saves the project DTO only for
 * changes that ProjectImporter did not save itself.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Set the id attribute for certain project elements.
 *
 */
public class ProjectReferencesImporter extends AbstractGlobalImporter {
    /** the project element references storage */
    private static final String PROJECT_ELEMENT_REFERENCES_ATTRIBUTE = "ProjectElementReferences";

    /** the project settings template */
    static final String PROJECT_PROPERTIES_TEMPLATE_ATTRIBUTE = "ProjectPropertiesTemplate";

    @Override
    public void contextInit(BaseImportContext context, FileHandleProvider provider) throws IOException {
        // If ProjectReferences.txt is missing or does not exist, nothing is parsed and the id map
        // is left as it is.
        FileHandle fileHandle = provider.getFileHandle("ProjectReferences.txt", true);
        if (fileHandle != null && fileHandle.exists()) {
            BufferedReader reader = null;

            // The set is fetched before parsing, so references already stored in this context are
            // kept and are mapped again below.
            final Set<IdProviderReference> elementReferences = getProjectElementReferences(context);
            boolean isProjectSettingsTemplateSection;

            try {
                reader = new BufferedReader(new InputStreamReader(fileHandle.load(), "UTF-8"));

                List<String> lines = new LinkedList<>();
                isProjectSettingsTemplateSection = false;

                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        // skip empty lines
                        continue;
                    }
                    // Any bracketed line counts as a section header, but only the exact template
                    // header sets the flag; any other header clears it.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        // new section
                        isProjectSettingsTemplateSection = line.equals('[' + PROJECT_PROPERTIES_TEMPLATE_ATTRIBUTE + ']');
                        continue;
                    }

                    // The list is reused for every block, so it is cleared first; the current line
                    // plus the following lines up to the next blank line make up one reference.
                    lines.clear();
                    lines.add(line);
                    addLines(lines, reader);

                    IdProviderReference reference = IdProviderReference.parse(context, lines);
                    elementReferences.add(reference);

                    if (isProjectSettingsTemplateSection) {
                        // it's the project properties template
                        context.setAttribute(PROJECT_PROPERTIES_TEMPLATE_ATTRIBUTE, reference);
                        // Reset so only the first block after the template header becomes the
                        // template reference; later blocks in that section are plain references.
                        isProjectSettingsTemplateSection = false;
                    }
                }
            } finally {
                // The reader is closed even if reading or parsing throws.
                IoUtil.safeClose(reader);
            }

            // update the common id mapping for all elements
            for (IdProviderReference ref : elementReferences) {
                // Runs only after the whole file has been read, and covers every reference in the
                // shared set, including ones collected earlier in this context.
                ProjectReferencesImporter.fillIdMap(context, ref);
            }
        }
    }

    @Override
    public void targetAdjust(final BaseImportContext context,
                             final FileHandleProvider fileHandleProvider) throws IOException {
        // hasProjectChanged is true only when ProjectImporter never ran and another importer has
        // flagged a change. When ProjectImporter does run, its own targetAdjust saves the DTO.
        if (ProjectImporter.hasProjectChanged(context)) {
            final ProjectDTO newProject = getNewProject(context);

            final ProjectManager projectManager = context.getManager(ProjectManager.class);
            projectManager.saveProjectChanges(newProject);

            // Clearing the flag keeps a later targetAdjust call from saving the same changes
            // again.
            ProjectImporter.setProjectChanged(context, false);

            // load object into store
            context.getProject().refresh();
         }
    }

    /**
     * Get the project element references set (retrieve from context)
     *
     * @param context the import context
     * @return the project element references set
     */
    public static Set<IdProviderReference> getProjectElementReferences(final BaseImportContext context) {
        // Unchecked cast of the stored attribute. The set is created and stored only on first use,
        // so all callers share one instance per context.
        Set<IdProviderReference> references = (Set<IdProviderReference>) context.getAttribute(PROJECT_ELEMENT_REFERENCES_ATTRIBUTE);
        if (references == null) {
            references = new HashSet<>();
            context.setAttribute(PROJECT_ELEMENT_REFERENCES_ATTRIBUTE, references);
        }
        return references;
    }

    /**
     * Fetch lines until the next empty line.
     *
     * @param lines the lines to append to
     * @param reader the input reader
     * @throws IOException In case of failures
     */
    private static void addLines(List<String> lines, BufferedReader reader) throws IOException {
        // The caller clears the list. Reading stops at the first blank line, which is consumed, or
        // at end of stream.
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                break;
            }
            lines.add(line);
        }
    }

    /**
     * Set the mapping information between the old and new id.
     *
     * @param context  the import context
     * @param reference the id reference
     */
    private static void fillIdMap(BaseImportContext context, IdProviderReference reference) {
        // Null references and references that resolve to a local element need no mapping.
        // Otherwise the old id is recorded, and the old project id too if there is one.
        if (reference != null) {
            IDProvider element = context.getLocalElement(reference);
            if (element == null) {
                final ImportIdMap idMap = context.getImportIdMap();
                idMap.addOldId(reference.getId());

                final Long projectId = reference.getProjectId();
                if (projectId != null) {
                    idMap.addOldProjectId(projectId);
                }
            }
        }
    }

}
