/*
 * Replaces the project's custom properties with those read from Project/CustomProperties.xml. All
 * changes go into one repository revision that is committed at the end. Names in the file are set.
 * Names that existed before but are missing from the file are deleted. The names in
 * CustomPropertiesExporter.EXCLUDED_CUSTOM_PROPERTIES are never deleted. Nothing changes when the
 * file is missing.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.exporter.CustomPropertiesExporter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Importer for custom properties.
 */
public class CustomPropertiesImporter extends AbstractGlobalImporter {
    public CustomPropertiesImporter() {
        super(ExportUtil.GlobalExport.CUSTOM_PROPERTIES);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider)
            throws IOException {
        final ProjectImpl project = (ProjectImpl) context.getProject();
        // Works on a new HashMap so removing names below does not change the map the project
        // returned.
        final Map<String, Map<String, String>> oldCustomProperties = new HashMap<String, Map<String, String>>(
                project.getAllCustomProperties());
        // Dropping excluded names from the deletion candidates keeps them, though they are still
        // set if the file contains them.
        filterExcludedCustomProperties(oldCustomProperties);
        final Map<String, Map<String, String>> newCustomProperties = (Map<String, Map<String, String>>) load(context,
                fileHandleProvider,
                "CustomProperties.xml", "Project"
        );
        if (newCustomProperties != null) {
            final RepositoryManager repositoryManager = context.getManager(RepositoryManager.class);
            // Every set and delete call below goes into this one revision, which is committed
            // after the loop and the removals.
            final RevisionImpl revision = repositoryManager.createRevision(project.getDTO().getID(),
                    AccessImplUtil.getEditorInfoForRevision(getUser(context)), "Import Custom Properties");

            final Set<String> keys = newCustomProperties.keySet();
            for (String storeElementName : keys) {
                if (newCustomProperties.get(storeElementName) != null) {
                    project.setCustomProperties(storeElementName, newCustomProperties.get(storeElementName), revision);
                }
                oldCustomProperties.remove(storeElementName);
            }
            // What remains existed before, is not excluded and is absent from the file, so it is
            // deleted.
            removeRemainingProperties(project, oldCustomProperties, revision);
            repositoryManager.commitRevision(project.getDTO().getID(), revision.getId());
        }
    }

    /**
     * Supplies the user whose editor info labels the import revision.
     */
    User getUser(final BaseImportContext context) {
        return context.getUserService().getUser();
    }

    private void removeRemainingProperties(final ProjectImpl project, final Map<String,
            Map<String, String>> remainingProperties, final Revision revision) {
        for (String storeElementName : remainingProperties.keySet()) {
            project.deleteCustomProperties(storeElementName, revision);
        }
    }

    private void filterExcludedCustomProperties(final Map<String, Map<String, String>> allCustomProperties) {
        for (String excludeFromCustomProperties : CustomPropertiesExporter.EXCLUDED_CUSTOM_PROPERTIES) {
            allCustomProperties.remove(excludeFromCustomProperties);
        }
    }
}
