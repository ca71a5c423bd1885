/*
 * Adds import-side state to the sync context: resolving references from import data to local
 * elements, and collecting global import file infos and file handles. getLocalElement tries the
 * GID registry first, then the uid or store path, then a generic lookup, and caches each element
 * it finds. Each cached element also records id, uid and project id mappings in the ImportIdMap,
 * adds reverse source mappings and registers the GID. The ExportDeleteObsoleteFiles attribute
 * decides whether a reference mismatch is thrown or only logged.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.feature.ReferenceMismatchException;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalImportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AbstractImportContext extends AbstractContext implements BaseImportContext {
	private static final Class<?> LOGGER = AbstractImportContext.class;

	private final ImportIdMap _idMap;
	private final Map<ElementReference, IDProvider> _localElements;
	private final Map<String, GlobalImportFileInfo> _globalFileInfos;
	private final Map<ExportUtil.GlobalExport, List<FileHandle>> _globalFiles;

	protected AbstractImportContext(final UserService userService, final ImportIdMap idMap) {
		// A null registry makes AbstractContext create one for this project and session.
		this(userService, idMap, null);
	}

	AbstractImportContext(final UserService userService, final ImportIdMap idMap,
						  final GidRegistry gidRegistry) {
		super(userService, gidRegistry);
		_idMap = idMap;
		_localElements = new HashMap<ElementReference, IDProvider>();
		_globalFileInfos = new TreeMap<String, GlobalImportFileInfo>();
		_globalFiles = new EnumMap<ExportUtil.GlobalExport, List<FileHandle>>(ExportUtil.GlobalExport.class);
	}

	@Override
	public ImportIdMap getImportIdMap() {
		return _idMap;
	}

	@Override
	public IDProvider getLocalElement(final ElementReference reference) {
		// Only elements that were found are cached, so an unresolved reference is looked up again
		// on each call.
		if (_localElements.containsKey(reference)) {
			return _localElements.get(reference);
		}
		IDProvider element = null;
		try {
			if (reference instanceof IdProviderReference) {
				final IdProviderReference idReference = ((IdProviderReference) reference);
				element = getLocalElementByGid(idReference);
				if (element != null) {
					addLocalElement(reference, element);
					return element;
				}

				// With a uid type, the element is found by uid. With only a store type: a root
				// class gives the store itself, a sub-root class gives the store's first child of
				// that class, and any other class is searched by node identifier under the first
				// child of the root class, or under the store if there is none.
				if (idReference.getUidType() != null) {
					element = FeatureUtil.getElement(this, idReference);
				} else if (idReference.getStoreType() != null) {
					final Store store = getUserService().getStore(idReference.getStoreType(), false);
					final Class<? extends IDProvider> elementClass = (Class<? extends IDProvider>) idReference.getElementClass();
					if (ExportUtil.isRootElement(elementClass)) {
						element = store;
					} else if (ExportUtil.isSubRootElement(elementClass)) {
						element = store.getChildren(elementClass, true).getFirst();
					} else {
						final Class<? extends StoreElement> rootClass = idReference.getRootClass();
						StoreElement searchRoot = null;
						if (rootClass != null) {
							searchRoot = store.getChildren(rootClass, true).getFirst();
						}
						if (searchRoot == null) {
							searchRoot = store;
						}
						element = FeatureUtil.getElementByNodeIdentifier(searchRoot, elementClass, idReference.getUid());
					}
				}
			}
			// Fallback for other reference kinds and for lookups above that found nothing.
			if (element == null) {
				element = FeatureUtil.getElement(this, reference);
			}
			addLocalElement(reference, element);
		} catch (ReferenceMismatchException e) {
			if (!isExportDeleteObsoleteFiles()) {
				throw e;
			}
			logDebug(e.getMessage(), LOGGER);
		}
		return element;
	}

	@Override
	public void addGlobalFileInfo(final GlobalImportFileInfo info) {
		// Keyed by path name, so an info with the same path replaces the earlier one, and
		// getGlobalImportFileInfos returns infos in path-name order.
		_globalFileInfos.put(ExportUtil.getPathName(info.getPath(), info.getName()), info);
	}

	@Override
	public List<GlobalImportFileInfo> getGlobalImportFileInfos() {
		return new ArrayList<GlobalImportFileInfo>(_globalFileInfos.values());
	}

	@Override
	public void addGlobalFileHandle(final ExportUtil.GlobalExport type, final FileHandle file) {
		// Handles are appended in call order, each kind having its own list.
		final List<FileHandle> files = _globalFiles.computeIfAbsent(type, k -> new ArrayList<FileHandle>());
		files.add(file);
	}

	@Override
	public List<FileHandle> getGlobalFileHandles(final ExportUtil.GlobalExport type) {
		// Returns the stored list itself, not a copy, or an immutable empty list when no handle
		// was added for the kind.
		final List<FileHandle> files = _globalFiles.get(type);
		if (files != null) {
			return files;
		}
		return Collections.emptyList();
	}

	/**
	 * Checks whether the import runs as part of an export operation
	 */
	public boolean isExportOperation() {
		// Only an attribute equal to Boolean.TRUE counts; a missing or non-Boolean value gives
		// false.
		return Boolean.TRUE.equals(getAttribute("ExportOperation"));
	}

	/**
	 * Checks whether obsolete files should be deleted
	 */
	public boolean isExportDeleteObsoleteFiles() {
		return Boolean.TRUE.equals(getAttribute("ExportDeleteObsoleteFiles"));
	}

	void addLocalElement(final ElementReference reference, final IDProvider element) {
		if (element != null) {
			_localElements.put(reference, element);
			fillIdMap(reference, element);
		}
	}

	/**
	 * Records the reference id to element long id in the import map, the reverse target-to-source
	 * id, the uid when the element has one, and project ids in both directions when both sides
	 * have one. It then binds the element to the reference's GID.
	 */
	private void fillIdMap(final ElementReference reference, final IDProvider element) {
		final ImportIdMap idMap = getImportIdMap();
		idMap.addId(reference.getId(), element.getLongID());
		addSourceId(element.getId(), reference.getId());
		if (element.hasUid()) {
			idMap.addUid(element.getUidType(), element.getUid(), element.getId());
		}
		if (reference.getProjectId() != null && element instanceof ProjectIdProvider) {
			final long projectId = ((ProjectIdProvider) element).getProjectId();
			idMap.addProjectId(reference.getProjectId(), projectId);
			addSourceProjectId(projectId, reference.getProjectId());
		}
		if (reference instanceof IdProviderReference) {
			getCreateElementGid(element, ((IdProviderReference) reference).getGid());
		}
	}
}
