/*
 * Works out, for one exported zip entry, which source nodes must be imported into a target store,
 * then plans the locks for them and runs the import. The constructor groups the entry's external
 * attributes by source id, takes the source-to-target id map from the subscription, builds a copy
 * of the attributes keyed by target id, and walks the source tree through initProcessList. The
 * walk drops excluded nodes and maps ids, falling back to uid where no mapping exists. It rejects
 * type mismatches, finds conflicts from the target's "pp" attribute, and removes up-to-date nodes
 * from _entries. getNodesToLock and processEntries both iterate the resulting _entries set.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.service.ppool.util.LockSaveHelper;
import de.galbevo.firstspirit.service.ppool.util.LockSaveType;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ImportProcessList {
	final PackageImporter _importer;
	final PPoolLogger _logger;
	final ImportIdMapping _idMapping;
	/**
	 * Source nodes still to import: seeded with the root, added to when a node or a direct child
	 * changed, and removed when a node is excluded or up to date.
	 */
	final Set<DefaultStoreElement/*source node*/> _entries;
	final Store _store;
	private final ZipExportFileEntry _zipExportFileEntry;
	final Map<Long/*source id*/, Long/*target id*/> _sourceId2targetId;
	/**
	 * External attributes re-keyed by target id; passed to mapByUid and update alongside the
	 * source-keyed map.
	 */
	final Map<Long/*target id*/, Map<?, ?>> _targetId2sourceExtAttributeMap;
	final Map<Long/*source id*/, Map<?, ?>> _sourceId2externalAttributeMap;
	/**
	 * Shared across calls: for each target id, the source ids already mapped onto it, used to warn
	 * when several sources hit one target.
	 */
	private final HashMap<Long/*target id*/, Collection<Long /*source ids*/>> _mappedIds;

	ImportProcessList(PackageImporter importer, Store targetStore, ZipExportFileEntry zipExportFileEntry, HashMap<Long, Collection<Long>> mappedIds) throws IOException {
		_importer = importer;
		_logger = importer.getLogger();
		_idMapping = importer.getIdMapping();
		_entries = new HashSet<>();
		_store = targetStore;
		_zipExportFileEntry = zipExportFileEntry;
		_sourceId2externalAttributeMap = new HashMap<>();
		_mappedIds = mappedIds;

		final DefaultStoreElement sourceElement = _zipExportFileEntry.getStoreElement();
		// The connection is cast to ServerConnection to get the class mapper that
		// getExternalAttributes needs.
		DefaultStoreElement.flattenExternalAttributeMap(_sourceId2externalAttributeMap, sourceElement, _zipExportFileEntry.getExternalAttributes(((ServerConnection) targetStore.getUserService().getConnection()).getClassMapper()));
		_sourceId2targetId = importer.getSubscription().fs_access_103();

		// Only source ids that already have a target id get an entry here; unmapped ids are
		// skipped.
		_targetId2sourceExtAttributeMap = new HashMap<>(_sourceId2externalAttributeMap.size());
		for (Map.Entry<Long, Map<?, ?>> sourceId2extMapEntry : _sourceId2externalAttributeMap.entrySet()) {
			final Long targetId = _sourceId2targetId.get(sourceId2extMapEntry.getKey());
			if (targetId != null) {
				_targetId2sourceExtAttributeMap.put(targetId, sourceId2extMapEntry.getValue());
			}
		}
		// The root goes in before the walk so that initProcessList can take it out again if it is
		// excluded or up to date.
		_entries.add(sourceElement);
		initProcessList(sourceElement, sourceElement.getParent());
	}

	/**
	 * An entry whose target exists gets a lock on that target, with both lock types NON_RECURSIVE;
	 * otherwise the importer's insertion root is locked, with a null second type. Example: source
	 * 10 mapped to existing target 42 locks 42, while unmapped source 11 locks its insertion root.
	 * Entries sharing one insertion root collapse into one map key.
	 */
	Map<IDProvider, LockSaveHelper> getNodesToLock() {
		final Map<IDProvider, LockSaveHelper> result = new HashMap<>();
		for (DefaultStoreElement sourceElement : _entries) {
			final Long srcId = sourceElement.getLongID();
			final Long targetId = _sourceId2targetId.get(srcId);
			if (targetId != null) {
				final IDProvider targetElement = _store.getStoreElement(targetId);
				if (targetElement != null) {
					result.put(targetElement, new LockSaveHelper(LockSaveType.NON_RECURSIVE, LockSaveType.NON_RECURSIVE));
					continue;
				}
			}
			result.put(_importer.getInsertionRoot(_store, sourceElement, _zipExportFileEntry), new LockSaveHelper(LockSaveType.NON_RECURSIVE, null));
		}
		return result;
	}

	void processEntries() throws IOException, LockedException {
		for (DefaultStoreElement sourceElement : _entries) {
			final Long srcId = sourceElement.getLongID();
			final Long targetId = _sourceId2targetId.get(srcId);
			if (targetId != null) {
				final DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId);
				if (targetElement != null) {
					_importer.update(sourceElement, targetElement, _zipExportFileEntry, _targetId2sourceExtAttributeMap);
				}
			}
			// Runs for every entry, including those just updated, not only for entries without a
			// target.
			_importer.importNonExistingNodes(sourceElement, _store, _zipExportFileEntry, _sourceId2externalAttributeMap);
		}
	}

	void initProcessList(DefaultStoreElement sourceElement, DefaultStoreElement sourceParent) {
		if (_importer.isExcluded(sourceElement.getId())) {
			_logger.logInfo("skipping excluded source node " + PPoolUtil.getNodeLogString(sourceElement, false));
			// The element's own parent is preferred; the caller's sourceParent covers elements
			// whose getParent returns null.
			StoreElement parent = sourceElement.getParent();
			if (parent == null) {
				parent = sourceParent;
			}
			if (parent != null) {
				// Detaching the node, and returning before the child walk, keeps the excluded node
				// and its whole subtree out of the import.
				parent.removeChild(sourceElement);
			}
			_entries.remove(sourceElement);
			return;
		}

		if (sourceElement instanceof Page) {
			_importer.initSectionToPageRevisionMapping((Page) sourceElement);
		}

		// The cast to Object lets this instanceof compile even if the compiler treats
		// DefaultStoreElement and SchemaImpl as unrelated classes.
		if ((Object) sourceElement instanceof SchemaImpl) {
			_importer.checkLayer((Schema) sourceElement, PPoolUtil.getAttribute(sourceElement, "layer"));
		}

		final Long sourceId = sourceElement.getLongID();
		Long targetId = _sourceId2targetId.get(sourceId);
		// Only a warning: the source is still mapped and recorded against the same target below.
		if (targetId != null && _mappedIds.containsKey(targetId)) {
			final Collection<Long> longs = _mappedIds.get(targetId);
			_logger.logWarning("target with id=" + targetId + " is mapped from source with id=" + sourceId + ", but is already mapped from the following source ids [" + StringUtil.implode(longs, ",") + ']');
		}
		if (targetId == null && _idMapping.shouldMapByUid(sourceElement)) {
			targetId = _idMapping.mapByUid(sourceElement, _store, _sourceId2externalAttributeMap, _targetId2sourceExtAttributeMap, sourceId, null);
		}

		if (targetId != null) {

			final Collection<Long> mappedIds = _mappedIds.computeIfAbsent(targetId, aLong -> new ArrayList<>());
			mappedIds.add(sourceId);

			DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId);
			// A stale id mapping is retried by uid, passing the old target id; the result replaces
			// targetId only when it is non-null and differs.
			if (targetElement == null && _idMapping.shouldMapByUid(sourceElement)) {
				_logger.logError("could not find mapped target element with id=" + targetId + " for source id=" + sourceId + " in store " + _store.getType().getName() + " try to map by uid");
				final Long mappedTargetId = _idMapping.mapByUid(sourceElement, _store, _sourceId2externalAttributeMap, _targetId2sourceExtAttributeMap, sourceId, targetId);
				if (mappedTargetId != null && !Objects.equal(mappedTargetId, targetId)) {
					targetElement = (DefaultStoreElement) _store.getStoreElement(mappedTargetId);
					targetId = mappedTargetId;
				}
			}
			if (targetElement != null) {
				// Exact class equality, so a subclass also counts as a mismatch, and the exception
				// aborts the whole walk.
				if (!Objects.equal(targetElement.getClass(), sourceElement.getClass())) {
					throw new IllegalStateException("type mismatch - type of source element " + PPoolUtil.getNodeLogString(sourceElement, false) + '[' + sourceElement.getTagName() + ':' + sourceElement.getElementType() + "] doesn't match type of target node " + PPoolUtil.getNodeLogString(targetElement, false) + '[' + targetElement.getTagName() + ':' + targetElement.getElementType() + ']');
				}
				_idMapping.initProjectId(sourceElement, targetElement);

				// map page bodies
				if (targetElement instanceof Page && sourceElement instanceof Page) {
					_idMapping.mapBodies(sourceElement, targetElement);
				}

				final String pp = PPoolUtil.getAttribute(targetElement, "pp");
				// Without a "pp" attribute, package pool items count as changed and other elements
				// do not.
				boolean changed = sourceElement instanceof PackagePoolItem; // disables the check for other store elements than package items
				if (pp != null) {
					// Changed means pp does not end with a comma plus the source revision.
					// Example: source revision 18 and pp ending ",17" gives changed; if pp also
					// contains ":1," a conflict node is set up.
					changed = !pp.endsWith(',' + _importer.getRevision(sourceElement, true)); // changed by export
					boolean modified = pp.contains(":1,"); // changed on target system
					boolean blocked = pp.contains(":2,"); // import copy is blocked
					if (changed) {
						if (modified) {
							_importer.initConflictNode(targetElement, _store, sourceElement, sourceId);
						} else if (blocked) {
							_importer.handleCopy(targetElement, sourceElement, _store, sourceId, true); // status='changed' and blocked -> print log and import copy
						}
					} else if (modified) {
						_importer.initConflictNode(targetElement, _store, sourceElement, sourceId); // status='modified'
					} else {
						_logger.logInfo(_store.getType().getName() + " node '" + PPoolUtil.getNodeLogName(sourceElement) + "' (source id " + sourceElement.getId() + ", target id " + targetElement.getId() + ") is up to date");    //NON-NLS
						// The node may still be re-added below if a direct child has changed.
						markUpToDate(sourceElement, targetId);
					}
				}

				_importer.updateSiblings(sourceElement, sourceParent);

				// A node whose own content is current stays in the set when any direct child is
				// unmapped, lacks a target or has a different revision.
				if (changed || checkChildrenSourceChanged(sourceElement)) {
					_entries.add(sourceElement);
				} else {
					markUpToDate(sourceElement, targetId);
				}

			} else {
				// Stale mapping: the delete info for the old target id is removed and the old ids
				// are recorded, then a new id is forced so the element is created again.
				_logger.logError("could not find mapped target element with id=" + targetId + " for source id=" + sourceId + " in store " + _store.getType().getName());    //NON-NLS
				try {
					StoreManager storeManager = _importer.getPackageManager().getManagerProvider().getManager(StoreManager.class);
					storeManager.removeDeletedInfo(_importer.getTargetProject().getId(), targetId);
				} catch (Exception e) {
					_logger.logWarning("could not check for delete infos of id=" + targetId); //$NON-NLS-1$
				}

				final ImportIdMap importIdMap = _importer.getZipExport().getImportIdMap();
				importIdMap.addOldId(sourceId);
				if (sourceElement instanceof ProjectIdProvider) {
					importIdMap.addOldProjectId(((ProjectIdProvider) sourceElement).getProjectId());
				}

				_idMapping.forceCreationOfNewId(sourceElement);
			}
		} else {
			_idMapping.forceCreationOfNewId(sourceElement);
		}

		// Reached for every node that was not excluded; a type mismatch has thrown before this
		// point.
		initChildrenProcessList(sourceElement);
	}

	/**
	 * Marks the target as not deleted and drops the source from _entries.
	 */
	private void markUpToDate(DefaultStoreElement sourceElement, Long targetId) {
		_importer.markNotDeleted(targetId);
		_entries.remove(sourceElement);
	}

	private void initChildrenProcessList(DefaultStoreElement sourceElement) {
		// When no node in the subtree changed, the whole subtree is kept off the deleted list and
		// its children are not walked.
		if (!checkSubtreeSourceChanged(sourceElement)) {
			_importer.removeSubtreeFromDeletedNodes(sourceElement);
			return;
		}

		for (DefaultStoreElement child : sourceElement.getChildren(DefaultStoreElement.class)) {
			initProcessList(child, sourceElement);
		}
	}

	/**
	 * Looks only at direct children, unlike checkSubtreeSourceChanged.
	 */
	private boolean checkChildrenSourceChanged(DefaultStoreElement sourceElement) {
		for (IDProvider child : sourceElement.getChildren(IDProvider.class)) {
			if (checkSourceChanged((DefaultStoreElement) child)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkSubtreeSourceChanged(DefaultStoreElement sourceElement) {
		if (checkSourceChanged(sourceElement)) {
			return true;
		}

		for (IDProvider child : sourceElement.getChildren(IDProvider.class)) {
			if (checkSubtreeSourceChanged((DefaultStoreElement) child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An unmapped id or a missing target counts as changed. For package pool items, the "pp"
	 * revision suffix is compared as in initProcessList; any other existing element counts as
	 * unchanged.
	 */
	private boolean checkSourceChanged(DefaultStoreElement sourceElement) {
		final Long sourceId = sourceElement.getLongID();
		final Long targetId = _sourceId2targetId.get(sourceId);
		if (targetId == null) {
			return true;
		}

		final DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId);
		if (targetElement == null) {
			return true;
		}

		if (sourceElement instanceof PackagePoolItem) {
			final String pp = PPoolUtil.getAttribute(targetElement, "pp");
			return pp == null || !pp.endsWith(',' + _importer.getRevision(sourceElement, true));
		}

		return false;
	}
}
