/*
 * Deletes store elements of one project on the server as a background action and reports every
 * outcome into a progress object that callers poll. call() opens a server connection and takes one
 * of two parallel paths: roots given as store type to id lists, or a list of element handles. For
 * each root, a recursive delete checks system format templates, package changeability, lock and
 * delete permission and, unless disabled, incoming references, then deletes the largest deletable
 * subtrees. Each lock taken is remembered in a shared set and released in call()'s finally block.
 * An interrupt raises a marker exception that call() turns into a false result instead of an
 * error.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Acts as both the server action and its own Callable, so getCallable hands out this instance and
 * all state below is per run.
 */
@findbugs.SuppressWarnings("RI_REDUNDANT_INTERFACES")
public class ServerDeleteAction extends AbstractServerAction<DeleteProgressImpl, Boolean> implements ServerAction<DeleteProgressImpl, Boolean>, Callable<Boolean> {
	/**
	 * When true, fillDeleteIds and fillDeleteHandles only collect the subtree and skip the
	 * reference pruning, and delete() skips its membership check.
	 */
	private final boolean _ignoreIncomingReferences;
	/**
	 * When true, checkPackagePoolChangeable passes every element, including items of packages that
	 * are not changeable.
	 */
	private final boolean _ignoreNonChangeablePoolItems;
	/**
	 * Reassigned by getProgress, so every read or write is done under getProgressSyncObject().
	 */
	private DeleteProgressImpl _progress;
	/**
	 * Rebuilt before each root is processed, so log lines carry the project, store and root (or
	 * gid) being worked on at that moment.
	 */
	protected String _serverLogPrefix;
	/**
	 * Filled by lockElement; deleteElement removes what it deleted, and unlockElements releases
	 * whatever remains at the end of call().
	 */
	private final Set<IDProvider> _lockedNodes;
	/**
	 * Message of the RuntimeException thrown on interrupt; call() matches on it to tell an abort
	 * from a real failure.
	 */
	private static final String ABORT_MSG = "SERVER_DELETE_ABORTED";
	private String _actionName;
	/**
	 * Store of the current root; fillDeleteIds resolves its ids against it, so it must be set
	 * before delete() runs for that root.
	 */
	private Store _store;
	/**
	 * Set only by the element constructor and null otherwise; _calledFromOperation decides which
	 * of it and _id2StoreTypeMapping is read.
	 */
	private final Collection<ElementHandle> _idProviderList;
	/**
	 * Set only by the map constructors and null for the element constructor.
	 */
	private final EnumMap<de.galbevo.firstspirit.access.store.Store.Type, List<Long>> _id2StoreTypeMapping;
	private final long _projectId;
	private final long _callerSessionId;
	private UserService _userService;
	/**
	 * Chooses the handle-based path and handle-based progress recording when true, the id and
	 * store type recording when false.
	 */
	private final boolean _calledFromOperation;
	/**
	 * Handles whose reference check is still running higher up in the checkReferenceHandles
	 * recursion, so mutual references do not recurse forever.
	 */
	private final Set<ElementHandle> _referenceCheckPath = new HashSet<>();

	/**
	 * Convenience form for a single root: wraps it into a one-entry map for the map constructor.
	 */
	public ServerDeleteAction(final ManagerProvider managerProvider,
			final long projectId, final Store.Type storeType, final long rootId,
			final boolean ignoreIncomingReferences, final boolean ignoreNonChangeablePoolItems,
			final long callerSessionId) {
		this(managerProvider, projectId, new EnumMap<>(Collections.singletonMap(storeType, Collections.singletonList(rootId))), 
				ignoreIncomingReferences, ignoreNonChangeablePoolItems, callerSessionId);
	}

	public ServerDeleteAction(final ManagerProvider managerProvider,
			final long projectId, final EnumMap<de.galbevo.firstspirit.access.store.Store.Type, List<Long>> id2StoreTypeMapping,
			final boolean ignoreIncomingReferences, final boolean ignoreNonChangeablePoolItems,
			final long callerSessionId) {
		super(managerProvider, projectId, callerSessionId);
		_projectId = projectId;
		_callerSessionId = callerSessionId;
		_ignoreIncomingReferences = ignoreIncomingReferences;
		_ignoreNonChangeablePoolItems = ignoreNonChangeablePoolItems;
		_idProviderList = null;
		// The EnumMap copy constructor copies the map itself, so later changes to the caller's map
		// do not change which roots are deleted; the lists inside are shared.
		_id2StoreTypeMapping = new EnumMap<Store.Type, List<Long>>(id2StoreTypeMapping);
		_calledFromOperation = false;
		// Progress is created with the path flag because the two paths record elements
		// differently.
		_progress = DeleteProgressImpl.create(_calledFromOperation);
		_lockedNodes = new HashSet<IDProvider>();
	}

	/**
	 * Element form: marks the run as called from an operation and keeps the elements as handles to
	 * be resolved again inside the server session.
	 */
	public ServerDeleteAction(final ManagerProvider managerProvider,
			long projectId, final Collection<IDProvider> elements,
			boolean ignoreIncomingReferences, boolean ignoreNonChangeablePoolItems,
			final long callerSessionId) {
		super(managerProvider, projectId, callerSessionId);
		_projectId = projectId;
		_callerSessionId = callerSessionId;
		_ignoreIncomingReferences = ignoreIncomingReferences;
		_ignoreNonChangeablePoolItems = ignoreNonChangeablePoolItems;
		// With the feature enabled, elements are ordered by store and by StoreElementSorter into a
		// List that keeps that order; otherwise a HashSet is used and its iteration order is
		// unspecified.
		if(TsFeatures.CORE_12890.isEnabled()) {
			_idProviderList = sortByStore(elements).stream().map(ElementHandle::new).collect(Collectors.toList());
		}
		else {
			_idProviderList = new HashSet<>();
			for (final IDProvider element : elements) {
				_idProviderList.add(new ElementHandle(element));
			}
		}
		_id2StoreTypeMapping = null;
		_calledFromOperation = true;
		_progress = DeleteProgressImpl.create(_calledFromOperation);
		_lockedNodes = new HashSet<IDProvider>();
	}

	/**
	 * Groups non-null elements by store type and concatenates the groups in the fixed order below,
	 * each sorted by StoreElementSorter; e.g. one media element and one site element come out site
	 * first, media second.
	 */
	private List<IDProvider> sortByStore(final Collection<IDProvider> elements) {
		// Elements whose store type is not among these six are left out of the returned list.
		final Type[] order = {Type.SITESTORE, Type.PAGESTORE, Type.GLOBALSTORE, Type.CONTENTSTORE, Type.MEDIASTORE, Type.TEMPLATESTORE};
		Map<Type, List<IDProvider>> groupedByStoreType = elements.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(e -> e.getStore().getType()));
		final List<IDProvider> completeOrderedList = new ArrayList<>();
		for (Type type : order) {
			final List<IDProvider> group = groupedByStoreType.get(type);
			if (group != null) {
				completeOrderedList.addAll(StoreElementSorter.sortStoreElementsForDeletion(type, group));
			}
		}
		return completeOrderedList;
	}

	/**
	 * Runs the whole delete and returns true on completion, false after an interrupt abort; any
	 * other exception is logged and rethrown.
	 */
	@Override
	public Boolean call() throws Exception {
		ServerActionConnection connection = null;
		try {
			setStarted();

			// getProgress may swap _progress from another thread, so even this single write takes
			// the lock.
			synchronized (getProgressSyncObject()) {
				_progress.setProgress(-1);
			}

			final Session session = getSession();

			// The connection is opened for the main session of the caller, with the caller's user
			// and IP taken from its session.
			final long mainSessionId = getMainSessionId(session);

			connection = new ServerActionConnection(_projectId,
					mainSessionId, session.getUser(), getManagerProvider(), session.getIP()
			);
			connection.connect();
			if (_calledFromOperation) {
				calledFromOperation(connection);
			} else {
				notCalledFromOperation(connection);
			}
			return true;
		} catch (RuntimeException e) {
			if (!ABORT_MSG.equals(e.getMessage())) {
				log("an unexpected error occurred", e);
				throw e;
			}
			log(LogLevel.INFO, "delete aborted", true);
		} catch (Exception e) {
			log("an unexpected error occurred", e);
			throw e;
		} finally {
			// Locks are released before the progress is marked finished, and the connection is
			// closed last, so a caller that sees finished no longer finds elements locked by this
			// run.
			unlockElements();
			setFinished();

			synchronized (getProgressSyncObject()) {
				log(LogLevel.INFO, "delete finished", true);
				_progress.setFinished(true);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only when the abort marker was caught.
		return false;
	}

	/**
	 * Map path: for each store type and each root id, resolves the root, checks it and runs the
	 * id-based recursive delete; a missing or invisible root is recorded as failed and the loop
	 * moves to the next root.
	 */
	private void notCalledFromOperation(final ServerActionConnection connection) {
		final UserService userService = connection.getProject().getUserService();
		for (Map.Entry<Type, List<Long>> entry : _id2StoreTypeMapping.entrySet()) {
			final Type storeType = entry.getKey();
			for (final Long elementId : entry.getValue()) {
				// Prefix and action name are set before the first log line of this root, so even
				// the not-found message names the right root.
				_serverLogPrefix = "[p=" + _projectId + ", s=" + storeType + ", r=" + elementId + "] ";
				_actionName = "DeleteElements " + "project=" + _projectId + ", store=" + storeType + ", ID=" + elementId + ", session=" + _callerSessionId + "";
				log(LogLevel.INFO, "starting delete on server of elements in project '" + _projectId + "' in store '" + storeType + "' rootId=" + elementId + ", " + (_ignoreIncomingReferences ? "ignore" : "check") + " references", false);

				// abort operation
				if (Thread.currentThread().isInterrupted()) {
					throw new RuntimeException(ABORT_MSG);
				}

				// get store from user service
				_store = userService.getStore(storeType, false);

				// IDProvider for root id to delete
				final IDProvider deleteNode = _store.getStoreElement(elementId);

				// root of delete operation was not found
				if (deleteNode == null) {
					synchronized (getProgressSyncObject()) {
						_progress.addDeleteFailedElement(elementId, storeType);
					}
					log(LogLevel.WARN, "root element with id=" + elementId + " not found - seemed to be already deleted on the server - delete operation aborted", false);
					continue;
				}

				// root of delete operation has no permission
				if (!deleteNode.getPermission().canSee()) {
					synchronized (getProgressSyncObject()) {
						_progress.addDeleteFailedElement(elementId, storeType);
					}
					log(LogLevel.ERROR, "missing permission 'CAN_SEE' for root element with id=" + elementId + " - delete aborted", false);
					continue;
				}

				// collect ids of elements which will be deleted in this process
				final Collection<Long> deleteIds = new HashSet<Long>();
				// collect the ids and check the permissions and references
				if (delete(deleteNode, deleteIds, deleteNode)) {
					deleteElement(deleteNode);
				}
			}
		}
	}

	/**
	 * Element path: for each requested handle, logs by gid for datasets or by store and id
	 * otherwise, resolves the element in this session, checks CAN_SEE and runs the handle-based
	 * recursive delete.
	 */
	private void calledFromOperation(final ServerActionConnection connection) {
		final Project project = NullSafe.notNull(connection.getProject());
		_userService = project.getUserService();
		for (final ElementHandle handle : _idProviderList) {
			final IDProvider element = handle.getElement();
			final Type storeType = element.getStore().getType();
			final long elementId = element.getLongID();
			// Datasets are told apart by the implementation class, because they are found through
			// a table template or content element rather than by a store id.
			final boolean isDataset = element instanceof DatasetImpl;
			if (isDataset) {
				final Dataset dataset = (Dataset) element;
				_serverLogPrefix = "[p=" + _projectId + ", gid=" + dataset.getEntity().getGid() + "] ";
				_actionName = "DeleteElements " + "project=" + _projectId + ", gid=" + dataset.getEntity().getGid() + ", session=" + _callerSessionId + "";
				log(LogLevel.INFO, "starting delete on server of data record in project '" + _projectId + "' gid=" + dataset.getEntity().getGid() + ", " + (_ignoreIncomingReferences ? "ignore" : "check") + " references", false);
			} else {
				_serverLogPrefix = "[p=" + _projectId + ", s=" + storeType + ", r=" + elementId + "] ";
				_actionName = "DeleteElements " + "project=" + _projectId + ", store=" + storeType + ", ID=" + elementId + ", session=" + _callerSessionId + "";
				log(LogLevel.INFO, "starting delete on server of elements in project '" + _projectId + "' in store '" + storeType + "' rootId=" + elementId + ", " + (_ignoreIncomingReferences ? "ignore" : "check") + " references", false);
			}

			// abort operation
			if (Thread.currentThread().isInterrupted()) {
				throw new RuntimeException(ABORT_MSG);
			}

			// IDProvider for element to delete
			final IDProvider deleteNode = getIDProvider(_userService, new ElementHandle(element));
			// element to delete was not found on the server
			if (deleteNode == null) {
				synchronized (getProgressSyncObject()) {
					_progress.addDeleteFailedElement(ElementHandleUtility.getBasicInfo(element));
				}
				if (isDataset) {
					final Dataset dataset = (Dataset) element;
					log(LogLevel.WARN, "data record with gid=" + dataset.getEntity().getGid() + " not found - seemed to be already deleted on the server - delete operation aborted", false);

				} else {
					log(LogLevel.WARN, "root element with id=" + elementId + " not found - seemed to be already deleted on the server - delete operation aborted", false);

				}
				continue;
			}

			// root of delete operation has no permission
			if (!checkPermissions(element, elementId, isDataset, deleteNode)) continue;


			// collect handles of elements which will be deleted in this process
			Collection<ElementHandle> deleteHandles;
			// The feature choice mirrors the constructor: a List keeps the order in which
			// addHandles collects, a HashSet drops equal handles.
			if(TsFeatures.CORE_12890.isEnabled()) {
				deleteHandles = new ArrayList<>();
			}
			else {
				deleteHandles = new HashSet<>();
			}
			// collect the handles and check the permissions and references
			if (delete(deleteNode, deleteNode, deleteHandles)) {
				deleteElement(deleteNode);
			}
		}
	}

	/**
	 * Returns false and records the element as failed when the resolved node is not visible; the
	 * log names the gid for datasets and the id otherwise.
	 */
	private boolean checkPermissions(final IDProvider element, final long elementId, final boolean isDataset, final IDProvider deleteNode) {
		if (!deleteNode.getPermission().canSee()) {
			synchronized (getProgressSyncObject()) {
				_progress.addDeleteFailedElement(ElementHandleUtility.getBasicInfo(deleteNode));
			}
			if (isDataset) {
				final Dataset dataset = (Dataset) element;
				log(LogLevel.ERROR, "missing permission 'CAN_SEE' for data record with gid=" + dataset.getEntity().getGid() + " - delete aborted", false);

			} else {
				log(LogLevel.ERROR, "missing permission 'CAN_SEE' for root element with id=" + elementId + " - delete aborted", false);

			}
			return false;
		}
		return true;
	}

	/**
	 * Resolves a handle to an element of this session, and as a side effect sets _store to the
	 * element's store. Non-datasets are looked up by long id. Datasets without content are found
	 * by table template uid and entity identifier; others through the owner content element's uid
	 * and the entity's technical id.
	 */
	private IDProvider getIDProvider(final UserService userService, final ElementHandle elementHandle) {
		final IDProvider element = elementHandle.getElement();
		_store = userService.getStore(element.getStore().getType(), false);
		if (!(element instanceof DatasetImpl)) {
			return _store.getStoreElement(element.getLongID());
		}
		final DatasetImpl dataset = (DatasetImpl) element;
		final Dataset result;
		if (!dataset.hasContent()) {
			final Store templateStore = userService.getStore(Store.Type.TEMPLATESTORE, false);
			final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement(dataset.getTableTemplate().getUid(), TableTemplate.UID_TYPE);
			// Only this lookup failure is recorded in the progress here; the null returns below
			// leave recording to the caller.
			if (tableTemplate == null) {
				synchronized (getProgressSyncObject()) {
					_progress.addDeleteFailedElement(ElementHandleUtility.getBasicInfo(element));
				}
				return null;
			}
			Entity entity = tableTemplate.getSchema().getSession().find(dataset.getEntity().getIdentifier());
			result = tableTemplate.getDataset(entity);
		} else {
			final Store contentStore = userService.getStore(Store.Type.CONTENTSTORE, false);
			final IDProvider ownerElement = dataset.getOwnerElement();
			if (ownerElement == null) return null;
			final Content2 content2 = (Content2) contentStore.getStoreElement(ownerElement.getUid(), dataset.getOwnerElement().getUidType());
			if (content2 == null) return null;
			final Entity entity = content2.getEntity(ContentUtil.getTechnicalId(dataset.getEntity()));
			if (entity == null) return null;
			result = content2.getDataset(entity);
		}
		return result;
	}

	/**
	 * Id-based recursion: returns whether currentElement and its whole subtree can be deleted.
	 * Example: folder F with deletable child A and blocked child B; B returns false, so F returns
	 * false and A is deleted here as its own subtree.
	 */
	private boolean delete(IDProvider currentElement, final Collection<Long> deleteIds, IDProvider deleteNode) {
		// abort operation
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException(ABORT_MSG);
		}

		// check whether the current element may be deleted
		final String currentElementString = getElementLogString(currentElement);
		boolean canDeleteCurrent = checkSpecialTypes(currentElement, currentElementString);
		
		// The non-short-circuit &= still runs the package check after a failed template check, so
		// both reasons are logged and recorded.
		canDeleteCurrent &= checkPackagePoolChangeable(currentElement, currentElementString);

		// lock only if the previous checks passed
		if (canDeleteCurrent) {
			canDeleteCurrent &= lockElement(currentElement, currentElementString);
		}
		if (canDeleteCurrent) {
			canDeleteCurrent &= currentElement.isFolder() ? currentElement.getPermission().canDeleteFolder() : currentElement.getPermission().canDeleteLeaf();
			if (!canDeleteCurrent) {
				log(LogLevel.ERROR, "could not delete " + currentElementString + " missing delete permissions", false);
				synchronized (getProgressSyncObject()) {
					_progress.addMissingPermissionElementId(currentElement.getId(), currentElement.getStore().getType());
				}
			}
		}

		// collect all ids of elements which will be deleted in this process
		if(currentElement == deleteNode) {
			fillDeleteIds(deleteIds, deleteNode);
		}

		// check deletability of current element if check references is enabled
		if (canDeleteCurrent && !_ignoreIncomingReferences) {
			canDeleteCurrent = deleteIds.contains(currentElement.getId());
		}

		// current element is a folder -> delete subtree
		if (currentElement.isFolder()) {
			boolean canDeleteAllSubTrees = true;
			final Collection<IDProvider> toDelete = new HashSet<IDProvider>();
			for (final IDProvider child : currentElement.getChildren(IDProvider.class)) {
				final boolean canSee = child.getPermission().canSee();
				if (!canSee) {
					log(LogLevel.ERROR, "found invisible child of " + currentElementString + " which couldn't be deleted", false);
				}
				if (canSee && delete(child, deleteIds, deleteNode)) {
					// The parent will not be deleted, so this child subtree is deleted at once
					// instead of being collected.
					if (!canDeleteCurrent) {
						deleteElement(child);
						continue;
					}
					toDelete.add(child);
				} else {
					canDeleteAllSubTrees = false;
				}
			}
			// One blocked child blocks the parent, so the children collected as deletable are
			// deleted one by one instead.
			if (!canDeleteAllSubTrees) {
				canDeleteCurrent = false;
				for (final IDProvider element : toDelete) {
					deleteElement(element);
				}
			}
		}
		return canDeleteCurrent;
	}

	/**
	 * Handle-based twin of the id recursion with the same rules; membership and reporting use
	 * ElementHandle instead of id and store type.
	 */
	private boolean delete(IDProvider currentElement, IDProvider deleteNode, Collection<ElementHandle> deleteHandles) {
		// abort operation
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException(ABORT_MSG);
		}

		// check whether the current element may be deleted
		final String currentElementString = getElementLogString(currentElement);
		boolean canDeleteCurrent = checkSpecialTypes(currentElement, currentElementString);

		canDeleteCurrent &= checkPackagePoolChangeable(currentElement, currentElementString);

		// lock only if the previous checks passed
		if (canDeleteCurrent) {
			canDeleteCurrent &= lockElement(currentElement, currentElementString);
		}
		if (canDeleteCurrent) {
			canDeleteCurrent &= currentElement.isFolder() ? currentElement.getPermission().canDeleteFolder() : currentElement.getPermission().canDeleteLeaf();
			if (!canDeleteCurrent) {
				log(LogLevel.ERROR, "could not delete " + currentElementString + " missing delete permissions", false);
				synchronized (getProgressSyncObject()) {
					_progress.addMissingPermissionElement(ElementHandleUtility.getBasicInfo(currentElement));
				}
			}
		}

		// collect all handles of elements which will be deleted in this process
		if(currentElement == deleteNode) {
			fillDeleteHandles(deleteHandles, deleteNode);
		}

		// check deletability of current element if check references is enabled
		if (canDeleteCurrent && !_ignoreIncomingReferences) {
			// Relies on ElementHandle equality to find the element among the handles kept after
			// reference pruning.
			canDeleteCurrent = deleteHandles.contains(new ElementHandle(currentElement));
		}

		// current element is a folder -> delete subtree
		if (currentElement.isFolder()) {
			boolean canDeleteAllSubTrees = true;
			final Collection<IDProvider> toDelete = new HashSet<IDProvider>();
			for (final IDProvider child : currentElement.getChildren(IDProvider.class)) {
				final boolean canSee = child.getPermission().canSee();
				if (!canSee) {
					log(LogLevel.ERROR, "found invisible child of " + currentElementString + " which couldn't be deleted", false);
				}
				if (canSee && delete(child, deleteNode, deleteHandles)) {
					if (!canDeleteCurrent) {
						deleteElement(child);
						continue;
					}
					toDelete.add(child);
				} else {
					canDeleteAllSubTrees = false;
				}
			}
			if (!canDeleteAllSubTrees) {
				canDeleteCurrent = false;
				for (final IDProvider element : toDelete) {
					deleteElement(element);
				}
			}
		}
		return canDeleteCurrent;
	}

	/**
	 * Fails only for package pool items whose package is not changeable, unless
	 * _ignoreNonChangeablePoolItems is set; the failure is recorded in the form the current path
	 * uses.
	 */
	private boolean checkPackagePoolChangeable(final IDProvider currentElement, final String currentElementString) {
		if (_ignoreNonChangeablePoolItems)
			return true;
		
		if(currentElement instanceof PackagePoolItem)
		{
			final PackagePoolItem ppoolItem = (PackagePoolItem) currentElement;
			if(!ppoolItem.isChangeable()) {
				final String pName = ppoolItem.getPackageName();
				log(LogLevel.ERROR, "could not delete " + currentElementString + ", belongs to package '" 
						+ pName + "' which isn't changeable", false);
				synchronized (getProgressSyncObject()) {
					if (_calledFromOperation) {
						_progress.addNonChangeablePackagePoolItem(ElementHandleUtility.getBasicInfo(currentElement));
					} else {
						_progress.addNonChangeablePackagePoolItems(currentElement.getId(), currentElement.getStore().getType());
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Only administrators may delete format templates flagged as system; the user is taken from
	 * the element's own project user service.
	 */
	private boolean checkSpecialTypes(final IDProvider currentElement, final String currentElementString) {
		final User user = currentElement.getProject().getUserService().getUser();
		if(!user.isAdmin() && currentElement instanceof FormatTemplate && ((FormatTemplate)currentElement).isSystem()) {
			log(LogLevel.ERROR, "could not delete format template '" + currentElementString + "', format templates of type 'system' can not be deleted", false);
			synchronized (getProgressSyncObject()) {
				if (_calledFromOperation) {
					_progress.addDeleteFailedElement(ElementHandleUtility.getBasicInfo(currentElement));
				} else {
					_progress.addDeleteFailedElement(currentElement.getId(), currentElement.getStore().getType());
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Collects the subtree, then prunes it to a fixed point: each pass removes the first element
	 * with a blocking reference together with its ancestors and page subtree, and passes repeat
	 * until one removes nothing.
	 */
	private void fillDeleteIds(final Collection<Long> deleteIds, final IDProvider deleteNode) {
		addIds(deleteNode, deleteIds);
		if (_ignoreIncomingReferences) return;

		int lastElementCount = deleteIds.size();
		while (true) {
			// test references of current elements to delete
			for (final Long id : deleteIds) {
				// Ids are resolved in _store, so every collected id must belong to the current
				// root's store.
				final IDProvider idProvider = _store.getStoreElement(id);
				if (checkReferences(idProvider, deleteIds)) continue;
				// remove path and page children from the deletable elements
				deleteIds.removeAll(getPathAndPageChildrenIds(idProvider));
				// The set was just changed, so iteration stops here to avoid iterating a modified
				// collection; the outer loop starts a new pass.
				break;
			}
			final int count = deleteIds.size();
			// Unchanged size means a full pass found no blocking reference, so the set is final.
			if (lastElementCount == count) return;

			// elements in list deleteIds were removed so test all elements again
			log(LogLevel.INFO, "list of deletable elements changed, we have to check incoming references again", false);
			lastElementCount = count;
		}
	}

	/**
	 * Broken references are skipped, and a reference from an element at or below any id in
	 * deleteIds is ignored because that element goes too; any other reference blocks the element.
	 */
	private boolean checkReferences(final IDProvider element, Iterable<Long> deleteIds) {
		final String currentElementLogString = getElementLogString(element);
		log(LogLevel.INFO, "check incoming references of element " + currentElementLogString, false);
		final ReferenceEntry[] currentIncomingRefs = element.getIncomingReferences();
		boolean canDelete = true;
		for (final ReferenceEntry referenceEntry : currentIncomingRefs) {
			if (!referenceEntry.isBroken()) {
				final IDProvider referenced = referenceEntry.getReferencedElement();
				if (!isChildOf(referenced, deleteIds)) {
					canDelete = false;
					break;
				}
				log(LogLevel.INFO, "ignoring incoming reference: " + currentElementLogString + " is referenced by " + AccessImplUtil.getElementLogString(referenced) + " which will be deleted in this delete process", false);
			}
		}
		if (!canDelete) {
			// The count logged is the number of all incoming references, not only the blocking
			// ones.
			log(LogLevel.ERROR, "could not delete " + currentElementLogString + ", found '" + currentIncomingRefs.length + "' incoming references", false);
			synchronized (getProgressSyncObject()) {
				_progress.addReferencedElements(element.getId(), element.getStore().getType());
			}
		}
		return canDelete;
	}

	/**
	 * Recursively adds ids of {@code element} and its children to {@code ids}
	 *
	 * @param element the parent element
	 * @param ids the Collection which will be modified
	 * @see #addHandles(IDProvider, Collection)
	 */
	protected static void addIds(IDProvider element, final Collection<Long> ids) {
		for (final IDProvider child : element.getChildren(IDProvider.class)) {
			addIds(child, ids);
		}
		ids.add(element.getId());
	}

	/**
	 * Creates and returns a (new) collection of the ids of {@code element} and all of its
	 * parents and page children(+children-children ...)
	 *
	 * @param element the element which specifies the pool and page children elements
	 * @return a collection of IDs
	 * @see #getPathAndPageChildrenHandles(IDProvider)
	 */
	protected static Collection<Long> getPathAndPageChildrenIds(IDProvider element) {
		// For an element S inside page P in folder F, the result holds S, P, every descendant of P
		// and F with its own ancestors; children of non-page ancestors are not added.
		Collection<Long> ids = new HashSet<Long>();
		IDProvider parent = element;
		while (parent != null) {
			ids.add(parent.getId());
			if (parent instanceof Page) {
				addIds(parent, ids);
			}
			parent = parent.getParent();
		}
		return ids;

	}

	/**
	 * Returns true, if {@code child} is a child of at least one element by using its ID
	 *
	 * @param child           the child to be checked
	 * @param allowedParents the ids of parent elements
	 * @return true, if {@code child} is a child of at least one element
	 */
	protected static boolean isChildOf(IDProvider child, Iterable<Long> allowedParents) {
		// The walk starts at child itself, so a child whose own id is listed counts; an empty list
		// yields false. Cost is ids times depth of child.
		for (Long id : allowedParents) {
			IDProvider parent = child;
			while (parent != null) {
				if (id == parent.getId()) {
					return true;
				}
				parent = parent.getParent();
			}
		}
		return false;
	}

	/**
	 * Same fixed-point pruning as fillDeleteIds, but each handle is resolved through
	 * getIDProvider, which also resets _store for every lookup.
	 */
	private void fillDeleteHandles(final Collection<ElementHandle> handles, final IDProvider deleteNode) {
		addHandles(deleteNode, handles);
		if (_ignoreIncomingReferences) return;

		int lastElementCount = handles.size();
		while (true) {
			// test references of current elements to delete
			for (final ElementHandle handle : handles) {
				// A handle that no longer resolves gives null here, which the reference check then
				// dereferences.
				final IDProvider idProvider = getIDProvider(_userService, handle);
				if (checkReferenceHandles(idProvider, handles)) continue;
				// remove path and page children from the deletable elements
				handles.removeAll(getPathAndPageChildrenHandles(idProvider));
				break;
			}
			final int count = handles.size();
			if (lastElementCount == count) return;

			// elements in list handles were removed so test all elements again
			log(LogLevel.INFO, "list of deletable elements changed, we have to check incoming references again", false);
			lastElementCount = count;
		}
	}

	/**
	 * Like checkReferences, but a reference from another requested element is ignored when that
	 * element can be deleted too, e.g. requested A and B referencing each other: checking A
	 * recurses into B, finds A on the path and passes.
	 */
	private boolean checkReferenceHandles(final IDProvider element, Iterable<ElementHandle> handles) {
		final String currentElementLogString = getElementLogString(element);
		log(LogLevel.INFO, "check incoming references of element " + currentElementLogString, false);
		final ElementHandle currentHandle = new ElementHandle(element);
		// The single return at the end removes this handle again on every non-throwing path, so
		// the path only holds handles still being checked.
		_referenceCheckPath.add(currentHandle);
		final ReferenceEntry[] currentIncomingRefs = element.getIncomingReferences();
		boolean canDelete = true;
		for (final ReferenceEntry referenceEntry : currentIncomingRefs) {
			if (!referenceEntry.isBroken()) {
				final IDProvider referenced = referenceEntry.getReferencedElement();
				// A reference from an element that is itself in the requested list is ignored only
				// if that element can be deleted too; this recurses through checkReferenceHandles,
				// and its failure is reported for that referencing element as well. An element
				// already being checked further up in this recursion is not checked again.
				if (isHandleChildOf(referenced, handles) || (isElementInDeleteList(referenced) && (_referenceCheckPath.contains(new ElementHandle(referenced)) || checkReferenceHandles(referenced, handles)))) {
					log(LogLevel.INFO, "ignoring incoming reference: " + currentElementLogString + " is referenced by " + AccessImplUtil.getElementLogString(referenced) + " which will be deleted in this delete process", false);
					continue;
				}
				canDelete = false;
				break;
			}
		}
		if (!canDelete) {
			log(LogLevel.ERROR, "could not delete " + currentElementLogString + ", found '" + currentIncomingRefs.length + "' incoming references", false);
			synchronized (getProgressSyncObject()) {
				_progress.addReferencedElement(ElementHandleUtility.getBasicInfo(element));
			}
		}
		_referenceCheckPath.remove(currentHandle);
		return canDelete;
	}

	/**
	 * Compares with the requested elements, not with the collected handles, so only elements the
	 * caller asked to delete take part in the mutual check.
	 */
	private boolean isElementInDeleteList(IDProvider element) {
		return element != null && _idProviderList.contains(new ElementHandle(element));
	}

	/**
	 * Recursively adds handles of {@code element} and its children to {@code handles}
	 *
	 * @param element the parent element
	 * @param handles the Collection which will be modified
	 * @see #addIds(IDProvider, Collection)
	 */
	protected static void addHandles(IDProvider element, final Collection<ElementHandle> handles) {
		for (final IDProvider child : element.getChildren(IDProvider.class)) {
			addHandles(child, handles);
		}
		handles.add(new ElementHandle(element));
	}

	/**
	 * Creates and returns a (new) collection of the handles of {@code element} and all of its
	 * parents and page children(+children-children ...)
	 *
	 * @param element the element which specifies the pool and page children elements
	 * @return a collection of handles
	 * @see #getPathAndPageChildrenIds(IDProvider)
	 */
	protected static Collection<ElementHandle> getPathAndPageChildrenHandles(IDProvider element) {
		Collection<ElementHandle> ids = new HashSet<>();
		IDProvider parent = element;
		while (parent != null) {
			ids.add(new ElementHandle(parent));
			if (parent instanceof Page) {
				addHandles(parent, ids);
			}
			parent = parent.getParent();
		}
		return ids;

	}

	/**
	 * Returns true, if {@code child} is a child of at least one element by using its ID
	 *
	 * @param child  the child to be checked
	 * @param allowedParents the handles of parent elements
	 * @return true, if {@code child} is a child of at least one element
	 */
	protected static boolean isHandleChildOf(IDProvider child, Iterable<ElementHandle> allowedParents) {
		// Matches on getId() of each handle against the child and each of its ancestors, as
		// isChildOf does with plain ids.
		for (final ElementHandle handle : allowedParents) {
			IDProvider parent = child;
			while (parent != null) {
				if (handle.getId() == parent.getId()) {
					return true;
				}
				parent = parent.getParent();
			}
		}
		return false;
	}

	/**
	 * Returns true and remembers the element when the lock succeeds. A missing permission returns
	 * at once with its own record; lock conflicts, already deleted elements and other errors fall
	 * through to the lock-failed record.
	 */
	private boolean lockElement(final IDProvider toLock, final String elementLogString) {
		try {
			// Folders and leaves are locked with different second arguments.
			toLock.setLock(true, !toLock.isFolder());
			log(LogLevel.INFO, "locked element " + elementLogString, true);
			_lockedNodes.add(toLock);
			return true;
		} catch (LockException e) {
			log(LogLevel.INFO, "could not lock element " + elementLogString + ", locked by '" + e.getUserLoginName() + "'", false);
		} catch (ElementDeletedException ignore) {
			log(LogLevel.WARN, "could not lock element '" + elementLogString + "' - already deleted", false);
		} catch (AccessSecurityException ignore) {
			if (_calledFromOperation) {
				_progress.addMissingPermissionElement(ElementHandleUtility.getBasicInfo(toLock));
			} else {
				_progress.addLockFailedElement(toLock.getId(), toLock.getStore().getType());
				log(LogLevel.INFO, "could not lock element '" + elementLogString + "' - missing permission", false);
			}
			return false;
		} catch (Exception e) {
			log("error locking element '" + elementLogString + "'", e);
		}
		synchronized (getProgressSyncObject()) {
			if (_calledFromOperation) {
				_progress.addLockFailedElement(ElementHandleUtility.getBasicInfo(toLock));
			} else {
				_progress.addLockFailedElement(toLock.getId(), toLock.getStore().getType());
			}
		}
		return false;
	}

	/**
	 * Called from call()'s finally block, so locks are released after an abort or error too; a
	 * failed unlock is logged and the loop goes on.
	 */
	private void unlockElements() {
		for (final IDProvider toUnlock : _lockedNodes) {
			if (toUnlock.getParent() == null) {
				continue;
			}
			try {
				toUnlock.setLock(false, false);
				log(LogLevel.INFO, "unlocked element " + getElementLogString(toUnlock), false);
			} catch (Exception e) {
				log("could not unlock element " + getElementLogString(toUnlock), e);
			}
		}
	}

	/**
	 * Deletes one element with its subtree and records success or failure; errors are logged and
	 * recorded rather than thrown, so the run continues with other elements.
	 */
	private void deleteElement(final IDProvider childToDelete) {
		// abort operation
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException(ABORT_MSG);
		}

		final String childLogString = getElementLogString(childToDelete);
		log(LogLevel.INFO, "deleting element " + childLogString + " ...", true);
		try {
			// Elements already locked, e.g. by lockElement, are not locked again.
			if (!childToDelete.isLocked()) {
				childToDelete.setLock(true, false);
			}
			childToDelete.delete();
			log(LogLevel.INFO, "element " + childLogString + " successfully deleted", false);
			// Once deleted, the element is dropped from the set so unlockElements does not try to
			// unlock it.
			_lockedNodes.remove(childToDelete);
			synchronized (getProgressSyncObject()) {
				if (_calledFromOperation) {
					_progress.addDeletedElement(ElementHandleUtility.getBasicInfo(childToDelete));
				} else {
					_progress.addDeletedElementId(childToDelete.getId(), childToDelete.getStore().getType());
				}
			}
		} catch (Exception e) {
			log("could not delete element " + childLogString, e);
			synchronized (getProgressSyncObject()) {
				if (_calledFromOperation) {
					_progress.addDeleteFailedElement(ElementHandleUtility.getBasicInfo(childToDelete));
				} else {
					_progress.addDeleteFailedElement(childToDelete.getId(), childToDelete.getStore().getType());
				}
			}
		}
	}

	@Override
	public String getActionName() {
		return _actionName;
	}

	@Override
	public Callable<Boolean> getCallable() {
		return this;
	}

	/**
	 * Returns the current progress object and installs what DeleteProgressImpl.copy returns for
	 * later updates, so each poll gets the state reached so far.
	 */
	@Override
	public DeleteProgressImpl getProgress() {
		synchronized (getProgressSyncObject()) {
			DeleteProgressImpl result = _progress;
			_progress = DeleteProgressImpl.copy(result, _calledFromOperation);
			return result;
		}
	}

	@Override
	protected DeleteProgressImpl getCurrentProgress() {
		synchronized (getProgressSyncObject()) {
			return _progress;
		}
	}

	@Override
	protected String getServerLogPrefix() {
		return _serverLogPrefix;
	}
}
