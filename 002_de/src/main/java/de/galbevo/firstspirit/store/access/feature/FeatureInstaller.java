/*
 * Installs a feature package, read from an exported zip file, into the target project, and can
 * check it first without changing anything. test() compares schema layers in the export with those
 * of matching local schemas and runs a global reference analysis. install() rejects the feature on
 * error-level problems, then does the following in order: tags a restore revision, opens an update
 * revision and locks the affected elements. It then imports new and changed entries, removes
 * obsolete nodes, imports schema entities and global files, and finally unlocks, commits and tags.
 * While entries are imported, the installer is registered as import handler on the export, so
 * imported schemas get their layer through FeatureSchemaConfigurator. Progress is reported to an
 * optional InstallFeatureListener.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.InstallFeatureListener;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ZipFileSystemOperations;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.nexport.AbstractImportContext;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalImportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalReferencesImporter;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lock bookkeeping, the update revision and the result object are reached through inherited calls
 * (addLock, lock, unlock, createUpdateRevision, getResult); this class decides what is locked and
 * in which order entries are written.
 */
public class FeatureInstaller extends ExportEntryInstaller<FeatureEntry> implements ImportHandler {
    /**
     * Tag placed on a revision that is created and committed before any element is touched, so it
     * marks the project state before installation.
     */
    private static final String RESTORE_TAG_NAME = "RestoreInstallUpdate";
    /**
     * Tag placed on the update revision inside install()'s finally block, so it is written even
     * when installation ends with an exception.
     */
    public static final String TAG_NAME = "InstallUpdate";
    private final Feature _feature;
    /**
     * Always non-null after construction, because the constructor wraps the caller's configurator
     * even when that one is null.
     */
    private final FeatureSchemaConfigurator _schemaConfigurator;
    /**
     * Resolves entity UUID strings to ids while schema entities are imported from the zip entries.
     */
    private final EntityIdMap _entityIdMap;
    /**
     * Target-project languages matching the feature's language abbreviations; abbreviations the
     * admin service cannot resolve are dropped, so this list can be shorter than the feature's
     * list.
     */
    private final List<Language> _sourceLanguages;

    /**
     * Optional; while it is null the progress helpers below do nothing.
     */
    private InstallFeatureListener _installListener;

    /**
     * Passes no external configurator, so imported schemas that get no layer from the feature are
     * left as imported.
     */
    protected FeatureInstaller(Feature feature) {
        this(feature, null);
    }

    /**
     * Creates an installer for the given feature.
     *
     * @param feature            the feature to install
     * @param schemaConfigurator configurator used for imported schemas without a layer taken from the feature, may be {@code null}
     */
    public FeatureInstaller(Feature feature, final SchemaImportConfigurator schemaConfigurator) {
        // Default entity id map, backed by the feature's gid registry.
        this(feature, schemaConfigurator, new FeatureEntityIdMap(feature.getGidRegistry()));
    }

    protected FeatureInstaller(Feature feature, final SchemaImportConfigurator schemaConfigurator, EntityIdMap entityIdMap) {
        // The license check runs before any field is set, so no installer can be built for a
        // connection whose license service does not report this feature key as licensed; a
        // LicenseException is thrown instead.
        if (!feature.getUserService().getConnection().getService(LicenseService.class).isFeatureLicensed("packagepool")) {
            throw new LicenseException("feature transport not licensed", "packagepool");
        }
        setTargetContext(feature);
        _feature = feature;
        // The configurator shares the zip export's import id map, so configure() can turn an
        // imported schema's uid into the id under which addLayers stored the local layer.
        _schemaConfigurator = new FeatureSchemaConfigurator(schemaConfigurator, feature.getZipExportFile().getImportIdMap());
        _entityIdMap = entityIdMap;

        AdminService adminService = feature.getAdminService();
        // Sized for every abbreviation, though unresolved ones are skipped in the loop.
        _sourceLanguages = new ArrayList<Language>(feature.getLanguages().size());
        for (final String abbreviation : feature.getLanguages()) {
            final Language language = adminService.getLanguage(abbreviation);
            if (language != null) {
                _sourceLanguages.add(language);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // The display name is read from the export's info entries, not from the feature object.
        return _feature.getZipExportFile().getInfoEntry("UpdateName");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Language> getSourceLanguages() {
        return _sourceLanguages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImportIdMap getImportIdMap() {
        return _feature.getZipExportFile().getImportIdMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLocalElement(ElementReference reference, IDProvider element) {
        // Registering the element in the feature as well lets the entity import later find schemas
        // created during this run through _feature.getLocalElement.
        super.addLocalElement(reference, element);
        _feature.addLocalElement(reference, element);
    }

    /**
     * Sets an {@link InstallFeatureListener install listener} for this {@link FeatureInstaller}.
     *
     * @param installListener install listener or {@code null}
     */
    public void setInstallListener(final InstallFeatureListener installListener) {
        _installListener = installListener;
    }

    /**
     * Each progress helper forwards only when a listener is set.
     */
    private void setEntryCount(final int entryCount, final int entityCount) {
        if (_installListener != null) {
            _installListener.setEntryCount(entryCount, entityCount);
        }
    }

    private void nextEntry(ElementReference element) {
        if (_installListener != null) {
            _installListener.nextEntry(element);
        }
    }

    private void nextEntity(ElementReference element) {
        if (_installListener != null) {
            _installListener.nextEntity(element);
        }
    }

    /**
     * Dry run: no locks, revisions or writes happen here. For each schema entry a temporary schema
     * is built from the export to read its layer. With a local counterpart the pair export layer
     * to local layer goes into the mapped map; without one the export layer is listed as unmapped.
     * Example: schemas S1 and S2 both use layer a, and only S1 exists locally with layer b; this
     * gives mapped {a to b} and unmapped [a], and the removeAll below empties unmapped.
     */
    public FeatureAnalyseResult test() throws IOException {
        final List<String> unmappedLayers = new ArrayList<String>();
        final Map<String, String> mappedLayers = new HashMap<String, String>();
        for (UpdateElementInfo<FeatureEntry> info : getUpdateElementInfos(_feature).getKey()) {
            final Class<? extends DefaultStoreElement> elementClass = info.getElementClass();
            if (elementClass != null && SchemaImpl.class.isAssignableFrom(elementClass)) {
                Schema newElement = (Schema) FeatureUtil.createElement(info);
                String oldLayer = newElement.getLayer();
                IDProvider localElement = info.getOldElement();
                if (localElement == null) {
                    unmappedLayers.add(oldLayer);
                } else {
                    String newLayer = ((Schema) localElement).getLayer();
                    mappedLayers.put(oldLayer, newLayer);
                }
            }
        }
        // A layer named by any mapped schema is never reported as unmapped, and removeAll removes
        // every duplicate of it.
        unmappedLayers.removeAll(mappedLayers.keySet());
        // Problems found by the global analysis are reported through the feature's validator, not
        // through the returned layer maps.
        globalAnalyse(_feature.getZipExportFile(), _feature.getUserService());
        return new FeatureAnalyseResultImpl(_feature, mappedLayers, unmappedLayers);
    }


    public FeatureInstallResultImpl install() throws IOException, LockException, ElementDeletedException, ElementMovedException, FeatureInstallException {
        Pair<List<UpdateElementInfo<FeatureEntry>>, List<UpdateElementInfo<FeatureEntry>>> updateElementInfos = getUpdateElementInfos(_feature);
        List<UpdateElementInfo<FeatureEntry>> entries = updateElementInfos.getKey();
        List<UpdateElementInfo<FeatureEntry>> entities = updateElementInfos.getValue();
        // Totals reach the listener before the error check, so a rejected feature has still
        // reported its counts.
        setEntryCount(entries.size(), entities.size());
        // Throws FeatureInstallException before any revision, tag or lock exists, so a rejected
        // feature leaves the repository untouched.
        checkForErrors(_feature, entries, entities);


        long projectId = _feature.getProject().getId();
        final UserService userService = _feature.getUserService();
        ZipExportFile export = _feature.getZipExportFile();

       // Create restore tag
        Map<String, String> properties = new HashMap<String, String>();
        // The same property map is used both for the restore tag and for the update tag written in
        // the finally block.
        fillProperties(properties, export,
                InfoProperties.UPDATE_NAME,
                InfoProperties.PROJECT_NAME,
                InfoProperties.EXPORT_TIME,
                InfoProperties.PROJECT_ID,
                InfoProperties.SERVER_NAME,
                InfoProperties.EXPORT_REVISION_ID,
                InfoProperties.EXPORT_REVISION_TIME,
                InfoProperties.EXPORT_RELEASE);
        String editorInfo = AccessImplUtil.getEditorInfoForRevision(userService.getUser());
        // The connection is cast to ManagerProvider to reach the repository manager that creates
        // revisions and tags.
        final RepositoryManager repositoryManager = ((ManagerProvider) userService.getConnection()).getManager(RepositoryManager.class);

            // The restore revision is created, tagged and committed right away, before the update
            // revision is opened, so the restore tag does not include any change from this
            // install.
            final Revision restoreRevision = repositoryManager.createRevision(projectId, editorInfo, "restore");
            repositoryManager.createTag(projectId, restoreRevision.getId(), RESTORE_TAG_NAME, editorInfo, "restore", properties);
            repositoryManager.commitRevision(projectId, restoreRevision.getId());

        // Opens the update revision that every following change belongs to; it is committed in the
        // finally block.
        createUpdateRevision();

        final PublicAccess publicAccess = (PublicAccess) _feature.getUserService();
        // Privileged access is held for the whole import and is given back first in the finally
        // block.
        publicAccess.requestPrivilegedAccess();
        try {
            List<UpdateElementInfo<FeatureEntry>> installElements = new ArrayList<UpdateElementInfo<FeatureEntry>>();
            List<UpdateElementInfo<FeatureEntry>> updateElements = new ArrayList<UpdateElementInfo<FeatureEntry>>();
            // Entries without a local element are new. Their store root is looked up by store
            // type, and their folder chain is resolved by getCreateInstallParent, which installs
            // any missing folders at this point, before the lock phase. Entries with a local
            // element keep that element's store and parent.
            for (UpdateElementInfo<FeatureEntry> info : entries) {
                IDProvider localElement = info.getOldElement();
                if (localElement == null) {
                    info.initEntryRoot(userService.getStore(info.getEntry().getStoreType(), false));
                    info.setParent(getCreateInstallParent(info.getEntryRoot(), info.getFolderPath()));
                    installElements.add(info);
                } else {
                    info.initEntryRoot(localElement.getStore());
                    info.setParent(localElement.getParent());
                    updateElements.add(info);
                }
            }
            // Layers of all existing local elements and their schema descendants are recorded
            // before any import, so that configure() can later apply them to the re-imported
            // schemas. Entries without a local element add nothing, because addLayers ignores
            // null.
            for (UpdateElementInfo<FeatureEntry> info : entries) {
                if (_schemaConfigurator != null) {
                    _schemaConfigurator.addLayers(info.getOldElement());
                }
            }
            boolean installFailed = false;
            // Parents of new elements are locked non-recursively, and existing elements that get
            // updated are locked recursively.
            List<IDProvider> locks = new LinkedList<IDProvider>();
            for (UpdateElementInfo<FeatureEntry> info : installElements) {
                locks.add(info.getParent());
            }

            // build element list with recursively locked elements
            List<IDProvider> recursiveLocks = new LinkedList<IDProvider>();
            for (UpdateElementInfo<FeatureEntry> info : updateElements) {
                recursiveLocks.add(info.getOldElement());
            }
            removeChildren(recursiveLocks);

            // remove children of recursively locked elements from element list
            Iterator<? extends IDProvider> iterator = locks.iterator();
            while (iterator.hasNext()) {
                IDProvider element = iterator.next();
                // A parent that containsParent finds covered by the recursive list is dropped, so
                // it is not also locked non-recursively.
                if (containsParent(recursiveLocks, element)) {
                    iterator.remove();
                }
            }

            // lock the rest
            for (IDProvider element : locks) {
                // Both kinds of lock are only registered here; they are all acquired together by
                // the following lock() call.
                addLock(new Lock(element, false));
            }

            // and recursively locked elements again
            for (IDProvider element : recursiveLocks) {
                addLock(new Lock(element, true));
            }

            lock();
            // The handler is active from here until it is removed after the update loop. Because
            // of this, afterStoreElementImport runs only for entry imports, not for folders
            // created earlier by getCreateInstallParent or for entity and global imports.
            export.addImportHandler(this);
            // first prepare existing elements
            for (UpdateElementInfo<FeatureEntry> info : updateElements) {
                // For each updated element the import element and update tree are built first, so
                // its foreign target nodes are known. Targets not already locked are locked
                // recursively at once and then registered, so that unlock() in the finally block
                // releases them too.
                DefaultStoreElement newElement = (DefaultStoreElement) FeatureUtil.createImportElement(info);
                info.initTree(_feature, newElement);

                for (UpdateElementNode<FeatureEntry> targetNode : info.getUpdateTree().getForeignTargetNodes()) {
                    DefaultStoreElement targetElement = (DefaultStoreElement) targetNode.getStoreElement();
                    if (!targetElement.isLocked()) {
                        Lock lock = new Lock(targetElement, true);
                        lock.lock();
                        addLock(lock);
                    }
                }

            }
            // Same preparation for new elements, done after all updated elements have been
            // prepared.
            for (UpdateElementInfo<FeatureEntry> info : installElements) {
                DefaultStoreElement newElement = (DefaultStoreElement) FeatureUtil.createImportElement(info);
                info.initTree(_feature, newElement);

                for (UpdateElementNode<FeatureEntry> targetNode : info.getUpdateTree().getForeignTargetNodes()) {
                    DefaultStoreElement targetElement = (DefaultStoreElement) targetNode.getStoreElement();
                    if (!targetElement.isLocked()) {
                        Lock lock = new Lock(targetElement, true);
                        lock.lock();
                        addLock(lock);
                    }
                }
            }
            // Runs before any entry is written. It throws FeatureInstallException if a node marked
            // for removal still has required incoming references; the finally block still releases
            // locks and commits the update revision.
            checkRemoveObsoleteNodes(entries);
            // The first failing entry stops the remaining installs and also skips every update and
            // entity import. The exception is stored in the result with the entry reference
            // instead of being rethrown, so install() still returns normally.
            for (UpdateElementInfo<FeatureEntry> info : installElements) {
                if (installFailed) {
                    break;
                }
                try {
                    installStoreElement(info);
                    nextEntry(info.getEntry().getEntryReference());
                } catch (Exception e) {
                    Logging.logError("Error installing feature entry '" + info.getNodeIdentifier() + "' - " + e, e, LOGGER);
                    getResult().setException(e, info.getEntry().getEntryReference());
                    installFailed = true;
                }
            }
            for (UpdateElementInfo<FeatureEntry> info : updateElements) {
                if (installFailed) {
                    break;
                }
                try {
                    updateStoreElement(info);
                    nextEntry(info.getEntry().getEntryReference());
                } catch (Exception e) {
                    Logging.logError("Error installing feature entry '" + info.getNodeIdentifier() + "' - " + e, e, LOGGER);
                    getResult().setException(e, info.getEntry().getEntryReference());
                    installFailed = true;
                }
            }
            export.removeImportHandler(this);
            // Obsolete nodes are removed for every entry, whether or not an earlier install or
            // update failed.
            for (UpdateElementInfo<FeatureEntry> info : entries) {
                removeObsoleteNodes(info);
            }
            for (UpdateElementInfo<FeatureEntry> info : entities) {
                if (installFailed) {
                    break;
                }
                // Entity import relies on the schema being registered in the feature, either
                // before this run or by addLocalElement during it. A missing schema throws
                // IllegalStateException, which propagates after the finally block has committed
                // and tagged.
                SchemaImpl schema = (SchemaImpl) _feature.getLocalElement(info.getEntry().getEntryReference());
                if (schema == null) {
                    throw new IllegalStateException("Unable to import entities, schema '" + info.getNodeIdentifier() + "' not found!");
                }
                // Entities come from the entry's zip entry; their UUIDs are resolved through
                // _entityIdMap.
                schema.importFeatureEntities(info.getEntry().getZipEntry(), _entityIdMap);

                getResult().addModifiedSchema(schema, info.getEntry().getEntryReference());
                nextEntity(info.getEntry().getEntryReference());
            }

            // Global files are imported last, and this also happens after a failed entry.
            globalImport(export, userService);
        } finally {
            // create Update tag
            publicAccess.returnPrivilegedAccess();
            unlock();
            repositoryManager.commitRevision(projectId, getUpdateRevision().getId());
            repositoryManager.createTag(projectId, getUpdateRevision().getId(), TAG_NAME, editorInfo, "install", properties);
        }
        return getResult();
    }

    /**
     * Opens the zip as a file system and gives out handles below the global folder, with an extra
     * subfolder for internal files. It only analyses; the validator compares global objects with
     * the global references the analysis found.
     */
    private void globalAnalyse(final ZipExportFile export, final UserService userService) throws IOException {
        final FileSystem<?> fileSystem = ZipFileSystemOperations.create(export.getZipFile());
        final ImportIdMap idMap = getImportIdMap();
        BaseImportContext context = new FeatureImportContext(userService, idMap);
        FileHandleProvider provider = new FileHandleProvider() {
                @Override
                public FileHandle getFileHandle(String name, boolean internalFile, String... path) throws IOException {
                    // The prefix is built with the file system's separator character, so the path
                    // format does not depend on the platform.
                    String basePath = "global" + FileSystem.SEPARATOR_CHAR;
                    if (internalFile) {
                        basePath += ".FirstSpirit" + FileSystem.SEPARATOR_CHAR;
                    }
                    return fileSystem.obtain(basePath + ExportUtil.getPathName(name, path));
                }
            };
        ExportUtil.globalAnalyse(context, provider);
        _feature.getValidator().validateGlobalReferences(ExportUtil.getGlobalObjects(context), GlobalReferencesImporter.getGlobalReferences(context));
    }

    /**
     * Uses the same file handle scheme as globalAnalyse, but imports every GlobalExport kind and
     * then runs the after-import step for the same set.
     */
    private void globalImport(final ZipExportFile export, final UserService userService) throws IOException {
        final FileSystem<?> fileSystem = ZipFileSystemOperations.create(export.getZipFile());
        final ImportIdMap idMap = getImportIdMap();
        BaseImportContext context = new FeatureImportContext(userService, idMap);
        FileHandleProvider provider = new FileHandleProvider() {
                @Override
                public FileHandle getFileHandle(String name, boolean internalFile, String... path) throws IOException {
                    String basePath = "global" + FileSystem.SEPARATOR_CHAR;
                    if (internalFile) {
                        basePath += ".FirstSpirit" + FileSystem.SEPARATOR_CHAR;
                    }
                    return fileSystem.obtain(basePath + ExportUtil.getPathName(name, path));
                }
            };
        ExportUtil.globalImport(context, EnumSet.allOf(ExportUtil.GlobalExport.class), provider);
        ExportUtil.afterImport(context, EnumSet.allOf(ExportUtil.GlobalExport.class));
    }

    /**
     * Import context whose addGlobalFileInfo discards the info, so global file information is not
     * collected during feature import.
     */
    private static final class FeatureImportContext extends AbstractImportContext {
        FeatureImportContext(final UserService userService, final ImportIdMap idMap) {
            super(userService, idMap);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addGlobalFileInfo(GlobalImportFileInfo info) {
        }
    }

    /**
     * Walks the folder path from the store root. Each step looks up a child of the current parent
     * by class and node identifier. A missing child is created, installed under that parent and
     * then used as the next parent. Returns the last element, or the root when the path is empty.
     * Example: for path [A, B] where A exists and B does not, B is installed under A and returned.
     */
    private IDProvider getCreateInstallParent(IDProvider root, List<UpdateElementInfo<FeatureEntry>> path)
            throws LockException, IOException, ElementDeletedException, ElementMovedException {
        IDProvider parent = root;
        for (UpdateElementInfo<FeatureEntry> info : path) {
            String nodeIdentifier = info.getNodeIdentifier();
            // The asserts are only checked when assertions are enabled at runtime.
            assert nodeIdentifier != null;
            Class<? extends DefaultStoreElement> clazz = info.getElementClass();
            assert clazz != null;
            IDProvider element = FeatureUtil.getElementByNodeIdentifier(parent, clazz, nodeIdentifier);
            if (element == null) {
                info.setParent(parent);
                DefaultStoreElement newElement = (DefaultStoreElement) FeatureUtil.createImportElement(info);
                info.initTree(_feature, newElement);

                element = installStoreElement(info);
            }
            parent = element;
        }
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterStoreElementImport(StoreElement storeElement) {
        // Configures the imported element if it is a schema, and every schema below it found by
        // the recursive getChildren call.
        if (_schemaConfigurator != null) {
            if (storeElement instanceof SchemaImpl) {
                SchemaImpl schema = (SchemaImpl) storeElement;
                _schemaConfigurator.configure(schema);
            }
            for (SchemaImpl schema : storeElement.getChildren(SchemaImpl.class, true)) {
                _schemaConfigurator.configure(schema);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterExternalAttributeImport(StoreElement storeElement) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterImportData(StoreElement storeElement) {
    }

    @Override
    public void afterAdjustAttributes(final StoreElement storeElement) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImportElementCount(int count) {
    }

    /**
     * Collects REQUIRED_INCOMING_REFERENCE errors for the nodes the update tree would remove. In
     * hierarchic entries, nodes that FeatureUtil reports as lost-and-found compatible are skipped.
     */
    private static List<FeatureError> testRemoveObsoleteNodes(UpdateElementInfo<FeatureEntry> info) {
        List<FeatureError> errors = new ArrayList<FeatureError>();
        UpdateElementTree<FeatureEntry> updateTree = info.getUpdateTree();
        boolean hierarchic = info.getEntry().isHierarchic();
        for (UpdateElementNode<FeatureEntry> updateNode : updateTree.getRemoveNodes()) {
            IDProvider child = updateNode.getStoreElement();
            if (hierarchic && FeatureUtil.isLostAndFoundCompatible(child)) {
                continue;
            }
            errors.addAll(getRequiredIncomingReferencesErrors(child));
        }
        return errors;
    }

    /**
     * Produces at most one error per removed node. Its detail text lists every referencing
     * element, for example "Page1 (id=12), Page2 (id=40)".
     */
    private static List<FeatureError> getRequiredIncomingReferencesErrors(IDProvider child) {
        List<FeatureError> errors = new ArrayList<FeatureError>();
        List<IDProvider> references = FeatureUtil.getRequiredIncomingReferences(child);
        if (!references.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IDProvider reference : references) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(FeatureUtil.getName(reference)).append(" (id=").append(reference.getId()).append(')');
            }
            errors.add(new FeatureError(FeatureError.Code.REQUIRED_INCOMING_REFERENCE, FeatureUtil.getName(child), String.valueOf(child.getId()), sb.toString()));
        }
        return errors;
    }

    /**
     * Builds one info per entry id from the extra, regular and entity entries; a later put with
     * the same id replaces the earlier one. Folder paths are then resolved through this map, and
     * any folder entry outside these three sets throws IllegalStateException. Returns the regular
     * entries and the entity entries in the feature's order; extra entries only appear as folder
     * path members.
     */
    private static Pair<List<UpdateElementInfo<FeatureEntry>>, List<UpdateElementInfo<FeatureEntry>>> getUpdateElementInfos(final Feature feature) {
        Map<Long, UpdateElementInfo<FeatureEntry>> infoMap = new HashMap<Long, UpdateElementInfo<FeatureEntry>>();
        for (FeatureEntry entry : feature.getExtraEntries()) {
            infoMap.put(entry.getId(), new UpdateElementInfo<FeatureEntry>(entry, entry.getLocalElement()));
        }
        for (FeatureEntry entry : feature.getEntries()) {
            infoMap.put(entry.getId(), new UpdateElementInfo<FeatureEntry>(entry, entry.getLocalElement()));
        }
        for (FeatureEntry entry : feature.getEntityEntries()) {
            infoMap.put(entry.getId(), new UpdateElementInfo<FeatureEntry>(entry, entry.getLocalElement()));
        }
        for (UpdateElementInfo<FeatureEntry> info : infoMap.values()) {
            List<UpdateElementInfo<FeatureEntry>> folderPath = new ArrayList<UpdateElementInfo<FeatureEntry>>();
            for (FeatureEntry fe : info.getEntry().getFolderPath()) {
                UpdateElementInfo<FeatureEntry> ui = infoMap.get(fe.getId());
                if (ui == null) {
                    throw new IllegalStateException("Feature entry for id=" + fe.getId() + " not found");
                }
                folderPath.add(ui);
            }
            info.setFolderPath(folderPath);
        }
        List<UpdateElementInfo<FeatureEntry>> elements = new ArrayList<UpdateElementInfo<FeatureEntry>>();
        for (FeatureEntry featureEntry : feature.getEntries()) {
            elements.add(infoMap.get(featureEntry.getId()));
        }

        List<UpdateElementInfo<FeatureEntry>> entities = new ArrayList<UpdateElementInfo<FeatureEntry>>();
        for (FeatureEntry featureEntry : feature.getEntityEntries()) {
            entities.add(infoMap.get(featureEntry.getId()));
        }
        return new Pair<List<UpdateElementInfo<FeatureEntry>>, List<UpdateElementInfo<FeatureEntry>>>(elements, entities);
    }

    /**
     * Copies one info entry of the export per key, using the key string both as map key and as
     * lookup name.
     */
    private static void fillProperties(final Map<String, String> properties, final ZipExportFile export,
        final InfoProperties.Key<?>... keys) {
        for (InfoProperties.Key<?> key : keys) {
            properties.put(key.getKey(), export.getInfoEntry(key.getKey()));
        }
    }

    /**
     * Only ERROR-level problems count. Global problems and per-entry problems are gathered, and
     * one FeatureInstallException carrying both is thrown if either is non-empty.
     */
    private static void checkForErrors(Feature feature, List<UpdateElementInfo<FeatureEntry>> entries,
           List<UpdateElementInfo<FeatureEntry>> entities) throws FeatureInstallException
    {
        List<FeatureError> globalErrors = getErrors(feature.getErrors());
        Map<ElementReference, List<FeatureError>> entryErrors = new HashMap<ElementReference, List<FeatureError>>();
        for (UpdateElementInfo<FeatureEntry> entry : entries) {
            List<FeatureError> errors = getErrors(entry.getEntry().getErrors());
            if (!errors.isEmpty()) {
                entryErrors.put(entry.getEntry().getEntryReference(), errors);
            }
        }
        for (UpdateElementInfo<FeatureEntry> entry : entities) {
            if (entry.getEntry().getErrorsCount() > 0) {
                entryErrors.put(entry.getEntry().getEntryReference(), getErrors(entry.getEntry().getErrors()));
            }
        }
        if (!globalErrors.isEmpty() || !entryErrors.isEmpty()) {
            throw new FeatureInstallException(globalErrors, entryErrors);
        }
    }

    /**
     * Reports per-entry errors only, so the exception's global error list is null.
     */
    private static void checkRemoveObsoleteNodes(List<UpdateElementInfo<FeatureEntry>> entries) throws FeatureInstallException {
        Map<ElementReference, List<FeatureError>> entryErrors = new HashMap<ElementReference, List<FeatureError>>();
        for (UpdateElementInfo<FeatureEntry> entry : entries) {
            List<FeatureError> errors = getErrors(testRemoveObsoleteNodes(entry));
            if (!errors.isEmpty()) {
                entryErrors.put(entry.getEntry().getEntryReference(), errors);
            }
        }
        if (!entryErrors.isEmpty()) {
            throw new FeatureInstallException(null, entryErrors);
        }
    }

    /**
     * Keeps only ERROR-level entries, in their original order.
     */
    private static List<FeatureError> getErrors(Collection<FeatureError> sourceErrors) {
        List<FeatureError> errors = new ArrayList<FeatureError>();
        for (FeatureError error : sourceErrors) {
            if (error.getErrorLevel() == FeatureError.Level.ERROR) {
                errors.add(error);
            }
        }
        return errors;
    }

    /**
     * Maps local schema ids, collected from existing elements, to their layers. Imported schemas
     * whose id matches one of them get that layer back, and all others are passed on to the parent
     * configurator.
     */
    private static class FeatureSchemaConfigurator implements SchemaImportConfigurator {
        private final SchemaImportConfigurator _parentConfigurator;
        private final ImportIdMap _idMap;
        private final Map<Long, String> _schemaImportLayers;

        /**
         * Return a schema configurator for the prepared data from features.
         *
         * @param parent the configurator to use if the feature has no entry
         * @param idMap  the id map used to resolve schema uids
         */
        FeatureSchemaConfigurator(final SchemaImportConfigurator parent, final ImportIdMap idMap) {
            _parentConfigurator = parent;
            _idMap = idMap;
            _schemaImportLayers = new HashMap<Long, String>();
        }

        /**
         * Adds an schema element with their children to the configurator.
         *
         * @param element the store element to add
         */
        void addLayers(IDProvider element) {
            // A null element adds nothing; otherwise the element itself, if it is a schema, and
            // all its schema descendants are recorded.
            if (element != null) {
                if (element instanceof SchemaImpl) {
                    SchemaImpl schema = (SchemaImpl) element;
                    _schemaImportLayers.put(schema.getId(), schema.getLayer());
                }
                for (SchemaImpl schema : element.getChildren(SchemaImpl.class, true)) {
                    _schemaImportLayers.put(schema.getId(), schema.getLayer());
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void configure(SchemaImpl schema) {
            // When the uid has no id in the import map or no layer is recorded, the parent
            // configurator decides, if there is one. When a layer is found, the parent is not
            // consulted: the layer is set and the schema switches to SCHEMA export/import mode.
            Long id = _idMap.getId(schema.getUidType(), schema.getUid());
            String layer = id != null ? _schemaImportLayers.get(id) : null;
            if (layer == null) {
                // no layer known from the feature => use parent configurator
                if (_parentConfigurator != null) {
                    _parentConfigurator.configure(schema);
                }
            } else {
                schema.setLayer(layer);
                // enable schema export/import mode
                schema.setExportImportMode(SchemaImpl.ExportImportMode.SCHEMA);
            }
        }
    }

    /**
     * Resolves entity UUIDs through the gid registry and returns null when no entry is registered.
     */
    private static class FeatureEntityIdMap implements EntityIdMap {
        private final GidRegistry _gidRegistry;

        FeatureEntityIdMap(final GidRegistry gidRegistry) {
            _gidRegistry = gidRegistry;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Long getFsId(final String uuid) {
            // UUID.fromString throws IllegalArgumentException for a string that is not in UUID
            // form.
            EntityGidEntry entry = _gidRegistry.getEntityGidEntry(UUID.fromString(uuid));
            if (entry != null) {
                return entry.getEntityId();
            }
            return null;
        }
    }
}
