package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.projectmanagement.PreviewViewportDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.store.access.globalstore.ProjectPropertiesImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.exceptions.SyncOperationException;
import de.galbevo.firstspirit.store.access.nexport.exporter.ProjectExporter;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the Project.xml
 *
 */
public class ProjectImporter extends AbstractGlobalImporter {
    /**
     * context attribute name for the new project
     */
    static final String NEW_PROJECT_ATTRIBUTE = "NewProject";

    /**
     * context attribute name for the old project (structure only)
     */
    private static final String OLD_PROJECT_ATTRIBUTE = "OldProject";

    /**
     * context attribute name for the project lock decision
     */
    public static final String NEW_PROJECT_LOCK_ATTRIBUTE = "NEW_PROJECT_LOCK";

    /**
     * context attribute name for the project unlock decision
     */
    private static final String NEW_PROJECT_UNLOCK_ATTRIBUTE = "NEW_PROJECT_UNLOCK";

    /**
     * context attribute name for the "old" project changed status
     */
    private static final String NEW_PROJECT_CHANGED_ATTRIBUTE = "NEW_PROJECT_CHANGED";

    /**
     * if this attribute is set, the project Importer was already involved in an import operation
     */
    private static final String PROJECT_IMPORTER_PRESENT_ATTRIBUTE = "PROJECT_IMPORTER_PRESENT_ATTRIBUTE";

    /**
     * logger
     */
    public static final Class<ProjectImporter> LOGGER = ProjectImporter.class;

    /**
     * Registers this importer for the project properties global export, so it only runs when that
     * part is part of the import.
     */
    public ProjectImporter() {
        super(ExportUtil.GlobalExport.PROJECT_PROPERTIES);
    }

    @Override
    public void contextInit(BaseImportContext context, FileHandleProvider provider) throws IOException {
        // new project is always the current Project
        final Project newProject = context.getProject();

        // The cast assumes the context project is always a ProjectImpl; any other Project
        // implementation fails here with a ClassCastException.
        final ProjectDTO newProjectDTO = ((ProjectImpl) newProject).getDTO();

        // Stored before the old project is loaded so later importers can fetch the target DTO even
        // when no Project.xml exists.
        context.setAttribute(NEW_PROJECT_ATTRIBUTE, newProjectDTO);

        // load old project structure only data
        final ProjectDTO oldProject = (ProjectDTO) load(context, provider, "Project.xml", "Project");

        // A null result means there was no Project.xml, so lock handling, id mapping and property
        // import are all skipped.
        if (oldProject != null) {
            // check for lock status
            if (!newProject.isLocked() && mustLock(context)) {
                // try to lock the new project
                try {
                    // The lock is only attempted when no lock is held yet and the caller has not
                    // switched locking off through NEW_PROJECT_LOCK_ATTRIBUTE.
                    newProject.lock();
                    // Records that this importer owns the lock, so targetAdjust releases it only
                    // when it took it itself.
                    context.setAttribute(NEW_PROJECT_UNLOCK_ATTRIBUTE, true);
                    // Fallback release when the context closes, in case targetAdjust never runs or
                    // fails first; it checks isLocked because targetAdjust may already have
                    // unlocked.
                    context.addCloseable(new Closeable() {
                        @Override
                        public void close() {
                            if (newProject.isLocked()) {
                                newProject.unlock();
                            }
                        }
                    });
                } catch (LockException e) {
                    // A failed lock does not stop the import; it goes on without the lock and only
                    // logs a warning.
                    context.logWarning(
                            "Could not lock project '" + newProject.getName() + "' (ID=" + newProject.getId() + ')', LOGGER);
                }
            }

            // Only set when Project.xml was loaded, so targetAdjust and afterImport use its
            // presence to tell whether a project import happened.
            context.setAttribute(OLD_PROJECT_ATTRIBUTE, oldProject);

            // add Project id mapping
            addId(context, oldProject.getID(), newProjectDTO.getID());

            // restore data in old project dto that is not exported
            ProjectExporter.restoreNotExportedFields(oldProject, newProjectDTO);
            // Fields that are not exported are copied from the target into the old DTO first, so
            // importProperties does not overwrite them with empty values.
            newProjectDTO.importProperties(oldProject, false);
         }
    }

    /**
     * Runs for every import that includes this importer; hasProjectChanged reads this marker to
     * leave saving to targetAdjust here.
     */
    @Override
    public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
        // side effects are applied in contextInit, so only mark that this importer is present
        context.setAttribute(PROJECT_IMPORTER_PRESENT_ATTRIBUTE, true);
    }

    @Override
    public void targetAdjust(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
        // The DTO saved below is the one stored in contextInit, so changes made by other
        // importers, such as resolutions, are included.
        ProjectDTO newProject = getNewProject(context);
        ProjectDTO oldProject = (ProjectDTO) context.getAttribute(OLD_PROJECT_ATTRIBUTE);

        // The id remapping runs only when Project.xml was read, but the save and unlock below
        // always run.
        if (oldProject != null) {
            // store the metadata
            newProject.setMetadataDescriptions(oldProject.getMetadataDescriptions());

            // replace the preview viewports
            final List<PreviewViewportDTO> newViewports = new ArrayList<PreviewViewportDTO>();
            // Each viewport is cloned so the old DTO keeps its ids; only the template set id is
            // remapped to the target id space.
            for (PreviewViewportDTO oldViewport : oldProject.getPreviewViewports()) {
                PreviewViewportDTO newViewport = oldViewport.clone();
                newViewport.setTemplateSetId(getNewId(context, oldViewport.getTemplateSetId()));
                newViewports.add(newViewport);
            }
            newProject.setPreviewViewports(newViewports);

            // -1 is the "not set" marker. It is copied as is, because mapping it would look up an
            // id that does not exist.
            long oldId;

            // then update other relations
            oldId = oldProject.getPreviewParameterTemplate();
            // The preview parameter template, redirect template, default workflow and metadata
            // template are mapped with getNewProjectId. Template sets, the default template and
            // the system folder use getNewId.
            if (oldId != -1L) {
                newProject.setPreviewParameterTemplate(getNewProjectId(context, oldId));
            } else {
                newProject.setPreviewParameterTemplate(-1L);
            }

            oldId = oldProject.getRedirectTemplate();
            if (oldId != -1L) {
                newProject.setRedirectTemplate(getNewProjectId(context, oldId));
            } else {
                newProject.setRedirectTemplate(-1L);
            }

            oldId = oldProject.getWebeditDefaultTemplate();
            if (oldId != -1L) {
                newProject.setWebeditDefaultTemplate(getNewId(context, oldId));
            } else {
                newProject.setWebeditDefaultTemplate(-1L);
            }

            oldId = oldProject.getWebeditDefaultWorkflow();
            if (oldId != -1L) {
                newProject.setWebeditDefaultWorkflow(getNewProjectId(context, oldId));
            } else {
                newProject.setWebeditDefaultWorkflow(-1L);
            }

            oldId = oldProject.getWebeditSystemFolder();
            if (oldId != -1L) {
                newProject.setWebeditSystemFolder(getNewId(context, oldId));
            } else {
                newProject.setWebeditSystemFolder(-1L);
            }

            oldId = oldProject.getMetadataTemplate();
            if (oldId != -1L) {
                newProject.setMetadataTemplate(getNewProjectId(context, oldId));
            } else {
                newProject.setMetadataTemplate(-1L);
            }

            oldId = oldProject.getWebeditTemplateSetId();
            if (oldId != -1L) {
                newProject.setWebeditTemplateSetId(getNewId(context, oldId));
            } else {
                newProject.setWebeditTemplateSetId(-1L);
            }
        }

        // store project changes
        final ProjectManager projectManager = context.getManager(ProjectManager.class);
        // Saves the project once, then clears the changed flag so ProjectReferencesImporter does
        // not save it a second time.
        projectManager.saveProjectChanges(newProject);
        setProjectChanged(context, false);

        // now get rid of the project lock (if necessary, this will be done at the end of the context)
        if (mustUnlock(context)) {
            // Unlocks only if contextInit took the lock. Clearing the attribute records that the
            // lock has already been released.
            context.getProject().unlock();
            context.setAttribute(NEW_PROJECT_UNLOCK_ATTRIBUTE, null);
        }

        // load object into store
        context.getProject().refresh();
    }

    /**
     * Runs after all other imports, so the id mapping from ProjectReferences.txt is complete when
     * the template id is resolved.
     */
    @Override
    public void afterImport(BaseImportContext context) throws IOException {
        // adjust template setting of the global store (project properties storage)
        if (context.getAttribute(OLD_PROJECT_ATTRIBUTE) != null) {
            adjustProjectSettingsTemplate(context);
        }
    }

    /**
     * Set the new Id of the project settings template.
     *
     * @param context
     *            the import context
     * @throws IOException
     *             in case of errors
     */
    private void adjustProjectSettingsTemplate(final BaseImportContext context) throws IOException {
        // Set by ProjectReferencesImporter from the [ProjectPropertiesTemplate] section. Null
        // means the source project properties had no template.
        final IdProviderReference reference = (IdProviderReference) context.getAttribute(ProjectReferencesImporter.PROJECT_PROPERTIES_TEMPLATE_ATTRIBUTE);
        final GlobalStoreRoot globalStore = (GlobalStoreRoot) context.getUserService().getStore(Store.Type.GLOBALSTORE, true, false);
        final ProjectPropertiesImpl projectProperties = (ProjectPropertiesImpl) globalStore.getProjectProperties();

        if (reference != null) {
            // project properties has a template, use the new id of the template
            final Long refProjectId = reference.getProjectId();
            // If the reference has no project id, or that id is not in the mapped project ids, the
            // current template is left unchanged.
            if (refProjectId != null && context.getImportIdMap().getMappedProjectIds().contains(refProjectId)) {
                long projectTemplateId = context.getImportIdMap().getNewProjectId(refProjectId);
                setProjectPropertiesTemplate(projectProperties, projectTemplateId);
            }
        } else {
            // project properties no longer has a template
            setProjectPropertiesTemplate(projectProperties, -1L);
        }
    }

    /**
     * Set the template of the project properties.
     *
     * @param projectProperties
     *            the project properties
     * @param importedTemplateId
     *            the imported template id
     */
    private void setProjectPropertiesTemplate(ProjectPropertiesImpl projectProperties, long importedTemplateId) {
        // Refreshes before comparing so the check sees the stored template id; when it already
        // matches, nothing is locked or saved.
        projectProperties.refresh();
        if (projectProperties.getTemplateId() != importedTemplateId) {
            try {
                // Lock, set and save form one unit. The finally block always releases the lock,
                // even when the save throws.
                projectProperties.setLock(true, false);
                projectProperties.setTemplateId(importedTemplateId);
                projectProperties.save("external sync import");
            } catch (LockException | ElementDeletedException e) {
                // Lock and deletion failures are wrapped into a SyncOperationException, so callers
                // only need to handle one failure type.
                throw new SyncOperationException(true, new RuntimeException(e));
            }
            finally {
                try {
                    projectProperties.setLock(false, false);
                } catch (LockException | ElementDeletedException e) {
                    throw new SyncOperationException(true, new RuntimeException(e));
                }
            }
        }
    }

    /**
     * Check if the project-lock attribute is set in the context
     *
     * @param context
     *            import context
     * @return true if a lock should be attempted
     */
    private static boolean mustLock(final BaseImportContext context) {
        // An unset attribute counts as "lock". Only an explicit non-TRUE value, such as FALSE,
        // turns locking off.
        final Object lock = context.getAttribute(NEW_PROJECT_LOCK_ATTRIBUTE);
        return lock == null || Boolean.TRUE.equals(lock);
    }

    /**
     * Check if the project - unlock attribute is set in the context
     *
     * @param context
     *            import context
     * @return true if the project must be unlocked
     */
    private static boolean mustUnlock(final BaseImportContext context) {
        final Object unlock = context.getAttribute(NEW_PROJECT_UNLOCK_ATTRIBUTE);
        return Boolean.TRUE.equals(unlock);
    }

    /**
     * Set the project changed attribute.
     *
     * @param context
     *            import context
     * @param changed
     *            true if project changed
     */
    static void setProjectChanged(final BaseImportContext context, final boolean changed) {
        context.setAttribute(NEW_PROJECT_CHANGED_ATTRIBUTE, changed);
    }

    /**
     * Returns true if the project changed attribute is set.
     *
     * @param context
     *            import context
     * @return true if the project changed attribute is set.
     */
    static boolean hasProjectChanged(final BaseImportContext context) {
        // When this importer ran, targetAdjust already saved the project, so the answer is false.
        // The flag only counts when Project.xml was absent.
        if (context.getAttribute(PROJECT_IMPORTER_PRESENT_ATTRIBUTE) == null) {
            // importer not activated (no Project.xml)
            final Object changed = context.getAttribute(NEW_PROJECT_CHANGED_ATTRIBUTE);
            return Boolean.TRUE.equals(changed);
        }
        return false;
    }
}
