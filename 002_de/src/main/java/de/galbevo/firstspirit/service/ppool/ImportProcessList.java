/*
 * Works out which nodes of one exported store subtree need importing into a target store, then
 * drives their import. The constructor flattens the subtree's external attributes and re-keys them
 * by target id using the subscription's source-to-target id map. It then walks the tree with
 * initProcessList. That walk maps each source node to a target node, by id map or by uid, and
 * compares revisions against the target's pp attribute. Changed nodes go into _entries, and
 * up-to-date or excluded nodes are dropped. Afterwards, getNodesToLock names the target nodes or
 * insertion roots to lock, and processEntries updates mapped nodes and imports missing ones
 * through the PackageImporter.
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
import de.galbevo.firstspirit.common.TsFeatures;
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

/**
 * Builds the import process list. This list contains only nodes, which have to be imported.
 * Means that nodes, which are new
 * and / or modified on source- and target side are also in this list.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class ImportProcessList
{
	final PackageImporter _importer;
	final PPoolLogger _logger;
	final ImportIdMapping _idMapping;
	// Source nodes still to import. It is a HashSet, so getNodesToLock and processEntries iterate
	// it in hash order, not tree order.
	final Set<DefaultStoreElement> _entries;
	final Store _store;
	private final ZipExportFileEntry _zipExportFileEntry;
	// The subscription's map from source node id to target node id; a missing key means the source
	// node has no mapped target.
	final Map<Long, Long> _sourceId2targetId;
	// Source external attributes keyed by mapped target id, so update can find them from the
	// target side.
	final Map<Long, Map<?, ?>> _targetId2sourceExtAttributeMap;
	final Map<Long, Map<?, ?>> _sourceId2externalAttributeMap;
	// Target id to the source ids mapped onto it. It comes from the caller, so entries persist
	// across every list built with the same map. It is only read or written when TS_202075 is
	// enabled.
	private final HashMap<Long, Collection<Long>> _mappedIds;

	ImportProcessList(final PackageImporter importer, final Store targetStore,
					   final ZipExportFileEntry zipExportFileEntry, HashMap<Long, Collection<Long>> mappedIds) throws IOException
	{
		_importer = importer;
		_logger = importer.getLogger();
		_idMapping = importer.getIdMapping();
		_entries = new HashSet<DefaultStoreElement>();
		_store = targetStore;
		_zipExportFileEntry = zipExportFileEntry;

		_sourceId2externalAttributeMap = new HashMap<Long, Map<?, ?>>();
		_mappedIds = mappedIds;
		// add also mappings to contained nodes
		final DefaultStoreElement sourceElement = _zipExportFileEntry.getStoreElement();
		// Covers the root and all contained nodes, so every source id in the subtree can find its
		// external attributes.
		DefaultStoreElement.flattenExternalAttributeMap(_sourceId2externalAttributeMap, sourceElement,
			_zipExportFileEntry.getExternalAttributes(((ServerConnection) targetStore.getUserService().getConnection()).getClassMapper()));

		_sourceId2targetId = importer.getSubscription().getIdMap();
		// Only source ids that already have a target mapping are carried over. For example, source
		// 10 mapped to target 55 yields the entry 55 mapped to the attributes of 10, while an
		// unmapped source 11 is left out.
		_targetId2sourceExtAttributeMap = new HashMap<Long, Map<?, ?>>(_sourceId2externalAttributeMap.size());
		for (Map.Entry<Long, Map<?, ?>> sourceId2extMapEntry : _sourceId2externalAttributeMap.entrySet())
		{
			final Long targetId = _sourceId2targetId.get(sourceId2extMapEntry.getKey());
			if (targetId != null)
				_targetId2sourceExtAttributeMap.put(targetId, sourceId2extMapEntry.getValue());
		}

		// The root is added first. It stays in the list unless initProcessList removes it as
		// excluded or up to date.
		_entries.add(sourceElement); // add root node to process list
		initProcessList(sourceElement, sourceElement.getParent());
	}

	// For each entry, an existing mapped target is locked with two NON_RECURSIVE types. An
	// unmapped entry, or one whose target is gone, gets the importer's insertion root with
	// NON_RECURSIVE and null. Entries sharing one insertion root collapse into one map key.
	Map<IDProvider, LockSaveHelper> getNodesToLock()
	{
		final Map<IDProvider, LockSaveHelper> result = new HashMap<IDProvider, LockSaveHelper>();
		for (DefaultStoreElement sourceElement : _entries)
		{
			final Long srcId = sourceElement.getLongID();
			final Long targetId = _sourceId2targetId.get(Long.valueOf(srcId));
			if (targetId != null)
			{
				final IDProvider targetElement = _store.getStoreElement(targetId);
				if (targetElement != null)
				{
					result.put(targetElement, new LockSaveHelper(LockSaveType.NON_RECURSIVE, LockSaveType.NON_RECURSIVE));
					continue;
				}
			}
			result.put(_importer.getInsertionRoot(_store, sourceElement, _zipExportFileEntry), new LockSaveHelper(LockSaveType.NON_RECURSIVE, null));
		}
		return result;
	}

	void processEntries() throws IOException, LockedException
	{
		for (final DefaultStoreElement sourceElement : _entries)
		{
			// update mapped elements, then import nodes not existing in target
			final Long srcId = sourceElement.getLongID();
			final Long targetId = _sourceId2targetId.get(Long.valueOf(srcId));
			// update runs only when the mapped target still exists. importNonExistingNodes runs
			// for every entry and gets the source-keyed attribute map instead of the target-keyed
			// one.
			if (targetId != null)
			{
				final DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId);
				if (targetElement != null)
					_importer.update(sourceElement, targetElement, _zipExportFileEntry, _targetId2sourceExtAttributeMap);
			}
			_importer.importNonExistingNodes(sourceElement, _store, _zipExportFileEntry, _sourceId2externalAttributeMap);
		}
	}

	void initProcessList(final DefaultStoreElement sourceElement, final DefaultStoreElement sourceParent)
	{
		// An excluded node is cut from the source tree, using the parent it reports or else the
		// caller's parent, and leaves the list. Its children are never visited.
		if (_importer.isExcluded(sourceElement.getId()))
		{
			_logger.logInfo("skipping excluded source node " + PPoolUtil.getNodeLogString(sourceElement, false));
			StoreElement parent = sourceElement.getParent();
			if (parent == null) parent = sourceParent;
			if (parent != null) parent.removeChild(sourceElement);
			_entries.remove(sourceElement);
			return;
		}
		if (sourceElement instanceof Page)
		{
			_importer.initSectionToPageRevisionMapping((Page)sourceElement);
		}
		if (sourceElement instanceof SchemaImpl)
		{
			_importer.checkLayer((Schema)sourceElement, PPoolUtil.getAttribute(sourceElement, "layer"));
		}
		// determine mapped target id
		Long sourceId = sourceElement.getLongID();
		Long targetId = _sourceId2targetId.get(sourceId);
		if (TsFeatures.TS_202075.isEnabled())
		{
			// Only a warning; this source still maps onto the same target.
			if (targetId != null && _mappedIds.containsKey(targetId))
			{
				final Collection<Long> longs = _mappedIds.get(targetId);
				_logger.logWarning("target with id=" + targetId + " is mapped from source with id=" + sourceId + ", but is already mapped from the following source ids [" + StringUtil.implode(longs, ",") + ']');
			}
		}
		// Uid mapping is tried only for unmapped nodes that qualify. It can still return null,
		// which leads to the new-id branch.
		if (targetId == null && _idMapping.shouldMapByUid(sourceElement))
			targetId = _idMapping.mapByUid(sourceElement, _store, _sourceId2externalAttributeMap, _targetId2sourceExtAttributeMap, sourceId, null);
		if (targetId != null)
		{
			if (TsFeatures.TS_202075.isEnabled())
			{
				// Recording this source lets a later source that hits the same target trigger the
				// warning above.
				final Collection<Long> mappedIds = _mappedIds.computeIfAbsent(targetId, (key) -> new ArrayList<>());
				mappedIds.add(sourceId);
			}
			DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId);
			// A mapped id whose element is missing gets a second uid lookup with the stale id
			// passed in. Only a different id replaces it. Otherwise targetElement stays null and
			// the not-found branch runs.
			if ((targetElement == null) && _idMapping.shouldMapByUid(sourceElement))
			{
				_logger.logError("could not find mapped target element with id=" + targetId + " for source id=" + sourceId + " in store " + _store.getType().getName()
					+ " try to map by uid");
				Long mappedTargetId = _idMapping.mapByUid(sourceElement, _store, _sourceId2externalAttributeMap, _targetId2sourceExtAttributeMap, sourceId, targetId);
				if (mappedTargetId != null && !Objects.equal(mappedTargetId, targetId))
				{
					targetElement = (DefaultStoreElement) _store.getStoreElement(mappedTargetId.longValue());
					targetId = mappedTargetId;
				}
			}
			if (targetElement != null)
			{
				// Source and target must be exactly the same implementation class; a mismatch
				// aborts the whole list build with IllegalStateException.
				if (!Objects.equal(targetElement.getClass(), sourceElement.getClass()))
				{
					throw new IllegalStateException("type mismatch - type of source element " +
						PPoolUtil.getNodeLogString(sourceElement, false) +
						'[' + sourceElement.getTagName() + ':' + sourceElement.getElementType() + ']' +
						" doesn't match type of target node " + PPoolUtil.getNodeLogString(targetElement, false) +
						'[' + targetElement.getTagName() + ':' + targetElement.getElementType() + ']');
				}

				_idMapping.initProjectId(sourceElement, targetElement);
				if (targetElement instanceof Page && sourceElement instanceof Page)
					_idMapping.mapBodies(sourceElement, targetElement);

				// check if source changed
				final String pp = PPoolUtil.getAttribute(targetElement, "pp");
				// Without pp, only a PackagePoolItem source counts as changed. With pp, the source
				// counts as unchanged when pp ends with ',' plus the source revision. For example,
				// a pp ending in ",42" against revision 42 is unchanged, and against 43 is
				// changed.
				boolean changed = sourceElement instanceof PackagePoolItem;
				if (pp != null)
				{
					changed = !pp.endsWith(',' + _importer.getRevision(sourceElement, true));
					final boolean modified = pp.contains(":1,");
					final boolean blocked = pp.contains(":2,");
					// For a changed source, a target whose pp holds ":1," becomes a conflict node,
					// one holding ":2," goes to handleCopy, and any other target is simply queued
					// below.
					if (changed)
					{
						if (modified)
							_importer.initConflictNode(targetElement, _store, sourceElement, sourceId);
						else if (blocked)
							_importer.handleCopy(targetElement, sourceElement, _store, sourceId, true);
					}
					else
					{
						// For an unchanged source, a ":1," target still becomes a conflict node.
						// Otherwise the node is dropped as up to date, but the check below may add
						// it back.
						if (modified)
							_importer.initConflictNode(targetElement, _store, sourceElement, sourceId);
						else
						{
							_logger.logInfo(_store.getType().getName() + " node '" + PPoolUtil.getNodeLogName(sourceElement) + "' (source id " + sourceElement.getId() + ", target id " + targetElement.getId() + ") is up to date");
							markUpToDate(sourceElement, targetId);
						}
					}
				}
				_importer.updateSiblings(sourceElement, sourceParent);

				// A node with a matching revision is still queued when any direct child is new,
				// unmapped or at a new revision, for example an unchanged folder holding one new
				// page.
				if (changed || checkChildrenSourceChanged(sourceElement))
					_entries.add(sourceElement);
				else
					markUpToDate(sourceElement, targetId);
			}
			else
			{
				// Target id is mapped but the element is gone. Its delete info is removed, the
				// source id and any project id are registered as old ids, and the node is forced
				// to get a new id.
				_logger.logError("could not find mapped target element with id=" + targetId + " for source id=" + sourceId + " in store " + _store.getType().getName());
				try
				{
					// check delete info of mapped targetId
					final StoreManager storeManager = _importer.getPackageManager().getManagerProvider().getManager(StoreManager.class);
					storeManager.removeDeletedInfo(_importer.getTargetProject().getId(), targetId);
				}
				catch(Exception e)
				{
					// ignore
					_logger.logWarning("could not check for delete infos of id=" + targetId);
				}
				final ImportIdMap importIdMap = _importer.getZipExport().getImportIdMap();
				importIdMap.addOldId(sourceId);
				if (sourceElement instanceof ProjectIdProvider)
					importIdMap.addOldProjectId(((ProjectIdProvider) sourceElement).getProjectId());
				_idMapping.forceCreationOfNewId(sourceElement);
			}
		}
		else
		{
			// Unmapped node with no uid match is forced to get a new id in the target.
			_idMapping.forceCreationOfNewId(sourceElement);
		}
		// Children are visited even when this node was dropped as up to date. The recursion stops
		// only at excluded nodes or at subtrees in which nothing changed.
		initChildrenProcessList(sourceElement);
	}

	private void markUpToDate(final DefaultStoreElement sourceElement, final Long targetId)
	{
		// Removing a source that is not in the set has no effect, so calling this twice for one
		// node, as the unchanged path can, is harmless.
		_importer.markNotDeleted(targetId);
		_entries.remove(sourceElement);
	}

	/**
	 * Adds child source nodes recursively (depth-first search) to the process list.
	 */
	private void initChildrenProcessList(final DefaultStoreElement sourceElement)
	{
		// check if there are changes in subtree
		if (!checkSubtreeSourceChanged(sourceElement))
		{
			_importer.removeSubtreeFromDeletedNodes(sourceElement);
			return;
		}
		for (final DefaultStoreElement child : sourceElement.getChildren(DefaultStoreElement.class))
			initProcessList(child, sourceElement);
	}

	/**
	 * Checks, if child source elements of given node have changed (added / modified).
	 *
	 * @param sourceElement source element
	 * @return returns true, if child source elements have changed
	 */
	private boolean checkChildrenSourceChanged(final DefaultStoreElement sourceElement)
	{
		// Only direct children are checked, not deeper descendants. Each child is cast to
		// DefaultStoreElement.
		for (final IDProvider child : sourceElement.getChildren(IDProvider.class))
		{
			if (checkSourceChanged((DefaultStoreElement) child))
				return true;
		}
		return false;
	}

	/**
	 * Checks, if source elements of entire subtree of given node have changed (added / modified).
	 *
	 * @param sourceElement source element
	 * @return returns true, if subtree source elements have changed
	 */
	private boolean checkSubtreeSourceChanged(final DefaultStoreElement sourceElement)
	{
		// Checks this node before its children and returns on the first hit, so a changed root
		// skips the walk.
		if (checkSourceChanged(sourceElement))
			return true;

		for (final IDProvider child : sourceElement.getChildren(IDProvider.class))
		{
			if (checkSubtreeSourceChanged((DefaultStoreElement) child))
				return true;
		}

		return false;
	}

	/**
	 * Checks, if source element has been added / modified.
	 *
	 * @param sourceElement source element
	 * @return returns true, if source element has been added / modified
	 */
	private boolean checkSourceChanged(final DefaultStoreElement sourceElement)
	{
		final Long sourceId = sourceElement.getLongID();
		final Long targetId = _sourceId2targetId.get(sourceId);
		// Unlike initProcessList, no uid mapping is tried here, so a node that mapByUid would
		// match still counts as changed.
		if (targetId == null) // new node
			return true;
		final DefaultStoreElement targetElement = (DefaultStoreElement) _store.getStoreElement(targetId.longValue());
		if (targetElement == null) // mapped target id, but target element is not available
			return true;
		// Only PackagePoolItem sources are compared by revision; a missing pp counts as changed.
		// Any other mapped source with an existing target counts as unchanged.
		if (sourceElement instanceof PackagePoolItem)
		{
			final String pp = PPoolUtil.getAttribute(targetElement, "pp");
			return pp == null || !pp.endsWith(',' + _importer.getRevision(sourceElement, true)); // changed
		}
		return false; // no changes => not relevant for process list
	}
}
