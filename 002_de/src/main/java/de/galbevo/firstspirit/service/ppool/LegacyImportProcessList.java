/*
 * Builds the import process list by walking the source tree recursively, starting with
 * initProcessList on a node, which calls itself on each child through initChildsProcessList. Each
 * source node is matched to a target node, first through the inherited _sourceId2targetId map and
 * otherwise through the id mapping's uid lookup. The node is then dropped as excluded, dropped as
 * up to date, queued as a conflict or copy, or given a new id. Results go into the shared _entries
 * list and into the importer's bookkeeping for siblings and deleted nodes.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Process list which is built by recursively walking the source structure via initProcessList.
 */
class LegacyImportProcessList extends ImportProcessList {
	LegacyImportProcessList(final PackageImporter importer, final Store _store, final ZipExportFileEntry zipExportFileEntry,
                                         final HashMap<Long, Collection<Long>> mappedIds) throws IOException {
		super(importer, _store, zipExportFileEntry, mappedIds);
	}

	@Override
	void initProcessList(final DefaultStoreElement sourceElement, final DefaultStoreElement sourceParent) {
		// Excluded nodes leave both the source tree and _entries, and the method returns before
		// any recursion, so their whole subtree is skipped.
		if (_importer.isExcluded(sourceElement.getLongID())) {
			// excluded
			_logger.logInfo("skipping excluded source node " + PPoolUtil.getNodeLogString(sourceElement, false));
			// excluded node can only be found in the source struture (_entries always contains the entire source
			// structure)
			// -> remove excluded node from source structure
			StoreElement parent = sourceElement.getParent();
			// When the element has no parent link, the caller's parent is used, so the detach
			// still happens in the tree being walked.
			if (parent == null) {
				parent = sourceParent;
			}
			if (parent != null) {
				parent.removeChild(sourceElement);
			}
			_entries.remove(sourceElement);
			return;
		}

		if (sourceElement instanceof Page) {
			// remember mapping from section local revision number to page specific revision number
			_importer.initSectionToPageRevisionMapping((Page) sourceElement);
		}

		if (sourceElement instanceof SchemaImpl) {
			// the source schema may be incompatible with the target template
			String sourceSchemaLayer = PPoolUtil.getAttribute(sourceElement, "layer");
			_importer.checkLayer((Schema) sourceElement, sourceSchemaLayer);
		}

		Long sourceId = sourceElement.getLongID();
		// An id mapping from the inherited map wins. The uid lookup is tried only when no id
		// mapping exists and shouldMapByUid allows it.
		Long targetId = _sourceId2targetId.get(sourceId);
		if (targetId == null && _idMapping.shouldMapByUid(sourceElement)) {
			targetId = _idMapping.mapByUid(sourceElement, _store, _sourceId2externalAttributeMap, _targetId2sourceExtAttributeMap, sourceId, null);
		}
		if (targetId != null) {
			DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId.longValue());
			// The mapped id no longer resolves, so a second uid lookup runs with the stale id. If
			// it returns a different id, that id and its element replace the old ones.
			// requireNonNull turns a null result into a NullPointerException.
			if (targetElement == null && _idMapping.shouldMapByUid(sourceElement)) {
				_logger.logError("could not find mapped target element with id=" + targetId + " for source id="
                        + sourceId + " in store " + _store.getType().getName() + " try to map by uid");				
				Long mappedTargetId = _idMapping.mapByUid(sourceElement, _store, _sourceId2externalAttributeMap, _targetId2sourceExtAttributeMap, sourceId, targetId);
				if(!Objects.equal(mappedTargetId, targetId)){
					targetElement = (DefaultStoreElement) _store.getStoreElement(java.util.Objects.requireNonNull(mappedTargetId).longValue());
					targetId = mappedTargetId;
				}
			}
			if (targetElement != null) {

				// Classes must be exactly equal, so a subclass on either side also aborts the
				// import with IllegalStateException.
				if (!Objects.equal(targetElement.getClass(), sourceElement.getClass())) {
					throw new IllegalStateException( "type mismatch - type of source element "
                            + PPoolUtil.getNodeLogString(sourceElement, false) + '[' + sourceElement.getTagName() + ':'
                            + sourceElement.getElementType() + "] doesn't match type of target node "
                            + PPoolUtil.getNodeLogString(targetElement, false) + '[' + targetElement.getTagName() + ':'
                            + targetElement.getElementType() + ']');
				}
				_idMapping.initProjectId(sourceElement, targetElement);

				if (targetElement instanceof Page && sourceElement instanceof Page) {
					_idMapping.mapBodies(sourceElement, targetElement);
				}

				// The decision logic runs only when the target has a "pp" attribute. Without it
				// the node is simply queued below.
				String pp = PPoolUtil.getAttribute(targetElement, "pp");
				if (pp != null) {
					boolean childChanged = false;
					// The source counts as unchanged only if pp ends with a comma followed by the
					// source revision. For example, a value ending ",42" is unchanged for revision
					// 42 and changed for revision 43.
					boolean sourceChanged = !pp.endsWith("," + _importer.getRevision(sourceElement, true));
					if (!sourceChanged) {
						// source node not changed -> check subtree for changes
						childChanged = checkSourceChangedRecursive(sourceElement, _store);
					}

					// Both markers are substring checks anywhere in pp, so both can be true at
					// once. When the source changed, modified takes precedence over blocked.
					boolean modified = pp.contains(":1,");
					boolean blocked = pp.contains(":2,");

					// A changed source with neither marker gets no conflict or copy handling and
					// is only queued.
					if (sourceChanged) {
						if (modified) {
							_importer.initConflictNode(targetElement, _store, sourceElement, sourceId);
						} else if (blocked) {
							_importer.handleCopy(targetElement, sourceElement, _store, sourceId, true);
						}
					} else {
						// If both source and target are untouched, the node leaves _entries. Its
						// children are walked only when some descendant changed. Otherwise the
						// subtree is removed from the deleted-node tracking.
						if (!modified) {
							// source node up-to-date
							_logger.logInfo(_store.getType().getName() + " node '" + 
                                    PPoolUtil.getNodeLogName(sourceElement) + "' (source id " + sourceElement.getId()
                                    + ", target id " + targetElement.getId() + ") is up to date");
							_importer.updateSiblings(sourceElement, sourceParent);
							_importer.markNotDeleted(targetId);
							_entries.remove(sourceElement);
							if (childChanged) {
								initChildsProcessList(sourceElement, true);
							} else {
								_importer.removeSubtreeFromDeletedNodes(sourceElement);
							}
							return;
						}
						// An unchanged source whose target is modified still becomes a conflict
						// node.
						_importer.initConflictNode(targetElement, _store, sourceElement, sourceId);
					}
				}
				_importer.updateSiblings(sourceElement, sourceParent);
				_entries.add(sourceElement);
			} else {
				// unmapped node -> target node has been deleted
				_logger.logError("could not find mapped target element with id=" + targetId + " for source id="
                        + sourceId + " in store " + _store.getType().getName());

				// remove delete info
				try {
					StoreManager storeManager = _importer.getPackageManager().getManagerProvider().getManager(
                            StoreManager.class);
					storeManager.removeDeletedInfo(_importer.getTargetProject().getId(),
                            targetId);
				} catch (Exception nex) {
					// A failure here is only logged as a warning, and the import continues.
					_logger.logWarning("could not check for delete infos of id=" + targetId);
				}

				// Only a stale mapping records the source id, plus the project id when there is
				// one, in the import id map before a new id is forced. A node that was never
				// mapped skips this.
				ImportIdMap importIdMap = _importer.getZipExport().getImportIdMap();
				importIdMap.addOldId(sourceId);
				if (sourceElement instanceof ProjectIdProvider) {
					importIdMap.addOldProjectId(((ProjectIdProvider) sourceElement).getProjectId());
				}
				_idMapping.forceCreationOfNewId(sourceElement);
			}
		} else {
			// No mapping was found by id or by uid, so the element will be created with a new id.
			_idMapping.forceCreationOfNewId(sourceElement);
		}

		// Every path that did not return early reaches this point: mapped, stale and unmapped
		// nodes all recurse into their children.
		initChildsProcessList(sourceElement, false);
	}

	/**
	 * Walks the direct children. A true flag comes only from the up-to-date branch. In that case
	 * the parent was removed from _entries, so it is added again before each child so that changed
	 * descendants keep their parent in the list.
	 */
	private void initChildsProcessList(final DefaultStoreElement sourceElement, final boolean addChildToProcessList) {
		for (final DefaultStoreElement child : sourceElement.getChildren(DefaultStoreElement.class)) {
			if (addChildToProcessList) {
				// if child is removed from process list the parent must be included
				_entries.add(sourceElement);
			}
			initProcessList(child, sourceElement);
		}
	}

	/**
	 * Returns true at the first node in the subtree that has no mapping, whose target is gone, or
	 * whose pp does not end with the source revision. A node without pp counts as unchanged
	 * itself, but its children are still checked. The _store parameter hides the field of the same
	 * name.
	 */
	private boolean checkSourceChangedRecursive(final DefaultStoreElement sourceElement,
                                                       final Store _store) {
		final Long sourceId = sourceElement.getLongID();
		final Long targetId = _sourceId2targetId.get(sourceId);
		if (targetId == null) {
			return true;
		}
		final DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId.longValue());
		if (targetElement == null) {
			return true;
		}

		final String pp = PPoolUtil.getAttribute(targetElement, "pp");
		if (pp != null) {
			if (!pp.endsWith("," + _importer.getRevision(sourceElement, true))) {
				return true;
			}
		}

		for (final IDProvider child : sourceElement.getChildren(IDProvider.class)) {
			// Each IDProvider child is cast to DefaultStoreElement, so any other implementation
			// would raise ClassCastException.
			if (checkSourceChangedRecursive((DefaultStoreElement) child, _store)) {
				return true;
			}
		}
		return false;
	}
}
