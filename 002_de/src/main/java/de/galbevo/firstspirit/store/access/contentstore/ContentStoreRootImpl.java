/*
 * Implements the content store root: it names the store type and uid scheme, looks up and creates
 * contents and folders, and tracks dataset locks. The create methods check the append permission
 * and then hand the work to ContentStoreElementFactory, and every createContentFolder overload
 * ends in the three-argument version. Dataset locks are kept in a set shared by setDatasetLock,
 * getLockedDatasets and isDatasetLocked. When the project uses server locks, setDatasetLock also
 * locks or unlocks through the server LockManager and changes the set only after that call
 * returns.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetLockManager;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.server.DatasetLockEntry;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;
import de.galbevo.or.schema.Entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of ContentStoreRoot.
 */
public final class ContentStoreRootImpl extends DefaultStoreRoot implements ContentStoreRoot, DatasetLockManager {
	/**
	 * Holds each dataset that setDatasetLock has locked and not yet unlocked; it is the only
	 * source for getLockedDatasets and isDatasetLocked.
	 */
	private final ConcurrentHashSet<Dataset> _datasetLockCache = new ConcurrentHashSet<Dataset>();

	ContentStoreRootImpl(final UserService userService,
						 final StoreElementCache cache, final Map<String, String> attributes, final boolean isRelease) {
		super(userService, cache, attributes, isRelease);
	}

	@Override
	public Store.Type getType() {
		return Store.Type.CONTENTSTORE;
	}

	@Override
	public String getUidAttribute() {
		return "uid";
	}

	@Override
	public IDProvider.UidType getUidType() {
		return IDProvider.UidType.CONTENTSTORE;
	}

	@Override
	public Content2 getContent2ByName(final String name) {
		final DefaultStoreElement element = getStoreElement(name, Content2.UID_TYPE);
		// Returns null both when no element has the name and when the element found is not a
		// Content2.
		return (element != null && (element instanceof Content2)) ? (Content2) element : null;
	}

	@Override
	public Content2 addContent(TableTemplate tableTemplate, String uid) throws LockException, ElementDeletedException {
		// Calls createContent with no display names and with unifyUidOnServer false, so the uid is
		// passed on as given.
		return createContent(tableTemplate, uid, null, false);
	}
	
	@Override
	public Content2 createContent(TableTemplate tableTemplate, String uidSuggestion,
			Map<Language, String> language2displayNameMapping, boolean unifyUidOnServer)
			throws LockException, ElementDeletedException, DuplicateReferenceNameException {
		// The permission is checked before the factory runs, so the factory is only reached once
		// the check has passed.
		checkAccess(Permission.CAN_APPEND_FOLDER);
		return ContentStoreElementFactory.createContent2(this, tableTemplate, uidSuggestion,
				language2displayNameMapping, unifyUidOnServer);
	}

	@Override
	public ContentFolder createContentFolder(final String uidSuggestion) throws LockException, ElementDeletedException {
		// Unlike addContent, this single-argument form asks for the uid to be unified on the
		// server.
		return createContentFolder(uidSuggestion, null, true);
	}

	@Override
	public ContentFolder createContentFolder(final String uidSuggestion, final boolean unifyUid) throws LockException, ElementDeletedException {
		return createContentFolder(uidSuggestion, null, unifyUid);
	}

	@Override
	public ContentFolder createContentFolder(
			final String uid, final Map<Language, String> lang2DisplayName, final boolean unifyUidOnServer)
			throws LockException, ElementDeletedException {
		checkAccess(Permission.CAN_APPEND_FOLDER);
		return ContentStoreElementFactory.createContentFolder(this, uid, lang2DisplayName, unifyUidOnServer);
	}

	public void setName(final String name) {
		// empty
	}

	//////////////////////////////// references
	@Override
	public final ReferenceEntry[] getOutgoingReferences(final boolean recursive, final Revision refRev, final boolean returnRefSources) {
		// Only a root with meta data reports outgoing references; otherwise the shared empty array
		// is returned without any lookup.
		if (hasMeta()) {
			return super.getOutgoingReferences(recursive, refRev, returnRefSources);
		}
		return AbstractEntry.EMPTY_REFERENCES;
	}
	////////////////////////////////// Dataset lock

	@Override
	public void setDatasetLock(final Dataset dataset, final boolean setLock) throws LockException {
		// The set doubles as the current lock state: calling setDatasetLock(d, true) twice returns
		// early on the second call, with no server request.
		final boolean cacheLock = _datasetLockCache.contains(dataset);
		if (cacheLock == setLock) {
			// already locked or unlocked
			return;
		}

		// locks only if workflow lock not exists
		if (setLock && dataset.getWriteLock()) {
			// dataset is already locked by workflow
			final WorkflowLockException ex = new WorkflowLockException("Dataset is locked by workflow", null, dataset.getId());
			ex.setErrorCode("firstspirit.client.gui.tree.store.contentstore.AbstractGuiXmlPanel.workflowLockWarn");
			// Unlocking never reaches this check, because it only runs when setLock is true.
			throw ex;
		}

		// lock globally via the server lock manager
		if ((getProject().getUseServerLockForDataset())) {
			final LockManager dbLockManager = getManager(LockManager.class);
			try {
				final long projectId = getProject().getId();
				final Entity entity = dataset.getEntity();
				final String schemaUid = dataset.getTableTemplate().getSchema().getUid();
				final String schemaItemName = entity.getEntityType().getName();
				final long entityId = ContentUtil.getTechnicalId(entity);
				final long sessionId = getSessionId();
				final long userId = getUser().getId();
				// Lock and unlock build the entry from the same fields (project, schema uid,
				// entity type name, technical id, session and user), so an unlock names the same
				// lock that was set earlier.
				final DatasetLockEntry lockEntry =
						new DatasetLockEntry(projectId, schemaUid, schemaItemName, entityId, sessionId, userId);
				if (setLock) {
					dbLockManager.lock(lockEntry);
					// The dataset is added only after the server lock succeeds; if lock throws
					// LockedException, the set stays unchanged and a later call will try again.
					_datasetLockCache.add(dataset);
				} else {
					// unlock
					dbLockManager.unlock(lockEntry);
					// As with locking, the dataset leaves the set only after the server unlock has
					// returned.
					_datasetLockCache.remove(dataset);
				}
			} catch (final LockedException ex) {
				// Resolves the user who holds the lock from the admin user storage, so the
				// LockException can report that user.
				final User user = getConnection().getService(AdminService.class).getUserStorage().getUserByID(ex.getUserId());
				throw new LockException("Element " + ex.getObjectId() + " is already locked by another session", user, ex.getObjectId());
			}
		} else {
			// Without server locks, the lock exists only in this root's set and no server call is
			// made.
			if (setLock) {
				_datasetLockCache.add(dataset);
			} else {
				// unlock
				_datasetLockCache.remove(dataset);
			}
		}
	}

	@Override
	public Set<Dataset> getLockedDatasets() {
		// Returns a copy, so callers can iterate over it or change it without touching the lock
		// set.
		return new HashSet<Dataset>(_datasetLockCache);
	}

	@Override
	public boolean isDatasetLocked(final Dataset dataset) {
		return _datasetLockCache.contains(dataset);
	}
}
