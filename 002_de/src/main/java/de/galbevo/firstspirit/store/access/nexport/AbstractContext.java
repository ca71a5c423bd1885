/*
 * Keeps the bookkeeping for synchronising store elements between projects: source infos keyed by
 * source element id, by entity name or by global export kind, maps from target ids back to source
 * ids, and stable UUIDs (GIDs) for elements kept in a GidRegistry. Adding an element source info
 * stores it, maps its target id to its source id and makes the registry bind the target element to
 * the info's UUID. getCreateElementGid is the only code here that writes registry entries; before
 * writing, it deletes entries that bind the same UUID to another element. Progress listeners are
 * held weakly and reached through getCompositeListener, and outgoing references are cached per
 * element id.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.IdProviderGidEntry;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.ExportEntryHost;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AbstractContext extends AbstractSyncContext implements ExportEntryHost, SourceInfoProvider {
	/**
	 * Free-form string properties per id; getInfoProperties only creates a map when asked to.
	 */
	private final Map<Long, Map<String, String>> _infoProperties = new HashMap<Long, Map<String, String>>();
	/**
	 * Weak references, so registering a listener does not keep it alive; cleared references are
	 * pruned by removeBackgroundActionListener and by each composite callback. The concurrent
	 * queue lets iteration run while other calls add or remove entries, without
	 * ConcurrentModificationException.
	 */
	private final Queue<Reference<BackgroundActionListener>> _listeners = new ConcurrentLinkedQueue<Reference<BackgroundActionListener>>();
	private final Map<Long, ElementSourceInfo> _elementSourceInfos = new TreeMap<Long, ElementSourceInfo>();
	private final Map<String, ElementSourceInfo> _entitySourceInfos = new TreeMap<String, ElementSourceInfo>();
	private final Map<ExportUtil.GlobalExport, GlobalExportSourceInfo> _globalSourceInfos = new EnumMap<ExportUtil.GlobalExport, GlobalExportSourceInfo>(ExportUtil.GlobalExport.class);
	/**
	 * Target element id to source element id. It is filled by addSourceInfo, addSourceId and
	 * addSourceIds, and read by getSourceId.
	 */
	private final Map<Long, Long> _targetId2SourceId = new HashMap<Long, Long>();
	private final Map<Long, Long> _targetProjectId2SourceProjectId = new HashMap<Long, Long>();
	private final GidRegistry _gidRegistry;
	/**
	 * Memoises one NameGid per (type, name) pair, so repeated lookups return the same instance.
	 */
	private final Map<Pair<String, String>, NameGid> _nameGids;
	/**
	 * On a miss, getOutgoingReferences asks the element again, so an entry the cache drops only
	 * costs a recomputation.
	 */
	private final Cache<Long, ReferenceEntry[]> _outgoingReferences;

	AbstractContext(final UserService userService, final GidRegistry gidRegistry) {
		super(userService);
		// A registry passed in is shared with the caller. Otherwise one is built for this project
		// and session, which works because the super constructor has already set the user service
		// and connection.
		if (gidRegistry != null) {
			_gidRegistry = gidRegistry;
		} else {
			_gidRegistry = new GidRegistry(getManager(RegistryManager.class), getProject().getId(), getConnection().getSessionId());
		}
		_nameGids = new HashMap<Pair<String, String>, NameGid>();
		_outgoingReferences = Cache.Factory.create(CacheType.SOFT, 1024);
	}

	/**
	 * Returns null when no map exists and create is false. With create true, a new empty map is
	 * stored before it is returned, so later writes to it are seen by later calls.
	 */
	public Map<String, String> getInfoProperties(final long id, final boolean create) {
		Map<String, String> result = _infoProperties.get(id);
		if (result == null && create) {
			result = new HashMap<String, String>();
			_infoProperties.put(id, result);
		}
		return result;
	}

	/**
	 * Adding the same listener twice gives two entries, and both fire on each callback.
	 */
	void addBackgroundActionListener(final BackgroundActionListener listener) {
		_listeners.add(new WeakReference<BackgroundActionListener>(listener));
	}

	void removeBackgroundActionListener(final BackgroundActionListener listener) {
		for (Iterator<Reference<BackgroundActionListener>> it = _listeners.iterator(); it.hasNext(); ) {
			final BackgroundActionListener l = it.next().get();
			// Checks every entry, so all copies of the listener and all cleared references are
			// removed in one pass.
			if (l == null || l.equals(listener)) {
				it.remove();
			}
		}
	}

	@Override
	public ElementSourceInfo getElementSourceInfo(final long elementId) {
		return _elementSourceInfos.get(elementId);
	}

	@Override
	public Collection<ElementSourceInfo> getElementSourceInfos() {
		// Sorts a copy by ElementSourceInfo's natural order, which need not match the TreeMap's
		// source-id key order. Callers can change the returned list without touching the map.
		final ArrayList<ElementSourceInfo> infos = new ArrayList<ElementSourceInfo>(_elementSourceInfos.values());
		Collections.sort(infos);
		return infos;
	}

	@Override
	public ElementSourceInfo getEntitySourceInfo(final String name) {
		return _entitySourceInfos.get(name);
	}

	@Override
	public Collection<ElementSourceInfo> getEntitySourceInfos() {
		final ArrayList<ElementSourceInfo> infos = new ArrayList<ElementSourceInfo>(_entitySourceInfos.values());
		Collections.sort(infos);
		return infos;
	}

	@Override
	public Collection<GlobalExportSourceInfo> getGlobalSourceInfos() {
		final ArrayList<GlobalExportSourceInfo> infos = new ArrayList<GlobalExportSourceInfo>(_globalSourceInfos.values());
		Collections.sort(infos);
		return infos;
	}

	void addElementSourceInfo(final IDProvider targetElement, final ImportElement importElement,
							  final boolean replaceExisting) {
		// The GID is resolved or created first, so the registry entry exists before the source
		// info is built around it.
		final ElementGid elementGid = getCreateElementGid(targetElement, importElement.getGid());
		final ElementSourceInfo sourceInfo = new ElementSourceInfo(importElement, elementGid);
		sourceInfo.updateTarget(targetElement);
		addSourceInfo(sourceInfo, replaceExisting);
	}

	public void addSourceInfo(final ElementSourceInfo sourceInfo, final boolean replaceExisting) {
		final Store.Type storeType;
		// Entities are keyed by name, other elements by source id. With replaceExisting false, an
		// existing key leaves the maps, the id mapping and the registry unchanged.
		if (sourceInfo.isEntityElement()) {
			if (!replaceExisting && _entitySourceInfos.containsKey(sourceInfo.getName())) {
				return;
			}
			storeType = ElementSourceInfo.getEntityStoreType();
			_entitySourceInfos.put(sourceInfo.getName(), sourceInfo);
		} else {
			if (!replaceExisting && _elementSourceInfos.containsKey(sourceInfo.getSourceId())) {
				return;
			}
			storeType = sourceInfo.getStoreType();
			_elementSourceInfos.put(sourceInfo.getSourceId(), sourceInfo);
		}
		// A target id of -1 means no target element. Otherwise the target is mapped to its source;
		// for example, target 42 with source 7 makes getSourceId(42) return 7.
		if (sourceInfo.getTargetId() != -1L) {
			_targetId2SourceId.put(sourceInfo.getTargetId(), sourceInfo.getSourceId());
			// Binds the target element to the info's UUID in the registry, deleting any entry that
			// gives that UUID to another element.
			getCreateElementGid(storeType, sourceInfo.getTargetId(), sourceInfo.getGid().getUUID());
		}
		if (sourceInfo.getTargetProjectId() != -1L) {
			_targetProjectId2SourceProjectId.put(sourceInfo.getTargetProjectId(), sourceInfo.getSourceProjectId());
		}
	}

	/**
	 * Holds one info per global export kind, keyed by constraint type.
	 */
	public void addSourceInfo(final GlobalExportSourceInfo sourceInfo, final boolean replaceExisting) {
		if (!replaceExisting && _globalSourceInfos.containsKey(sourceInfo.getConstraintType())) {
			return;
		}
		_globalSourceInfos.put(sourceInfo.getConstraintType(), sourceInfo);
	}

	void removeSourceInfo(final ExportUtil.GlobalExport type) {
		_globalSourceInfos.remove(type);
	}

	/**
	 * Merges another provider's infos in this order: elements, then entities, then global infos.
	 * Each one goes through the same replaceExisting check.
	 */
	void addSourceInfos(final SourceInfoProvider context, final boolean replaceExisting) {
		for (final ElementSourceInfo info : context.getElementSourceInfos()) {
			addSourceInfo(info, replaceExisting);
		}
		for (final ElementSourceInfo info : context.getEntitySourceInfos()) {
			addSourceInfo(info, replaceExisting);
		}
		for (final GlobalExportSourceInfo info : context.getGlobalSourceInfos()) {
			addSourceInfo(info, replaceExisting);
		}
	}

	/**
	 * Removes the element and, recursively, all of its descendants. The id maps and the GID
	 * registry are left unchanged.
	 */
	void removeSourceInfos(final ImportElement element) {
		if (element.isEntityElement()) {
			_entitySourceInfos.remove(element.getName());
		} else {
			_elementSourceInfos.remove(element.getId());
		}
		for (final ImportElement child : element.getChildren()) {
			removeSourceInfos(child);
		}
	}

	public void addSourceId(final long targetId, final long sourceId) {
		_targetId2SourceId.put(targetId, sourceId);
	}

	/**
	 * Returns -1 for an unknown target, the same marker addSourceInfo uses for "no target".
	 */
	public long getSourceId(final long targetId) {
		final Long id = _targetId2SourceId.get(targetId);
		if (id != null) {
			return id;
		}
		return -1L;
	}

	public void addSourceProjectId(final long targetId, final long sourceId) {
		_targetProjectId2SourceProjectId.put(targetId, sourceId);
	}

	public long getSourceProjectId(final long targetProjectId) {
		final Long id = _targetProjectId2SourceProjectId.get(targetProjectId);
		if (id != null) {
			return id;
		}
		return -1L;
	}

	/**
	 * Copies both id maps; mappings from the other context overwrite those with the same target
	 * key.
	 */
	void addSourceIds(final AbstractContext context) {
		_targetId2SourceId.putAll(context._targetId2SourceId);
		_targetProjectId2SourceProjectId.putAll(context._targetProjectId2SourceProjectId);
	}

	@Override
	public Class<?> getMappedClass(final String className) throws ClassNotFoundException {
		return getConnection().getClassMapper().loadClass(className);
	}

	public GidRegistry getGidRegistry() {
		return _gidRegistry;
	}

	public ElementGid getCreateElementGid(final IDProvider targetElement, final UUID uuid) {
		return getCreateElementGid(targetElement.getStore().getType(), targetElement.getId(), uuid);
	}

	/**
	 * Outcomes: an existing entry with the same UUID, or with no UUID given, is kept unless
	 * clashing entries were deleted. An existing entry with a different UUID is replaced. With no
	 * entry and no UUID, a new UUID is generated and stored.
	 */
	private ElementGid getCreateElementGid(final Store.Type storeType, final long elementId, UUID uuid) {
		IdProviderGidEntry entry = _gidRegistry.getIdProviderGidEntry(storeType, elementId);
		boolean update = false;

		// If a UUID was provided, check whether there are ambiguous element entries and delete them.
		if (uuid != null) {
			// Runs before the entry comparison so that the UUID is free in the registry before it
			// is written for this element.
			update = validateUuidEntries(storeType, elementId, uuid);
		}

		if (entry != null) {
			// There is an existing entry
			if (uuid != null && !uuid.equals(entry.getGid())) {
				// And a different UUID has been provided
				logInfo("Updating UUID for element " + elementId + ": " +  uuid + " (old UUID was " + entry.getGid() + ')', getClass());
				update = true;
			}
		} else if (uuid == null) {
			// There is no entry for the element. Create a new UUID.
			if (SyncUtil.nameBasedGids()) {
				// A name-based UUID built from "storeType-elementId" makes the same element get
				// the same UUID on every run; getBytes uses the platform default charset.
				uuid = UUID.nameUUIDFromBytes((storeType.toString() + '-' + elementId).getBytes());
			} else {
				uuid = UUID.randomUUID();
			}
			logDebug("Creating random UUID for element " + elementId + ": " + uuid, getClass());
			update = true;
		}
		// Rewrites the entry when the UUID changed, when clashing entries were deleted, or when
		// the element had no entry yet.
		if (update || entry == null) {
			entry = new IdProviderGidEntry(uuid, storeType, elementId);
			_gidRegistry.setIdProviderGidEntry(entry, true);
		}

		// Always wraps the UUID held by the entry that was kept or just written.
		return new ElementGid(entry.getGid());
	}

	@Override
	public NameGid getNameGid(final String type, final String name) {
		final Pair<String, String> key = new Pair<String, String>(type, name);
		NameGid gid = _nameGids.get(key);
		if (gid == null) {
			gid = new NameGid(type, name);
			_nameGids.put(key, gid);
		}
		return gid;
	}

	@Override
	public IDProvider getLocalElementByGid(final ElementReference reference) {
		if (reference instanceof IdProviderReference) {
			final IdProviderReference idProviderReference = (IdProviderReference) reference;
			final Store.Type storeType = getStoreType(idProviderReference);
			if (storeType != null) {
				final IdProviderGidEntry idProviderGidEntry = _gidRegistry.getIdProviderGidEntry(idProviderReference.getGid());
				if (idProviderGidEntry != null) {
					return getUserService().getStore(storeType, false).getStoreElement(idProviderGidEntry.getElementId());
				}
			}
		}
		return null;
	}

	public ReferenceEntry[] getOutgoingReferences(final IDProvider element) {
		// Keyed by the element's long id; a miss loads the references from the element and stores
		// them.
		ReferenceEntry[] references = _outgoingReferences.get(element.getLongID());
		if (references == null) {
			references = element.getOutgoingReferences();
			_outgoingReferences.set(element.getLongID(), references);
		}
		return references;
	}

	/**
	 * Checks whether the passed UUID is the UUID of other element entries.
	 * If yes, those entries are deleted so that the passed UUID is unambiguously tied to one IDProvider.
	 *
	 * @param storeType The type of the Store, containing the element associated with the passed UUID
	 * @param elementId Id of the element associated with the passed UUID
	 * @param uuid      The UUID of an IDProvider that should be checked for ambiguous element entries
	 *
	 * @return {@code true} if any element entries were deleted, which requires a subsequent registry update
	 */
	private boolean validateUuidEntries(final Store.Type storeType, final long elementId, final UUID uuid) {
		boolean update = false;
		IdProviderGidEntry entry = _gidRegistry.getIdProviderGidEntry(uuid);
		// Re-queries after each delete because the registry can hold several entries for one UUID.
		// The loop stops when none is left or the one found belongs to this element.
		while (entry != null && (storeType != entry.getStoreType() || elementId != entry.getElementId())) {
			// There is an ambiguous entry that should be deleted
			logInfo("Deleting ambiguous element entry for UUID " + uuid + ": " +
					storeType + ' ' + elementId + " (old element entry was " +
					entry.getStoreType() + ' ' + entry.getElementId() + ')', getClass());
			_gidRegistry.deleteIdProviderGidEntry(entry);
			update = true;
			entry = _gidRegistry.getIdProviderGidEntry(uuid);
		}
		return update;
	}

	private static Store.Type getStoreType(final IdProviderReference idProviderReference) {
		final IDProvider.UidType uidType = idProviderReference.getUidType();
		// A uid type, when present, decides the store type before the reference's own store type.
		if (uidType != null) {
			return uidType.getStoreType();
		}
		return idProviderReference.getStoreType();
	}

	/**
	 * Each call returns a new dispatcher that forwards every callback to each live listener in
	 * queue order. Any cleared reference it meets is dropped along the way.
	 */
	public BackgroundActionListener getCompositeListener() {
		return new BackgroundActionListener() {
			public void actionStarted(final String actionName) {
				for (Iterator<Reference<BackgroundActionListener>> it = _listeners.iterator(); it.hasNext(); ) {
					final BackgroundActionListener listener = it.next().get();
					if (listener != null) {
						listener.actionStarted(actionName);
					} else {
						it.remove();
					}
				}
			}

			public void setStateInfo(final String actionName, final String info) {
				for (Iterator<Reference<BackgroundActionListener>> it = _listeners.iterator(); it.hasNext(); ) {
					final BackgroundActionListener listener = it.next().get();
					if (listener != null) {
						listener.setStateInfo(actionName, info);
					} else {
						it.remove();
					}
				}
			}

			public void setProgress(final String actionName, final int percent) {
				for (Iterator<Reference<BackgroundActionListener>> it = _listeners.iterator(); it.hasNext(); ) {
					final BackgroundActionListener listener = it.next().get();
					if (listener != null) {
						listener.setProgress(actionName, percent);
					} else {
						it.remove();
					}
				}
			}

			public void actionFinished(final String actionName) {
				for (Iterator<Reference<BackgroundActionListener>> it = _listeners.iterator(); it.hasNext(); ) {
					final BackgroundActionListener listener = it.next().get();
					if (listener != null) {
						listener.actionFinished(actionName);
					} else {
						it.remove();
					}
				}
			}
		};
	}
}
