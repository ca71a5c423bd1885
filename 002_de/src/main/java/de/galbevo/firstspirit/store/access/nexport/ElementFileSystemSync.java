package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.feature.FeatureError;
import de.galbevo.firstspirit.store.access.feature.FeatureInstallResultImpl;
import de.galbevo.firstspirit.store.access.feature.TargetValidator;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.exporter.FilesInfoExporter;
import de.galbevo.firstspirit.store.access.nexport.exporter.ImportInfoExporter;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalImportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalReferencesImporter;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElementContext;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportFileSystemParser;
import de.galbevo.firstspirit.store.access.nexport.importer.ProjectReferencesImporter;
import de.galbevo.firstspirit.store.access.nexport.importer.ScheduleReferencesImporter;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementModifiedState;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalModifiedState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalPropertyElement;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.sync.StateUpdater;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ElementFileSystemSync provides operations to build, use the module or pib export file system.
 */
public class ElementFileSystemSync {

    private static final Class<?> LOGGER = ElementFileSystemSync.class;
    /**
     * The export directory file system.
     */
    private final FileSystem<?> _fileSystem;
    /**
     * The export parameters.
     */
    private final ExportParameters _exportParameters;
    /**
     * The global export constrains.
     */
    private final EnumSet<PropertiesTransportOptions.ProjectPropertyType> _globalConstrains;
    /**
     * The import errors.
     */
    private final Set<FeatureError> _errors;
    /**
     * The errors of global references analyse.
     */
    private final Set<FeatureError> _globalErrors;
    /**
     * The user service of created export file system.
     */
    private final UserService _exportUserService;
    /**
     * The import parameters.
     */
    private ImportParameters _importParameters;
    /**
     * The import context of the export file system.
     */
    private ImportContext _context;
    /**
     * The listener to display the progress.
     */
    private BackgroundActionListener _listener;
    /**
     * The import elements of the export file system.
     */
    private ImportElement[] _rootImportElements;
    /**
     * The GID registry of the exported file system.
     */
    private GidRegistry _gidRegistry;

    /**
     * Creates a new ElementFileSystemSync with the given parameters.
     *
     * @param exportUserService The user service of the target project.
     * @param importUserService The user service of the current/source project.
     * @param fileSystem        The file system to export to and import from.
     * @param listener          The listener to display the progress.
     * @param gidRegistry       The GID registry of the exported file system.
     */
    ElementFileSystemSync(UserService exportUserService, UserService importUserService,
            FileSystem<?> fileSystem, BackgroundActionListener listener, GidRegistry gidRegistry) {
        // The two-argument constructor runs first, so the default export parameters exist before
        // the project id and the import context are set on them.
        this(fileSystem, exportUserService);
        _gidRegistry = gidRegistry;
        setListener(listener);
        _exportParameters.setProjectId(exportUserService.getProject().getId());
        // A fresh ImportParameters is used here, so a later call to init replaces both the
        // parameters and the context built from them.
        init(importUserService, new ImportParameters(), gidRegistry);
    }

    /**
     * Creates a new ElementFileSystemSync with the given parameters.
     *
     * @param fileSystem        The file system to export to and import from.
     * @param exportUserService The user service of the target project.
     */
    public ElementFileSystemSync(FileSystem<?> fileSystem, UserService exportUserService) {
        _fileSystem = fileSystem;
        _exportUserService = exportUserService;
        _exportParameters = new ExportParameters();
        _exportParameters.setExportParents(true);
        _exportParameters.setExportChildren(true);
        _exportParameters.setDeleteMode(ExportParameters.DeleteMode.OBSOLETE_FILES);
        _exportParameters.setGlobalSchemaExportMode(ExportParameters.SchemaExportMode.NO_ENTITIES);
        _errors = new TreeSet<>();
        _globalErrors = new TreeSet<>();
        _globalConstrains = EnumSet.noneOf(PropertiesTransportOptions.ProjectPropertyType.class);
    }

    /**
     * Initializes the file system import service.
     *
     * @param importUserService The user service of the current/source project.
     * @param importParameters  The import ImportParameters.
     */
    public void init(UserService importUserService, ImportParameters importParameters) {
        // Without a GID registry the import context is built with null; only the package
        // constructor passes one through.
        init(importUserService, importParameters, null);
    }

    /**
     * Initializes the file system import service.
     *
     * @param importUserService The user service of the current/source project.
     * @param importParameters  The import ImportParameters.
     * @param gidRegistry       The GID registry of the exported file system.
     */
    public void init(UserService importUserService, ImportParameters importParameters, GidRegistry gidRegistry) {
        _importParameters = importParameters;
        _context = new ImportContext(importUserService, _importParameters, gidRegistry);
    }

    /**
     * Sets the listener to display the synchronisation progress.
     *
     * @param listener The listener to display the progress.
     */
    public void setListener(BackgroundActionListener listener) {
        _listener = listener;
    }

    /**
     * Updates the synchronisation states of all import elements.
     *
     * @throws IOException Cancels the process.
     */
    public void refresh() throws IOException {
        // The context is emptied first so that elements from an earlier parse do not survive a
        // second refresh.
        _context.clearImportElements();
        ImportFileSystemParser parser = new ImportFileSystemParser(_context);
        parser.parse(_fileSystem);
        List<ImportElement> rootElements = parser.getRootElements();
        for (ImportElement rootElement : rootElements) {
            ExportUtil.initImportElement(_context, rootElement);
        }

        // Validation errors are rebuilt on every refresh; doImportUpdate refuses to run while any
        // of them has level ERROR.
        _errors.clear();
        for (ImportElement element : _context.getImportElements()) {
            element.validate();
            _errors.addAll(element.getErrors());
        }

        // Global analysis must come after every root element is initialised, because the global
        // and schedule references read below are taken from the context it fills.
        ExportUtil.globalAnalyse(_context, ImportUpdateInstaller.getGlobalFileProvider(_fileSystem));

        TargetValidator validator = new TargetValidator(new ImportElementContext(_context, new ZipInfoMap()));
        Set<NamedObjectReference> globalObjects = ExportUtil.getGlobalObjects(_context);
        // Errors are collected in a local set first and only then swapped into the field, so the
        // field always holds the result of one complete analysis.
        Set<FeatureError> globalErrors = new TreeSet<>();
        globalErrors.addAll(validator.validateGlobalReferences(globalObjects,
                GlobalReferencesImporter.getGlobalReferences(_context)));
        globalErrors.addAll(validator.validateProjectReferences(
                ProjectReferencesImporter.getProjectElementReferences(_context)));
        globalErrors.addAll(validator.validateGlobalReferences(globalObjects,
                ScheduleReferencesImporter.getScheduleNamedReferences(_context)));
        globalErrors.addAll(validator.validateScheduleReferences(
                ScheduleReferencesImporter.getScheduleElementReferences(_context)));
        _globalErrors.clear();
        _globalErrors.addAll(globalErrors);

        // The sync defaults are derived from the modified states, so StateUpdater has to run
        // before setDefaultElementSync.
        StateUpdater.setStates(_context, rootElements);
        for (ImportElement element : rootElements) {
            setDefaultElementSync(element);
        }
        // Setting this array marks the sync as refreshed; every public entry point calls refresh
        // while it is still null.
        _rootImportElements = rootElements.toArray(new ImportElement[rootElements.size()]);

        _globalConstrains.clear();
        _globalConstrains.addAll(ExportUtil.GlobalExport.toApiTypes(parser.getGlobalExports()));
        // Passing null means no global property type is marked DELETE; only setGlobalConstrains
        // supplies types that were dropped.
        calculateGlobalSync(null);
    }

    /**
     * Gets the root import elements of the export file system.
     *
     * @return The root import elements of the export file system.
     * @throws IOException If the file system import cannot be started.
     */
    public ImportElement[] getRootImportElements() throws IOException {

        if (_rootImportElements == null) {
            refresh();
        }
        return _rootImportElements;
    }

    /**
     * Picks a default sync action from the modified state, recursing into children. Stores and
     * template or global root folders never sync. A conflict, with both external and local
     * changes, gets no sync. An external change on a non-extra element, or an element that is
     * missing locally, is imported. A local change on a non-extra element is exported. In all
     * other cases the existing state is kept.
     */
    private static void setDefaultElementSync(ImportElement element) {

        ElementModifiedState state = element.getElementState();
        Class<? extends IDProvider> elementClass = element.getStoreElementClass();
        assert elementClass != null;
        if (Store.class.isAssignableFrom(elementClass)
                || RootFolder.class.isAssignableFrom(elementClass)
                || de.galbevo.firstspirit.access.store.globalstore.RootFolder.class.isAssignableFrom(elementClass)) {
            element.setElementSync(ElementSyncState.NO_SYNC);
        }
        else if ((state.isExternalModified() && state.isLocalElementModified())) {
            element.setElementSync(ElementSyncState.NO_SYNC);
        }
        else if ((state.isExternalModified() && !element.isExtraElement()) || state.isLocalElementNotFound()) {
            element.setElementSync(ElementSyncState.IMPORT_UPDATE);
        }
        else if (state.isLocalElementModified() && !element.isExtraElement()) {
            element.setElementSync(ElementSyncState.EXPORT);
        }

        // Children are handled before the parent check below, so a moved or reordered child can
        // override whatever the parent chose above with IMPORT_UPDATE.
        for (ImportElement child : element.getChildren()) {
            setDefaultElementSync(child);
            if (!element.isExtraElement()
                    && child.getElementState().isPathOrSiblingModified()) {
                // child position has changed
                element.setElementSync(ElementSyncState.IMPORT_UPDATE);
            }
        }
    }

    /**
     * Exports all input elements during the next synchronisation.
     *
     * @param element The element to export.
     */
    void addExportElement(IDProvider element) {
        _exportParameters.addElement(element);
    }

    /**
     * Exports the entities for the specified schema during the next synchronisation.
     *
     * @param schema The schema the entities exposing.
     * @param entity The entity to export.
     */
    void addExportEntity(Schema schema, Entity entity) {
        // The schema itself is added as an export element as well, so its entities have an owner
        // in the export.
        _exportParameters.addElement(schema);
        _exportParameters.addExportEntity(schema, entity);
    }

    /**
     * Sets the global synchronize constrains.
     *
     * @param constrains The global synchronize constrains.
     * @throws IOException Cancels the process.
     */
    void setGlobalConstrains(EnumSet<PropertiesTransportOptions.ProjectPropertyType> constrains) throws IOException {

        if (_rootImportElements == null) {
            refresh();
        }
        // The old set is copied before it is cleared. Types that were selected before but are not
        // selected now become DELETE entries. For example, old {A,B} and new {B} give a delete set
        // of {A}.
        EnumSet<PropertiesTransportOptions.ProjectPropertyType> deleteConstrains = _globalConstrains.clone();
        _globalConstrains.clear();
        if (constrains != null) {
            _globalConstrains.addAll(constrains);
        }
        deleteConstrains.removeAll(_globalConstrains);
        calculateGlobalSync(deleteConstrains);
    }

    /**
     * Gets the global export properties information.
     *
     * @return The global export informations for this synchronisation process.
     * @throws IOException Cancels the process.
     */
    public List<GlobalPropertyElement> getGlobalElements() throws IOException {
        if (_rootImportElements == null) {
            refresh();
        }
        return _exportParameters.getGlobalExports();
    }

    /**
     * Performs the synchronisation process.
     *
     * @return The {@link SyncResult synchronisation result} with informations about exported and deleted elements.
     * @throws IOException             Cancels the process.
     * @throws LockException           if any elements can not be locked for exporting or importing.
     * @throws ElementDeletedException if any element is deleted in the repository during import.
     * @throws ElementMovedException   if any element is moved in the repository during import.
     */
    SyncResult performSync() throws IOException, LockException, ElementDeletedException, ElementMovedException {

        // The order matters. Export writes files, delete removes obsolete directories, and the
        // import then runs against the updated file system.
        final int exportCount = doExport();
        final int deleteCount = doDelete();
        final FeatureInstallResultImpl result = doImportUpdate();

        return new SyncResult(exportCount, deleteCount, result);
    }

    /**
     * Export the current store elements and store elements of the file system which are modified.
     *
     * @return The number of exported elements.
     * @throws IOException Cancels the process, if the file system cannot be accessed.
     */
    protected int doExport() throws IOException {

        final FileSystemExporter exporter = createFileSystemExporter();
        assert _rootImportElements != null;
        for (ImportElement element : _rootImportElements) {
            // Directories of elements that moved and are marked EXPORT are removed before the
            // export writes them at their new path; otherwise the old copy would stay behind.
            deleteMovedElements(element);
        }

        exporter.setListener(_listener);
        exporter.doExport();

        // The count is the number of export elements plus every entity listed per schema. For
        // example, 3 elements and 2 schemas with 4 and 1 entities give 8.
        int exportCount = _exportParameters.getElements().size();
        for (Collection<EntityIdentifier> entities : _exportParameters.getExportEntities().values()) {
            exportCount += entities.size();
        }
        // The exporter's source infos are merged back so that later import and state checks see
        // what was just written.
        _context.addSourceInfos(exporter.getContext(), true);
        return exportCount;
    }

    private FileSystemExporter createFileSystemExporter() throws IOException {

        if (_rootImportElements == null) {
            refresh();
        }

        List<IDProvider> exportElements = new ArrayList<>();
        // Elements marked EXPORT are added to the shared export parameters, so repeated calls add
        // them again to the same parameter object.
        for (ImportElement element : _rootImportElements) {
            addExportElements(exportElements, element);
        }

        for (IDProvider exportElement : exportElements) {
            _exportParameters.addElement(exportElement);
        }

        final FileSystemExporter exporter = new FileSystemExporter(_exportUserService, _exportParameters,
                _fileSystem, _gidRegistry);
        // The exporter is seeded with the source ids already known to the import context.
        exporter.getContext().addSourceIds(_context);
        return exporter;
    }

    private static void addExportElements(List<IDProvider> exportElements, ImportElement element) {

        // Once an element is marked for export its subtree is not visited, because exporting the
        // element covers its children.
        if (element.getElementSync() == ElementSyncState.EXPORT) {
            IDProvider targetElement = element.getTargetElement();
            assert targetElement != null;
            exportElements.add(targetElement);
        }
        else {
            for (ImportElement child : element.getChildren()) {
                addExportElements(exportElements, child);
            }
        }
    }

    private void deleteMovedElements(ImportElement element) throws IOException {

        if (element.getElementState().isPathModified() && element.getElementSync() == ElementSyncState.EXPORT) {
            // The directory deleted is the parent of the element's first file, which assumes the
            // element has at least one file.
            FileHandle dir = element.getFiles().get(0).getParent();
            if (dir != null && dir.exists()) {
                Logging.logDebug("Deleting obsolete directory: " + dir.getPath(), LOGGER);
                dir.delete();
            }
        }
        else {
            for (ImportElement child : element.getChildren()) {
                deleteMovedElements(child);
            }
        }
    }

    /**
     * Delete all obsolete store elements from directory and elements deleted from store.
     *
     * @return The number of deleted elements.
     * @throws IOException Cancels the process, if the file system cannot be accessed.
     */
    int doDelete() throws IOException {
        if (_rootImportElements == null) {
            refresh();
        }
        int deleteCount = 0;
        for (ImportElement root : _rootImportElements) {
            deleteCount += deleteElements(_context, root);
        }
        // A root element left with no children after the first pass is itself marked DELETE and
        // removed in a second pass.
        for (ImportElement root : _rootImportElements) {
            if (root.isRootElement() && root.getChildren().isEmpty()) {
                root.setElementSync(ElementSyncState.DELETE);
                deleteCount += deleteElements(_context, root);
            }
        }
        return deleteCount;
    }

    private static int deleteElements(ImportContext context, ImportElement element) throws IOException {

        int counter = 0;
        if (element.getElementSync() == ElementSyncState.DELETE) {
            context.removeSourceInfos(element);
            FileHandle dir = element.getFiles().get(0).getParent();
            if (dir != null && dir.exists()) {
                dir.delete();
            }
            element.delete();
            counter++;
        }
        else {
            // The children are copied because element.delete() in the recursion can change the
            // live child list while it is being iterated.
            final List<ImportElement> children = new ArrayList<>(element.getChildren());
            for (ImportElement child : children) {
                counter += deleteElements(context, child);
            }
        }
        return counter;
    }

    /**
     * Sets the mapper to map OE content layers of imported elements.
     *
     * @param layerMapper The mapper to map OE content layers of imported elements.
     */
    public void setLayerMapper(LayerMapper layerMapper) {
        _importParameters.setLayerMapper(layerMapper);
    }

    /**
     * Import the marked elements to the store elements.
     *
     * @return The error level result of the target validator analysis.
     * @throws IOException           Cancels the process, if the file system cannot be accessed.
     * @throws LockException         if any elements can not be locked for exporting or importing.
     * @throws ElementDeletedException if any element is deleted in the repository during import.
     * @throws ElementMovedException if any element is moved in the repository during import.
     * @throws ValidationException   if the import file system has validation errors.
     */
    public FileSystemSyncResultImpl doImportUpdate()
            throws IOException, LockException, ElementDeletedException, ElementMovedException, ValidationException {

        if (_rootImportElements == null) {
            refresh();
        }
        // The import stops with a ValidationException if any element error or global-reference
        // error has level ERROR; warnings do not block it.
        checkValidationErrors();

        final ImportUpdateInstaller installer = new ImportUpdateInstaller(_context);
        // Global files are installed, and afterImport is run, only when the import parameters
        // carry an IMPORT_UPDATE global sync constraint.
        if (_importParameters.hasGlobalSyncConstraint(ElementSyncState.IMPORT_UPDATE)) {
            installer.installGlobalFiles(_fileSystem);
        }

        List<ImportElement> importElements = new ArrayList<>();
        List<ImportElement> modifiedRootElements = new ArrayList<>();
        for (ImportElement element : _rootImportElements) {
            addImportElements(modifiedRootElements, importElements, element);
        }

        FileSystemSyncResultImpl result = installer.installUpdate(modifiedRootElements, importElements);

        if (_importParameters.hasGlobalSyncConstraint(ElementSyncState.IMPORT_UPDATE)) {
            installer.afterImport();
        }

        // removes the obsolete elements in the target project
        // if these elements were deleted in the import file system
        for (ImportElement element : _rootImportElements) {
            installer.removeObsoleteTargetElements(element);
        }

        // The revision is committed only after the element install and the removal of obsolete
        // elements.
        installer.commitUpdateRevision();

        // write imported source infos and files infos
        ImportInfoExporter.exportSourceInfos(_context, _fileSystem);
        FilesInfoExporter.exportFilesInfos(_context, _fileSystem);

        // Global reference errors are added to the result only when some global import entries
        // exist.
        if (!_importParameters.getGlobalImports().isEmpty()) {
            result.addGlobalErrors(_globalErrors);
        }

        return result;
    }

    /**
     * Gets the context of the export file system.
     *
     * @return The context of the export file system.
     */
    ImportContext getImportContext() {
        return _context;
    }

    /**
     * The global state of each selected type is worked out from four sources: what was imported,
     * what the local project would export now, what is in the file system's Global directory, and
     * the import file meta infos. Dropped types are marked DELETE. IOException is rethrown
     * unchecked as IOError.
     */
    private void calculateGlobalSync(EnumSet<PropertiesTransportOptions.ProjectPropertyType> deleteConstrains) {
        try {
            EnumSet<ExportUtil.GlobalExport> constraints = ExportUtil.GlobalExport.from(_globalConstrains);
            EnumSet<ExportUtil.GlobalExport> obsoleteConstraints;
            if (deleteConstrains != null) {
                obsoleteConstraints = ExportUtil.GlobalExport.from(deleteConstrains);
            }
            else {
                obsoleteConstraints = EnumSet.noneOf(ExportUtil.GlobalExport.class);
            }

            Map<ExportUtil.GlobalExport, GlobalExportSourceInfo> imported = new EnumMap<>(ExportUtil.GlobalExport.class);
            for (ExportUtil.GlobalExport constraint : constraints) {
                for (GlobalExportSourceInfo info : _context.getGlobalSourceInfos()) {
                    if (info.getConstraintType() == constraint) {
                        imported.put(constraint, info);
                    }
                }
            }

            Map<ExportUtil.GlobalExport, GlobalExportSourceInfo> local = new EnumMap<>(ExportUtil.GlobalExport.class);
            if (_exportUserService != null && !constraints.isEmpty()) {
                // A throwaway exporter is created only to compute the local hashes. As a side
                // effect it adds EXPORT elements to the export parameters.
                final ExportContext exportContext = createFileSystemExporter().getContext();
                exportContext.setAttribute("Exported_Global_Properties", constraints);
                for (ExportUtil.GlobalExport constraint : constraints) {
                    GlobalExportSourceInfo info = SyncUtil.getGlobalExportSourceInfo(exportContext, constraint);
                    if (info != null) {
                        local.put(constraint, info);
                    }
                }
            }

            Map<ExportUtil.GlobalExport, GlobalExportSourceInfo> exported = new EnumMap<>(ExportUtil.GlobalExport.class);
            if (!constraints.isEmpty()) {
                final FileHandle globalDir = _fileSystem.obtain("Global" + FileSystem.SEPARATOR_CHAR);
                for (ExportUtil.GlobalExport constraint : constraints) {
                    GlobalExportSourceInfo info = SyncUtil.getGlobalExportSourceInfo(_context, constraint, globalDir);
                    if (info != null) {
                        exported.put(constraint, info);
                    }
                }
            }

            Map<ExportUtil.GlobalExport, GlobalExportSourceInfo> exportedMeta = new EnumMap<>(ExportUtil.GlobalExport.class);
            if (!constraints.isEmpty()) {
                final List<GlobalImportFileInfo> importFileInfos = _context.getGlobalImportFileInfos();
                for (ExportUtil.GlobalExport constraint : constraints) {
                    GlobalExportSourceInfo info = SyncUtil.getGlobalExportSourceInfo(_context, constraint,
                            importFileInfos);
                    if (info != null) {
                        exportedMeta.put(constraint, info);
                    }
                }
            }

            List<GlobalPropertyElement> elements = new ArrayList<>();
            for (ExportUtil.GlobalExport constraint : constraints) {
                // A type that is still selected is taken out of the obsolete set, so it is never
                // both synced and deleted.
                obsoleteConstraints.remove(constraint);
                GlobalModifiedState state = new GlobalModifiedState();
                GlobalExportSourceInfo localState = local.get(constraint);
                // If nothing exists locally, the state counts as an external change. If nothing is
                // in the file system, it counts as a local change. If there is no imported record,
                // it counts as external. Otherwise the newer lastModified wins when the hashes
                // differ.
                if (localState == null) {
                    state.setExternalModified(true);
                }
                else {
                    GlobalExportSourceInfo exportState = exported.get(constraint);
                    if (exportState == null) {
                        state.setLocalModified(true);
                    }
                    else {
                        GlobalExportSourceInfo importState = imported.get(constraint);
                        if (importState == null) {
                            state.setExternalModified(true);
                        }
                        else if (isModified(localState, exportState)) {
                            if (localState.getLastModified() > exportState.getLastModified()) {
                                state.setLocalModified(true);
                            }
                            else {
                                state.setExternalModified(true);
                            }
                        }
                        GlobalExportSourceInfo exportMetaState = exportedMeta.get(constraint);
                        if (exportMetaState != null) {
                            // This marks whether the files in the Global directory differ from
                            // what their meta infos recorded.
                            state.setExternalFilesModified(isModified(exportState, exportMetaState));
                        }
                    }
                }
                GlobalPropertyElement element = new GlobalPropertyElement(constraint, state);
                elements.add(element);
                // An external change takes precedence over a local one when choosing the sync
                // state.
                if (element.getModifiedState().isExternalModified()) {
                    element.setSyncState(ElementSyncState.IMPORT_UPDATE);
                }
                else if (element.getModifiedState().isLocalModified()) {
                    element.setSyncState(ElementSyncState.EXPORT);
                }
            }
            for (ExportUtil.GlobalExport constraint : obsoleteConstraints) {
                GlobalPropertyElement element = new GlobalPropertyElement(constraint, new GlobalModifiedState());
                element.setSyncState(ElementSyncState.DELETE);
                elements.add(element);
            }
            _exportParameters.setGlobalExports(elements);
            _importParameters.setGlobalImports(elements);

            StringBuilder sb = new StringBuilder();
            sb.append("Global properties synchronisation");
            for (GlobalPropertyElement element : elements) {
                if (element.isModified() || element.hasSyncAction()) {
                    sb.append("; ");
                    sb.append(element.toDebugString());
                }
            }
            Logging.logInfo(sb.toString(), LOGGER);
        }
        catch (IOException e) {
            throw new IOError(e);
        }
    }

    private void checkValidationErrors() {
        if (hasErrors(_errors) || hasErrors(_globalErrors)) {
            throw new ValidationException("Error importing file system - ", _errors, _globalErrors);
        }
    }

    private static void addImportElements(List<ImportElement> modifiedRootElements,
                                          List<ImportElement> importElements, ImportElement element) {

        if ((element.isRootElement() || element.isSubRootElement()) && element.getElementState().isModified()) {
            modifiedRootElements.add(element);
        }
        if (element.getElementSync() == ElementSyncState.IMPORT_UPDATE) {
            importElements.add(element);
        }
        else {
            for (ImportElement child : element.getChildren()) {
                addImportElements(modifiedRootElements, importElements, child);
            }
        }
    }

    /**
     * Two infos are treated as modified when their file hashes differ, compared with array content
     * equality.
     */
    private static boolean isModified(GlobalExportSourceInfo state1, GlobalExportSourceInfo state2) {
        return !Arrays.equals(state1.getFilesHash(), state2.getFilesHash());
    }

    private static boolean hasErrors(Collection<FeatureError> errors) {
        for (FeatureError error : errors) {
            if (error.getErrorLevel() == FeatureError.Level.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds information off an export and delete operations.
     */
    public static class SyncResult {

        private final int _exportCount;
        private final int _deleteCount;
        private final FeatureInstallResultImpl _result;

        private SyncResult(int exportCount, int deleteCount, FeatureInstallResultImpl result) {
            _exportCount = exportCount;
            _deleteCount = deleteCount;
            _result = result;
        }

        /**
         * @return The number of exported store elements.
         */
        public int getExportCount() {
            return _exportCount;
        }

        /**
         * @return The number of deleted store elements and obsolete files.
         */
        public int getDeleteCount() {
            return _deleteCount;
        }

        /**
         * @return The result of the import update operation.
         */
        public FeatureInstallResultImpl getImportUpdateResult() {
            return _result;
        }
    }
}
