/*
 * Imports an exported file system into a project, installing new store elements and updating
 * existing ones within one update revision. parse reads the source, initialises and validates the
 * import elements, and checks global, project and schedule references, collecting errors into the
 * sync result. installGlobalFiles, installUpdate and afterImport then apply global files; element
 * installs, updates and root updates; obsolete-node removal; and entity import.
 * setCurrentImportElement sets _currentElement and _sourceLanguages before each step, and
 * addProblem, getInfos, getName and the target context all read them. Warnings and errors logged
 * through the context become problems recorded against the current element.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.BasicEntityInfo;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.RootFolder;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.EntityReference;
import de.galbevo.firstspirit.store.access.feature.ExportEntryInstaller;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.feature.InfoProperties;
import de.galbevo.firstspirit.store.access.feature.ReferenceMismatchException;
import de.galbevo.firstspirit.store.access.feature.TargetContext;
import de.galbevo.firstspirit.store.access.feature.TargetValidator;
import de.galbevo.firstspirit.store.access.feature.UpdateElementInfo;
import de.galbevo.firstspirit.store.access.feature.UpdateElementNode;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.importer.EntityImporter;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalReferencesImporter;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElementContext;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportFileSystemParser;
import de.galbevo.firstspirit.store.access.nexport.importer.ProjectReferencesImporter;
import de.galbevo.firstspirit.store.access.nexport.importer.ScheduleReferencesImporter;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;
import de.galbevo.firstspirit.store.access.templatestore.SubRoot;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportUpdateInstaller extends ExportEntryInstaller<ImportElement> implements TargetContext {

	/**
	 * Passed as the log source to every logWarning and logError call in this class.
	 */
	private static final Class<?> LOGGER = ImportUpdateInstaller.class;
	/**
	 * Key under which setCurrentImportElement publishes the current source languages as a context
	 * attribute.
	 */
	public static final String SOURCE_LANGUAGES_ATTRIBUTE = "sourceLanguages";

	private final ImportContext _context;
	private final List<Language> _sourceLanguages;

	/**
	 * Filled by installUpdate through addElementForImport with the flattened non-entity elements.
	 * isImportParent and initUpdateElementInfo consult it, so it must be built before either runs.
	 */
	private List<ImportElement> _importElements;
	/**
	 * Null until setCurrentImportElement first runs. addProblem drops problems while it is null,
	 * and getInfos and getName dereference it.
	 */
	private ImportElement _currentElement;

	ImportUpdateInstaller(ImportContext context) {
		super(new FileSystemSyncResultImpl());
		_context = context;
		_sourceLanguages = new ArrayList<Language>();
		// Only WARN and ERROR entries are turned into problems for the current element; every
		// other level is ignored here.
		_context.setLogListener(new LogListener() {

			public void addLogText(LogLevel logLevel, String source, String message, String[] stackTrace) {
				if (logLevel == LogLevel.WARN || logLevel == LogLevel.ERROR) {
					addProblem(message);
				}
			}
		});
	}

	@Override
	protected void addProblem(String message) {
		// A problem is attributed to the target element's id when one exists. Otherwise, for a
		// store-element source, it uses the id the import id map assigns. If that lookup fails, or
		// neither case applies, the message is silently dropped.
		if (_currentElement != null) {
			IDProvider targetElement = _currentElement.getTargetElement();
			if (targetElement != null) {
				getResult().addProblem(_currentElement.getStoreType(), targetElement.getId(), message);
			} else if (_currentElement.getSourceElement() instanceof AbstractStoreElement) {
				try {
					Long newId = _context.getImportIdMap().getNewId(_currentElement.getId());
					getResult().addProblem(_currentElement.getStoreType(), newId, message);
				} catch (RuntimeException ignore) {
				} catch (IOException ignore) {
				}
			}
		}
	}

	public FileSystemSyncResultImpl getResult() {
		// The cast holds because the constructor always hands the superclass a
		// FileSystemSyncResultImpl.
		return (FileSystemSyncResultImpl) super.getResult();
	}

	@Override
	public Class<?> getMappedClass(String className) throws ClassNotFoundException {
		return _context.getMappedClass(className);
	}

	@Override
	public IDProvider getLocalElementByGid(ElementReference reference) {
		return _context.getLocalElementByGid(reference);
	}

	@Override
	public ServerConnection getConnection() {
		return _context.getConnection();
	}

	@Override
	public Map<String, String> getInfos() {
		// Throws NullPointerException if called before any current element has been set.
		return _currentElement.getInfoProperties();
	}

	@Override
	public Project getProject() {
		return _context.getProject();
	}

	@Override
	public UserService getUserService() {
		return _context.getUserService();
	}

	@Override
	public boolean isReferenceBroken(ElementReference reference) throws ReferenceMismatchException {
		return _context.isReferenceBroken(reference);
	}

	@Override
	public boolean isReferenceBroken(EntityReference reference) throws ReferenceMismatchException {
		return _context.isReferenceBroken(reference);
	}

	@Override
	public void addLocalElement(ElementReference reference, IDProvider element) {
		// Registers the element both locally and in the shared context, so getLocalElementByGid,
		// which asks only the context, can find it.
		super.addLocalElement(reference, element);
		_context.addLocalElement(reference, element);
	}

	@Override
	public String getName() {
		return "ImportUpdate-" + _currentElement.getName();
	}

	@Override
	protected String getRevisionComment() {
		// A comment supplied by the context takes precedence; the superclass default is used only
		// when it is null.
		String revisionComment = _context.getRevisionComment();
		if (revisionComment != null) {
			return revisionComment;
		} else {
			return super.getRevisionComment();
		}
	}

	public List<Language> getSourceLanguages() {
		// Returns the live list, which setCurrentImportElement clears and refills for every
		// element, so callers see it change as the import proceeds.
		return _sourceLanguages;
	}

	public ImportIdMap getImportIdMap() {
		return _context.getImportIdMap();
	}

	public List<ImportElement> parse(FileSystem<?> sourceFileSystem) throws IOException {
		// Clears elements left over from an earlier parse so they are not validated or imported
		// again.
		_context.clearImportElements();
		FileSystemSyncResultImpl result = getResult();
		ImportFileSystemParser parser = new ImportFileSystemParser(_context);
		parser.parse(sourceFileSystem);
		List<ImportElement> rootElements = parser.getRootElements();
		for (ImportElement rootElement : rootElements) {
			ExportUtil.initImportElement(_context, rootElement);
		}
		// Validates every element the context holds after the roots have been initialised, not
		// only the roots, and collects each element's errors.
		for (ImportElement element : _context.getImportElements()) {
			element.validate();
			result.addErrors(element.getErrors());
		}
		ExportUtil.globalAnalyse(_context, getGlobalFileProvider(sourceFileSystem));
		// No element is current yet, so the target context is built with a new ZipInfoMap.
		// setCurrentImportElement later replaces it with one built from the element's info
		// properties.
		setTargetContext(new ImportElementContext(_context, new ZipInfoMap()));
		TargetValidator validator = new TargetValidator(getContext());
		// Computed once and reused for both the global-reference and the schedule named-reference
		// checks below.
		Set<NamedObjectReference> globalObjects = ExportUtil.getGlobalObjects(_context);
		result.addGlobalErrors(validator.validateGlobalReferences(globalObjects, GlobalReferencesImporter.getGlobalReferences(_context)));
		result.addGlobalErrors(validator.validateProjectReferences(ProjectReferencesImporter.getProjectElementReferences(_context)));
		result.addGlobalErrors(validator.validateGlobalReferences(globalObjects, ScheduleReferencesImporter.getScheduleNamedReferences(_context)));
		result.addGlobalErrors(validator.validateScheduleReferences(ScheduleReferencesImporter.getScheduleElementReferences(_context)));
		return rootElements;
	}

	void installGlobalFiles(FileSystem<?> sourceFileSystem) throws IOException {
		// Only the global constraints configured for IMPORT_UPDATE are imported; the same set is
		// used again by afterImport.
		Set<ExportUtil.GlobalExport> constraints = _context.getImportParameters().getGlobalSyncConstraints(ElementSyncState.IMPORT_UPDATE);
		ExportUtil.globalImport(_context, constraints, getGlobalFileProvider(sourceFileSystem));
		for (ExportUtil.GlobalExport constraint : constraints) {
			SyncLoggingContext.get().serCurrentGlobalExport(SyncLoggingContext.Operation.IMPORT_GLOBAL_FILES, constraint);
			// A missing "Global" entry surfaces as FileNotFoundException, an IOException, and
			// aborts the loop. A null source info means the constraint is skipped without marking
			// any property as modified.
			GlobalExportSourceInfo sourceInfo = SyncUtil.getGlobalExportSourceInfo(_context, constraint, sourceFileSystem.obtain("Global"));
			if (sourceInfo != null) {
				_context.addSourceInfo(sourceInfo, true);
				PropertiesTransportOptions.ProjectPropertyType apiType = constraint.getApiType();
				// Checked only when assertions are enabled.
				assert apiType != null;
				getResult().addModifiedProjectProperty(apiType);
			}
		}
	}

	void afterImport() throws IOException {
		// Uses the same IMPORT_UPDATE constraint set as installGlobalFiles, so both calls operate
		// on the same global exports.
		Set<ExportUtil.GlobalExport> constraints = _context.getImportParameters().getGlobalSyncConstraints(ElementSyncState.IMPORT_UPDATE);
		ExportUtil.afterImport(_context, constraints);
	}

	final FileSystemSyncResultImpl installUpdate(List<ImportElement> importElements) throws IOException, ElementDeletedException, LockException, ElementMovedException {
		// Runs the update for plain import elements without any root update step.
		return installUpdate(null, importElements);
	}

	final FileSystemSyncResultImpl installUpdate(List<ImportElement> rootElements, List<ImportElement> importElements) throws IOException, ElementDeletedException, LockException, ElementMovedException {
		// When both lists are null or empty, the result is returned without creating a revision or
		// taking any locks.
		if (isEmpty(rootElements, importElements)) {
			return getResult();
		}
		_importElements = new ArrayList<ImportElement>();
		List<ImportElement> importEntities = new ArrayList<ImportElement>();
		// Entity elements are set aside and imported last. All other elements are flattened so
		// that root and sub-root containers contribute only their descendants.
		for (ImportElement importElement : importElements) {
			if (importElement.isEntityElement()) {
				importEntities.add(importElement);
			} else {
				addElementForImport(importElement);
			}
		}

		// A current element must exist before revision work starts, because getName and getInfos
		// dereference it. The first entry of importElements is used, or else the first root. The
		// emptiness check above guarantees that one list is non-empty, so getFirstElement does not
		// throw here.
		setCurrentImportElement(getFirstElement(importElements, rootElements));

		// Created outside the try, so if creating it fails, neither commit nor unlock runs.
		createUpdateRevision();
		try {

		// Sorts by store-type score so that template store elements come first and site store
		// elements last. Collections.sort is stable, so elements of the same type keep their input
		// order.
		Collections.sort(_importElements, new ImportElementComparator());
		for (ImportElement importElement : _importElements) {
			// Starts at each element's root so that ancestors get update info, and missing
			// ancestor containers are installed, before the element itself. Already-initialised
			// elements return immediately, so shared roots are processed once.
			initUpdateElementInfo(null, importElement.getRoot());
		}

		for (ImportElement importElement : _importElements) {
			// lockElement only registers Lock objects without calling lock() on them; the
			// inherited lock() is then called once, after all of them are registered.
			lockElement(importElement);
		}
		lock();

		for (ImportElement importElement : _importElements) {
			// Foreign target nodes from each update tree that are not locked yet are locked one by
			// one and registered with addLock, like the element locks.
			for (UpdateElementNode<ImportElement> targetNode : getUpdateElementInfo(importElement).getUpdateTree().getForeignTargetNodes()) {
				IDProvider targetElement = targetNode.getStoreElement();
				if (!targetElement.isLocked()) {
					Lock lock = new Lock(targetElement, true);
					lock.lock();
					addLock(lock);
				}
			}
		}

		List<ImportElement> installElements = new ArrayList<ImportElement>();
		List<ImportElement> updateElements = new ArrayList<ImportElement>();
		// Elements without a target are installed and the rest are updated. Every install runs
		// before any update, and each group keeps the sorted order.
		for (ImportElement importElement : _importElements) {
			IDProvider targetElement = importElement.getTargetElement();
			if (targetElement == null) {
				installElements.add(importElement);
			} else {
				updateElements.add(importElement);
			}
		}
		for (ImportElement importElement : installElements) {
			SyncLoggingContext.get().setCurrentImportElement(SyncLoggingContext.Operation.IMPORT_INSTALL_NEW, importElement);
			installElement(importElement);
		}
		for (ImportElement importElement : updateElements) {
			SyncLoggingContext.get().setCurrentImportElement(SyncLoggingContext.Operation.IMPORT_UPDATE, importElement);
			updateElement(importElement);
		}

		// Roots are updated only after all elements are installed and updated. Extra root elements
		// are skipped, but they still become the current element.
		if (rootElements != null) {
			for (ImportElement rootElement : rootElements) {
				SyncLoggingContext.get().setCurrentImportElement(SyncLoggingContext.Operation.IMPORT_UPDATE_ROOT, rootElement);
				if (!rootElement.isExtraElement()) {
					updateRootElement(rootElement);
				}
			}
		}

		// Obsolete nodes are removed only after all installs, updates and root updates have run.
		for (ImportElement importElement : _importElements) {
			SyncLoggingContext.get().setCurrentImportElement(SyncLoggingContext.Operation.IMPORT_DELETE_OBSOLETE, importElement);
			removeObsoleteElements(importElement);
		}

		// When entity import is switched off, the entity elements collected above are ignored.
		if (_context.getImportParameters().getImportEntities()) {
			for (ImportElement entityElement : importEntities) {
				SyncLoggingContext.get().setCurrentImportElement(SyncLoggingContext.Operation.IMPORT_ENTITIES_IMPORT, entityElement);
				importEntities(entityElement);
			}
		}

		} finally {
			// The revision is committed before the locks are released, also when a step above
			// throws.
			try {
				commitUpdateRevision();
			} finally {
				// The inner finally releases the locks even when the commit itself throws.
				unlock();
			}
		}
		return getResult();
	}

	private void updateRootElement(ImportElement rootElement) throws IOException, LockException, ElementDeletedException, ElementMovedException {
		// Ensures the root has update info and a target. A root that still has no target fails
		// with IllegalStateException instead of being saved.
		setCurrentImportElement(rootElement);
		if (!rootElement.isUpdateElementInfoInitialized()) {
			initUpdateElementInfo(null, rootElement);
		}
		DefaultStoreElement targetElement = (DefaultStoreElement) rootElement.getTargetElement();
		if (targetElement == null) {
			throw new IllegalStateException("Root element not initialized: " + rootElement);
		}
		if (!targetElement.isLocked()) {
			// Locks the root target if it is not already locked, registering the lock so the final
			// unlock covers it. The second argument is false here, whereas element locks pass
			// true.
			Lock lock = new Lock(targetElement, false);
			lock.lock();
			addLock(lock);
		}
		for (Importer importer : ExportUtil.STORE_ELEMENT_IMPORTERS) {
			importer.rootUpdate(_context, rootElement);
		}
		// Every store-element importer applies its root update before the target is saved once in
		// the shared update revision. Source infos are then recorded for the root and its whole
		// subtree.
		targetElement.save(getUpdateRevision(), true, true, false);
		addElementSourceInfos(rootElement, rootElement.getTargetElement());
	}

	private void addElementForImport(ImportElement importElement) {
		// Root and sub-root containers are never added themselves; only their non-container
		// descendants are. For example, root -> sub-root -> page adds only the page.
		if (importElement.isRootElement() || importElement.isSubRootElement()) {
			for (ImportElement child : importElement.getChildren()) {
				addElementForImport(child);
			}
		} else {
			_importElements.add(importElement);
		}
	}

	private void initUpdateElementInfo(IDProvider parent, ImportElement element) throws LockException, ElementMovedException, ElementDeletedException, IOException {
		// Returns at once if update info already exists, so repeated calls from several import
		// elements are harmless.
		if (element.isUpdateElementInfoInitialized()) {
			return;
		}
		IDProvider root = ExportUtil.initTargetElement(_context, element);
		IDProvider target = element.getTargetElement();
		// Without an explicit parent, an existing target's own parent is used; otherwise the root
		// returned by initTargetElement is used.
		if (parent == null) {
			if (target != null) {
				parent = target.getParent();
			} else {
				parent = root;
			}
		}
		UpdateElementInfo<ImportElement> info = element.initUpdateElementInfo(root, parent);
		boolean isImportElement = _importElements.contains(element);
		// An ancestor of some import element is installed here when it has no target and is
		// importable. Import elements themselves fail isImportParent and are installed later by
		// installElement.
		if (target == null && isImportable(element) && isImportParent(element)) {
			// Install
			element.initTree(_context);
			target = installStoreElement(info);
			element.setTargetElement(target);
		}
		for (ImportElement childElement : element.getChildren()) {
			// Children receive this element's target as their parent, which is the freshly
			// installed one when an install just happened.
			initUpdateElementInfo(target, childElement);
		}
		// Only flattened import elements get their access children linked and their tree built.
		// This happens after the children have been initialised.
		if (isImportElement) {
			element.linkAccessChildren();
			element.initTree(_context);
		}
	}

	private boolean isImportParent(ImportElement element) {
		// False for any element that is itself in the import list; otherwise true once some import
		// element reports it as its parent.
		if (!_importElements.contains(element)) {
			for (ImportElement importElement : _importElements) {
				if (importElement.isParent(element)) {
					return true;
				}
			}
		}
		return false;
	}

	private void lockElement(ImportElement element) {
		IDProvider targetElement = element.getTargetElement();
		// An existing target is locked directly with flag true. A new element instead locks its
		// install parent with flag false; with no parent, nothing is locked.
		if (targetElement != null) {
			addLock(new Lock(targetElement, true));
		} else {
			// Create
			UpdateElementInfo<ImportElement> updateElementInfo = getUpdateElementInfo(element);
			IDProvider installParent = updateElementInfo.getParent();
			if (installParent != null) {
				addLock(new Lock(installParent, false));
			}
		}
	}

	private void installElement(ImportElement element) throws LockException, ElementMovedException, ElementDeletedException, IOException {
		setCurrentImportElement(element);
		// Install
		IDProvider targetElement = installStoreElement(getUpdateElementInfo(element));
		// Records source infos for the new element and its subtree. The parent's info is recorded
		// again afterwards to capture the changed child positions.
		addElementSourceInfos(element, targetElement);
		// Update Positions
		addElementSourceInfo(element.getParent());
	}

	private void updateElement(ImportElement element) throws LockException, ElementMovedException, ElementDeletedException, IOException {
		setCurrentImportElement(element);
		// Update
		UpdateElementInfo<ImportElement> info = getUpdateElementInfo(element);
		// Records source infos from the element's existing target, then from each descendant's own
		// target.
		updateStoreElement(info);
		addElementSourceInfos(element, element.getTargetElement());
	}

	private void addElementSourceInfos(ImportElement element, IDProvider targetElement) {
		// Elements without a target are skipped, but their children are still visited.
		if (targetElement != null) {
			_context.addElementSourceInfo(targetElement, element, true);
		}
		for (ImportElement child : element.getChildren()) {
			addElementSourceInfos(child, child.getTargetElement());
		}
	}

	private void addElementSourceInfo(ImportElement element) {
		// Tolerates a null element or a missing target by doing nothing.
		if (element != null) {
			IDProvider target = element.getTargetElement();
			if (target != null) {
				_context.addElementSourceInfo(target, element, true);
			}
		}
	}

	private void removeObsoleteElements(ImportElement element) throws IOException, LockException, ElementDeletedException, ElementMovedException {
		setCurrentImportElement(element);
		// Remove obsolete elements
		removeObsoleteNodes(getUpdateElementInfo(element));
	}

	/**
	 * Removes obsolete target elements.
	 *
	 * @param element current import element
	 * @throws IOException If an error occurs
	 * @throws LockException If an error occurs
	 * @throws ElementDeletedException If an error occurs
	 * @throws ElementMovedException If an error occurs
	 */
	void removeObsoleteTargetElements(ImportElement element) throws IOException, LockException, ElementDeletedException, ElementMovedException {
		// Elements synchronised as IMPORT_UPDATE return at once, so their whole subtree is left
		// untouched.
		SyncLoggingContext.get().setCurrentImportElement(SyncLoggingContext.Operation.IMPORT_POST_DELETE_OBSOLETE, element);
		if (element.getElementSync() == ElementSyncState.IMPORT_UPDATE) {
			return;
		}
		// Only elements flagged as containing all children may lose target children. Any target
		// child that is not a root, not a lost-and-found folder and not matched by an import child
		// is removed.
		if (element.isAllChildren()) {
			IDProvider targetElement = element.getTargetElement();
			if (targetElement != null) {
				// Collects the targets of import children, so the target children can be matched
				// against them by identity in the set.
				Set<IDProvider> importChildren = new HashSet<IDProvider>();
				for (ImportElement importChild : element.getChildren()) {
					IDProvider childTarget = importChild.getTargetElement();
					if (childTarget != null) {
						importChildren.add(childTarget);
					}
				}
				for (IDProvider targetChild : targetElement.getChildren(IDProvider.class)) {
					if (!FeatureUtil.isRoot(targetChild)
							&& !FeatureUtil.isLostAndFoundFolder(targetChild)
							&& !importChildren.contains(targetChild)) {
						removeObsoleteNode(null, targetChild, element.isHierarchic());
					}
				}
			}
		}
		// Recurses into every import child, whether or not this element removed anything.
		for (ImportElement child : element.getChildren()) {
			removeObsoleteTargetElements(child);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void moveToLostAndFound(UpdateElementNode<ImportElement> node, IDProvider child) throws IOException {
		// The parent import element is captured before the move, so its source info can be
		// re-recorded once the child has left it.
		try {
			ImportElement parent = null;
			if (node != null) {
				parent = getParent(node.getEntry());
			}
			super.moveToLostAndFound(node, child);
			if (parent != null) {
				addElementSourceInfo(parent);
			}
		} catch (LockException e) {
			// Lock and move failures are logged as warnings and the import continues; a deleted
			// element is ignored silently.
			_context.logWarning(constructMessage("move", child, e), LOGGER);
		} catch (ElementMovedException e) {
			_context.logWarning(constructMessage("move", child, e), LOGGER);
		} catch (ElementDeletedException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeObsoleteNode(IDProvider node, List<IDProvider> references) {
		// Lock failures and IllegalStateException are logged as warnings; an already-deleted node
		// is ignored. Other runtime exceptions still propagate.
		try {
			super.removeObsoleteNode(node, references);
		} catch (LockException e) {
			_context.logWarning(constructMessage("delete", node, e), LOGGER);
		} catch (ElementDeletedException e) {
		} catch (IllegalStateException e) {
			_context.logWarning(e.getMessage(), LOGGER);
		}
	}

	private String constructMessage(String type, IDProvider node, Exception e) {
		// Produces, for example, "Unable to delete element 'home' (<uid type>, id=42) -
		// <exception>". The uid part is used only when the node has one; otherwise the store type
		// is shown.
		if (node.hasUid()) {
			return "Unable to " + type + " element '" + node.getUid() + "' (" + node.getUidType() + ", id=" + node.getId() + ") - " + e;
		} else {
			return "Unable to " + type + " element id=" + node.getId() + " (" + node.getStore().getType() + ") - " + e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void targetAdjust(long sourceId, IDProvider targetParentElement, IDProvider targetElement) throws IOException {
		// The superclass runs first. If the source id maps to an import element, that element
		// receives the target and every common importer, then every store-element importer,
		// adjusts it.
		super.targetAdjust(sourceId, targetParentElement, targetElement);
		ImportElement importElement = _context.getEntry(sourceId);
		if (importElement != null) {
			importElement.setTargetElement(targetElement);
			for (Importer importer : ExportUtil.COMMON_IMPORTERS) {
				// Each importer is wrapped separately, so one importer's runtime failure is only
				// logged and later importers still run.
				importerTargetAdjus(targetParentElement, importElement, importer);
			}
			for (Importer importer : ExportUtil.STORE_ELEMENT_IMPORTERS) {
				importerTargetAdjus(targetParentElement, importElement, importer);
			}
		}
	}

	private void importerTargetAdjus(IDProvider targetParentElement, ImportElement importElement, Importer importer) throws IOException {
		try {
			importer.targetAdjust(_context, importElement, targetParentElement);
		} catch (RuntimeException e) {
			String message = e.getMessage();
			// Falls back to toString when the exception carries no message, so a warning is always
			// logged.
			if (message == null) {
				message = e.toString();
			}
			_context.logWarning(message, LOGGER);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void targetImport(long sourceId, IDProvider targetElement) throws IOException {
		// Unlike targetAdjust, runtime failures from importers here propagate to the caller.
		super.targetImport(sourceId, targetElement);
		ImportElement importElement = _context.getEntry(sourceId);
		if (importElement != null) {
			importElement.setTargetElement(targetElement);
			for (Importer importer : ExportUtil.COMMON_IMPORTERS) {
				importer.targetImport(_context, importElement);
			}
			for (Importer importer : ExportUtil.STORE_ELEMENT_IMPORTERS) {
				importer.targetImport(_context, importElement);
			}
		}
	}

	private void importEntities(ImportElement entityElement) throws IOException {
		try {
			setCurrentImportElement(entityElement);
			DefaultStoreElement targetElement = null;
			// The schema target is taken from the context entry with the same id when one exists;
			// otherwise it is resolved through initTargetElement.
			ImportElement schemaEntry = _context.getEntry(entityElement.getId());
			if (schemaEntry != null) {
				targetElement = (DefaultStoreElement) schemaEntry.getTargetElement();
			}
			if (targetElement == null) {
				targetElement = (DefaultStoreElement) ExportUtil.initTargetElement(_context, entityElement);
			}
			if (targetElement == null) {
				// Thrown inside the try, so the outer catch logs it as an error and the remaining
				// entity elements still import.
				throw new IllegalStateException("Schema '" + entityElement.getNodeIdentifier() + "' not found");
			}
			// All adjust calls, common importers first and then entity importers, run before the
			// target is set and the import calls begin.
			for (Importer importer : ExportUtil.COMMON_IMPORTERS) {
				DefaultStoreElement parent = targetElement.getParent();
				assert parent != null;
				importer.targetAdjust(_context, entityElement, parent);
			}
			for (Importer importer : ExportUtil.ENTITY_IMPORTERS) {
				DefaultStoreElement parent = targetElement.getParent();
				assert parent != null;
				importer.targetAdjust(_context, entityElement, parent);
			}
			entityElement.setTargetElement(targetElement);
			for (Importer importer : ExportUtil.COMMON_IMPORTERS) {
				importer.targetImport(_context, entityElement);
			}
			for (Importer importer : ExportUtil.ENTITY_IMPORTERS) {
				importer.targetImport(_context, entityElement);
			}
			_context.addElementSourceInfo(targetElement, entityElement, true);
			Set<BasicEntityInfo> createdEntities = EntityImporter.getCreatedEntities(_context);
			Set<BasicEntityInfo> changedEntities = EntityImporter.getChangedEntities(_context);
			// Entities created in this import are reported only as imported. For example, created
			// {A} and changed {A, B} give imported {A} and updated {B}.
			changedEntities.removeAll(createdEntities);
			addImportedEntityInfos(createdEntities);
			addUpdatedEntityInfos(changedEntities);
		} catch (RuntimeException e) {
			// Any runtime failure stops this entity element only; it is logged with its name and
			// the installUpdate loop continues.
			_context.logError("Error importing '" + entityElement.getName() + "' entities - " + e, e, LOGGER);
		}
	}

	private void setCurrentImportElement(ImportElement element) {
		// The language list is rebuilt from scratch for every element. Abbreviations the admin
		// service cannot resolve are skipped, so the list may be empty.
		_currentElement = element;
		_sourceLanguages.clear();
		AdminService adminService = _context.getAdminService();
		InfoProperties infos = new InfoProperties(_context, _currentElement.getInfoProperties());
		String[] languages = infos.getValue(InfoProperties.PROJECT_LANGUAGES);
		if (languages != null) {
			for (String abbreviation : languages) {
				Language language = adminService.getLanguage(abbreviation);
				if (language != null) {
					_sourceLanguages.add(language);
				}
			}
		}
		// The target context is replaced on every switch of element, so later reference resolution
		// uses this element's info properties.
		setTargetContext(new ImportElementContext(_context, _currentElement.getInfoProperties()));
		_context.setAttribute(SOURCE_LANGUAGES_ATTRIBUTE, _sourceLanguages);
	}

	private static boolean isImportable(ImportElement importElement) {
		// Stores, root folders and sub roots are never installed. An element whose class is
		// unknown (null) counts as importable.
		Class<?> elementClass = importElement.getStoreElementClass();
		if (elementClass != null) {
			if (Store.class.isAssignableFrom(elementClass)
					|| RootFolder.class.isAssignableFrom(elementClass)
					|| SubRoot.class.isAssignableFrom(elementClass)) {
				return false;
			}
		}
		return true;
	}

	private static UpdateElementInfo<ImportElement> getUpdateElementInfo(ImportElement element) {
		UpdateElementInfo<ImportElement> updateElementInfo = element.getUpdateElementInfo();
		// Fails fast when an element is used before initUpdateElementInfo has run for it.
		if (updateElementInfo == null) {
			throw new IllegalStateException("UpdateElementInfo null for element: " + element.getName());
		}
		return updateElementInfo;
	}

	private static ImportElement getParent(ImportElement element) {
		if (element != null) {
			return element.getParent();
		} else {
			return null;
		}
	}

	private static boolean isEmpty(List<?>... elementLists) {
		// True only when every list is null or empty; for example, (null, empty list) gives true.
		for (List<?> elements : elementLists) {
			if (elements != null && !elements.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static ImportElement getFirstElement(List<ImportElement>... elementLists) {
		// Returns the first entry of the first non-empty list, checking the lists in argument
		// order.
		for (List<ImportElement> elements : elementLists) {
			if (elements != null && !elements.isEmpty()) {
				return elements.get(0);
			}
		}
		throw new IllegalArgumentException("Empty elements");
	}

	static FileHandleProvider getGlobalFileProvider(final FileSystem<?> sourceFileSystem) {
		// Maps a global file request to a path under "Global", prefixing internal file names with
		// "FS_". A missing file yields null rather than an exception.
		return (name, internalFile, path) -> {
			try {
				String nExportPath;
				if (internalFile) {
					nExportPath = ExportUtil.getPathName("FS_" + name, path);
				} else {
					nExportPath = ExportUtil.getPathName(name, path);
				}
				return sourceFileSystem.obtain("Global" + FileSystem.SEPARATOR_CHAR + nExportPath);
			} catch (FileNotFoundException e) {
				return null;
			}
		};
	}

	/**
	 * Compares the store types by the import order.
	 *
	 */
	private static class ImportElementComparator implements Comparator<ImportElement> {

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(ImportElement e1, ImportElement e2) {
			// Scores lie between 1 and 7, so the subtraction cannot overflow. For example,
			// TEMPLATESTORE against PAGESTORE gives 1 - 5 = -4, so the template element sorts
			// first.
			return score(e1.getStoreType()) - score(e2.getStoreType());
		}

		/**
		 * Returns the scores for a store type.
		 *
		 * @param store type used for calculation the import order
		 * @return the scores for a store type
		 */
		static int score(Store.Type store) {
			// Any store type not listed scores 7 and sorts after the site store.
			switch (store) {
				case TEMPLATESTORE:
					return 1;
				case MEDIASTORE:
					return 2;
				case CONTENTSTORE:
					return 3;
				case GLOBALSTORE:
					return 4;
				case PAGESTORE:
					return 5;
				case SITESTORE:
					return 6;
			}
			return 7;
		}
	}
}
