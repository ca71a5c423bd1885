/*
 * Restores one deleted store element on the server as a Callable, independent of the client
 * connection. call() opens a ServerActionConnection for the caller's session and reads the element
 * from the store as it was one revision before its deletion. It rejects elements that are missing,
 * archived, unreadable or already present, then walks the element tree's outgoing references; for
 * a Section or Body it also requires the old parent, possibly queuing that deleted parent for
 * restore first. restore() then restores the queued parent and the element, or in check-only mode
 * only records the outcome. All findings go into a RestoreProgressImpl guarded by
 * getProgressSyncObject(), which getProgress() hands out and replaces.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.RestoreProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * {@link ServerRestoreAction This server restore action can be used to call the
 * {@link de.galbevo.firstspirit.access.store.Store#restore restore method of a store element} detached from
 * client communication.
 */
public class ServerRestoreAction extends AbstractServerAction<RestoreProgressImpl, Boolean> implements ServerAction<RestoreProgressImpl, Boolean>, Callable<Boolean> {

	/**
	 * Message of the RuntimeException thrown when the worker thread is interrupted after
	 * connecting; the generic catch in call() swallows it, so call() then returns false.
	 */
	private static final String ABORT_MSG = "SERVER_RESTORE_ABORTED";

	/**
	 * Logging target for elementArchived(), which logs through Logging rather than log().
	 */
	private static final Class<?> LOGGER = ServerRestoreAction.class;

	private Type _storeType;
	private long _parentId;

	/**
	 * Identifies the deleted element; its revision id is the deletion revision, so the element is
	 * read from that revision minus one.
	 */
	private final ElementInfo _elementInfo;

	private boolean _restoreParentIfNecessary;
	private boolean _ignoreMissingReferencedObjects;
	/**
	 * When true, every check records problems in the progress instead of throwing where the code
	 * allows it, and no store is modified.
	 */
	private final boolean _checkOnlyMode;

	private String _actionName;
	private RestoreProgressImpl _progress;
	private String _serverLogPrefix;

	private ServerActionConnection _connection;

	/**
	 * Set by checkOutgoingReferences when a Section's or Body's old parent is found among deleted
	 * elements; restore() consumes it, clears it and restores that parent before the element
	 * itself.
	 */
	private DeletedElementsInfo _parentToRestore;

	/**
	 * Creates a new server restore action structure holding all parameters.
	 *
	 * @param callerSessionId the session id of the caller.
	 * @param projectId the project id of the project in which the element shall be restored.
	 * @param storeType the type of the store into which the element shall be restored.
	 * @param parentId the id of the parent element to restore the element to.
	 * @param elementInfo the info of the element to restore.
	 * @param restoreParentIfNecessary if {@code false} elements can only be restored if their parent element is still existing.
	 * @param ignoreMissingReferencedObjects {@code true} in order to include
	 * elements with missing references in the restore action. This flag will be ignored in {@code checkOnlyMode} if the
	 * calling user does not have admin privileges. In this case the requirements of a normal user will be applied.
	 * @param checkOnlyMode if {@code true} no restore will be executed but possible problems that would occur on a real
	 * restore will be retrieved by a separate progress. Note that in order to check if everything is possible the parent
	 * restore step can not be executed which might mask other possible errors.
	 */
	ServerRestoreAction(final ManagerProvider managerProvider, final long callerSessionId,
	                    final long projectId, final Type storeType,
	                    final long parentId, final ElementInfo elementInfo,
	                    final boolean restoreParentIfNecessary, final boolean ignoreMissingReferencedObjects,
	                    final boolean checkOnlyMode) {
		super(managerProvider, projectId, callerSessionId);

		_storeType = storeType;
		_parentId = parentId;
		_elementInfo = elementInfo;
		_restoreParentIfNecessary = restoreParentIfNecessary;
		_ignoreMissingReferencedObjects = ignoreMissingReferencedObjects;
		_checkOnlyMode = checkOnlyMode;

		// Prefix for every server log line of this action, built once from project, store type and
		// node id.
		_serverLogPrefix = "[p=" + projectId + ", s=" + storeType.name() + ", r=" + elementInfo.getNodeId() + "] ";
		_actionName = "Server-restore project=" + projectId + ", store=" + _storeType + ", elementId=" + _elementInfo.getNodeId() +
		              ", parentId=" + _parentId + ", session=" + callerSessionId;

		// Progress starts with the check-only flag, so a client can tell a dry run from a real
		// restore.
		_progress = new RestoreProgressImpl(_checkOnlyMode);
	}

	@Override
	protected RestoreProgressImpl getCurrentProgress() {
		// Returns the live progress without swapping it, unlike getProgress().
		synchronized (getProgressSyncObject()) {
			return _progress;
		}
	}

	@Override
	protected String getServerLogPrefix() {
		return _serverLogPrefix;
	}

	@Override
	public String getActionName() {
		return _actionName;
	}

	@Override
	public Callable<Boolean> getCallable() {
		return this;
	}

	@Override
	public RestoreProgressImpl getProgress() {
		synchronized (getProgressSyncObject()) {
			final RestoreProgressImpl result = _progress;
			// Hands the accumulated instance to the caller and replaces the field with a new
			// instance built from it, under the same lock as every writer, so later additions go
			// to the new instance.
			_progress = new RestoreProgressImpl(result);
			return result;
		}
	}

	/**
	 * Returns true after a restore or a completed check; RestoreFailedException is rethrown,
	 * LockException becomes RestoreFailedException, and any other exception is only logged so the
	 * method returns false. The finally block always marks the action and progress finished and
	 * disconnects.
	 */
	public Boolean call() throws Exception {
		boolean success = false;

		try {
			setStarted();

			synchronized (getProgressSyncObject()) {
				_progress.setProgress(-1);
			}

			log(LogLevel.INFO, "starting restore on server in project '" + _projectId + "' in store '" + _storeType + "' for deleted element '" + _elementInfo.getNodeId() + "'", false);
			log(LogLevel.INFO, "settings: checkOnlyMode=" + _checkOnlyMode
					+ ", parent" + "=" + _parentId + ", revision" + "="
					+ _elementInfo.getRevision(), false);

			final Session session = getSession();
			final long mainSessionId = getMainSessionId(session);
			// The connection uses the main session id, user and IP of the caller's session, so all
			// store access below runs with that user's rights.
			_connection = new ServerActionConnection(_projectId, mainSessionId,
					session.getUser(), getManagerProvider(), session.getIP());
			_connection.connect();

			// Cancellation point between connecting and the first store reads.
			if (Thread.currentThread().isInterrupted()) {
				throw new RuntimeException(ABORT_MSG);
			}

			// read-only mode in order to access the store of the revision in which the desired element was deleted
			final de.galbevo.firstspirit.access.store.Store historicalStore = _connection.getProject().getUserService(
					_elementInfo.getRevisionId() - 1).getStore(_storeType, false);
			// there is no unique identifier in FS3-Store for deleted elements - we have to check with ID
			final IDProvider element = historicalStore.getStoreElement(_elementInfo.getNodeId());

			// A null result is split into two cases: ARCHIVED if the archive holds entries at or
			// after the deletion revision, otherwise NOT_FOUND; both end the action with
			// RestoreFailedException.
			if (element == null) {
				final String message;
				final RestoreFailedException.FailedType failedType;

				if (elementArchived()) {
					message = "element to restore has been archived";
					failedType = RestoreFailedException.FailedType.ELEMENT_ARCHIVED;
					synchronized (getProgressSyncObject()) {
						_progress.addProblematicElement(RestoreProgress.ProblemType.ARCHIVED,
								_elementInfo.getNodeId());
					}
				} else {
					message = "element to restore not found in historical store (revision=" + historicalStore.getRevision() + "";
					failedType = RestoreFailedException.FailedType.RESTORE_FAILED;
					synchronized (getProgressSyncObject()) {
						_progress.addProblematicElement(RestoreProgress.ProblemType.NOT_FOUND,
								_elementInfo.getNodeId());
					}
				}

	            log(LogLevel.ERROR, message, false);
				throw new RestoreFailedException(message, failedType, _elementInfo.getNodeId());
			} else if (element.isPermissionSupported()
					&& (!element.getPermission().canSee() || !element.getPermission().canRead())) {
				synchronized (getProgressSyncObject()) {
					_progress.addMissingPermissionElement(element.getId());

					// -- Log the missing permissions
					final String exMsg = "missing permission for element " + getElementLogString(element)
							+ " - restore aborted";

					log(LogLevel.ERROR, exMsg, false);
				}
				throw new RestoreFailedException("user has no permissions to restore element '"
						+ getElementLogString(element)
						+ "'", RestoreFailedException.FailedType.MISSING_PERMISSION, element.getId());
			}

			// check if element can still be found in current store
			final UserService currentUserService = _connection.getProject().getUserService();
			// The same node id existing in the current store means the element is already back, so
			// the action fails with ALREADY_RESTORED.
			if (currentUserService.getStore(_storeType, false).getStoreElement(_elementInfo.getNodeId()) != null) {
				// element already in store
				String exMsg = "element already restored";
				synchronized (getProgressSyncObject()) {
					_progress.addProblematicElement(RestoreProgress.ProblemType.ALREADY_RESTORED, _elementInfo.getNodeId());

					log(LogLevel.ERROR, "element already restored", false);
				}
				log(LogLevel.ERROR, "element already restored", false);
				throw new RestoreFailedException("element already restored",
						RestoreFailedException.FailedType.ALREADY_RESTORED, element.getId());
			}

			// Returns false only when the old parent is missing, parent restore is disabled and
			// check-only mode is on; in that case restore() is skipped but call() still returns
			// true, with the problem recorded in the progress.
			final boolean checkSucceeded = checkOutgoingReferences(element, currentUserService);

			if (checkSucceeded) {
				final int missingReferences;

				synchronized (getProgressSyncObject()) {
					missingReferences = _progress.getMissingOutgoingReferences().size();
					log(LogLevel.INFO, "found " + missingReferences + " missing outgoing references", false);
				}

				final User user = currentUserService.getConnection().getUser();
				// Example: with 2 missing references a non-admin gets false, while an admin who
				// set the ignore flag gets true; with 0 missing references anyone gets true.
				boolean allowedToRestore = (missingReferences == 0)
									|| (currentUserService.getProject().isAdmin(user) && _ignoreMissingReferencedObjects);
				restore(_elementInfo, currentUserService, _parentId, allowedToRestore);
			}

			success = true;
			return true;
		} catch (final RestoreFailedException e) {
			// Failures already carry their type and node id, so they are logged and passed on
			// unchanged.
			log("restore failed", e);
			throw e;
		} catch (final LockException e) {
			// Workflow locks and user locks only differ in the log text; both become
			// RESTORE_FAILED carrying the locked object's id.
			final String msg;
			if (e instanceof WorkflowLockException) {
				msg = "could not lock element " + e.getObjectId() + ", locked by a workflow";
			} else {
				msg = "could not lock element " + e.getObjectId() + ", currently locked by '" + e.getUserLoginName() + '\'';
			}
			log(LogLevel.INFO, msg, false);
			throw new RestoreFailedException("element " + e.getObjectId() + " locked", RestoreFailedException.FailedType.RESTORE_FAILED, e.getObjectId(), e);
		} catch (final Exception e) {
			// Unexpected exceptions are not rethrown; control leaves the try block and the final
			// return false is reached.
			log("an unexpected error occurred", e);
		} finally {
			// Runs on every exit path, so the progress is always marked finished and the
			// connection released, including after rethrown failures.
			setFinished();

			synchronized (getProgressSyncObject()) {
				log(success ? LogLevel.INFO : LogLevel.ERROR, "restore process finished " + (success ? "successfully" : "with errors"), true);
				_progress.setFinished(true);
			}

			if (_connection != null) {
				_connection.disconnect();
			}
		}

		return false;
	}

	/**
	 * Reads the archive stream as one leading long followed by ElementEntryDTO objects until a
	 * null entry, and returns true as soon as any entry has a revision id at or above the deletion
	 * revision. Read or class errors are logged and give false.
	 */
	private boolean elementArchived() {
		boolean inArchive = false;
		try {
			final ArchiveManager archiveManager = getManagerProvider().getManager(ArchiveManager.class);
			final InputStream inputStream = archiveManager.getElementEntriesById(_projectId, _elementInfo.getNodeId());
			final ObjectInputStream objInputStream = new ObjectInputStream(inputStream);
			// root id has no meaning here
			objInputStream.readLong();
			ElementEntryDTO entry;
			while ((entry = (ElementEntryDTO) objInputStream.readObject()) != null) {
				for (final long infoRevisionId : entry.getRevisionIds()) {
					if (infoRevisionId >= _elementInfo.getRevisionId()) {
						inArchive = true;
						break;
					}
				}
				if(inArchive) {
					break;
				}
			}
			objInputStream.close();
			return inArchive;
		} catch (final IOException e) {
			Logging.logError("unable to get archive entries - " + e, e, LOGGER);
		} catch (final ClassNotFoundException e) {
			Logging.logError(e.getMessage(), LOGGER);
		}
		return inArchive;
	}

	/**
	 * Restores first any parent queued in _parentToRestore, then the given element under parentId.
	 * Throws when the restore is not allowed outside check-only mode.
	 */
	private void restore(final ElementInfo elementInfo,
				final UserService currentUserService, Long parentId,
			    boolean allowedToRestore) throws IOException, RestoreFailedException, LockException {
		if (_parentToRestore != null) {
			final ElementInfo info = _parentToRestore.getDeletedElements().get(0);
			// Cleared before the recursive call so the nested restore() does not restore the same
			// parent again.
			_parentToRestore = null;
			restore(info, currentUserService, parentId, allowedToRestore);
			final List<Long> parentPath = elementInfo.getParentPath();
			// After the parent is back, the element is placed under the last id of its own parent
			// path rather than the passed parentId.
			parentId = parentPath.get(parentPath.size() - 1);
		}

		// Dry run: allowed elements are recorded as restored and others as RESTORE_FAILED, without
		// touching the store.
		if (_checkOnlyMode) {
			synchronized (getProgressSyncObject()) {
				if (allowedToRestore) {
					_progress.addRestoredElement(elementInfo.getNodeId());
				} else {
					_progress.addProblematicElement(RestoreProgress.ProblemType.RESTORE_FAILED, elementInfo.getNodeId());
				}
			}
			log(LogLevel.INFO, "check-only-mode: restore of deleted element '" + elementInfo.getUid() + "' not processed", false);
		} else {
			if (allowedToRestore) {
				final Store store = currentUserService.getStore(elementInfo.getStoreType(), false);
				final IDProvider parent = store.getStoreElement(parentId);
				// With the feature flag on, a missing target parent ends the restore with
				// MISSING_PARENT before any permission check or store change.
				if (TsFeatures.CORE_11046.isEnabled() && parent == null) {
					throw new RestoreFailedException("Restore of deleted element '" + elementInfo.getUid()
							+ "', (ID=" + elementInfo.getNodeId() + ")" + " failed, missing parent ID '"
							+ parentId + "'.", RestoreFailedException.FailedType.MISSING_PARENT, elementInfo.getNodeId());
				}

				// The historical element decides whether the parent needs the append-folder or the
				// append-leaf permission.
				final Store historicalStore = _connection.getProject().getUserService(elementInfo.getRevisionId() - 1).getStore(elementInfo.getStoreType(), false);
				final IDProvider hisElement = historicalStore.getStoreElement(elementInfo.getNodeId());

				if (hisElement.isPermissionSupported()) {
					if (hisElement.isFolder()) {
						checkPermission(parent, parent.getPermission().canAppendFolder());
					} else {
						checkPermission(parent, parent.getPermission().canAppendLeaf());
					}
				}

				final StoreElement storeElement = store.restore(elementInfo, parent);

				synchronized (getProgressSyncObject()) {
					// A null result from Store.restore is turned into a RESTORE_FAILED exception;
					// only IDProvider results are recorded with their new id.
					if (storeElement == null) {
						throw new RestoreFailedException("element cannot be restored", RestoreFailedException.FailedType.RESTORE_FAILED, elementInfo.getNodeId());
					}

					if (storeElement instanceof IDProvider) {
						_progress.addRestoredElement(((IDProvider) storeElement).getId());
					}
				}
			} else {
				log(LogLevel.INFO, "restore of deleted element '" + elementInfo.getUid() + "' not processed", false);
				// Explains the refusal: admins are told references are missing, other users get
				// MISSING_PERMISSION because only admins may override missing references.
				if (currentUserService.getProject().isAdmin(currentUserService.getUser())) {
					throw new RestoreFailedException("element can not be restored caused by missing outgoing references",
							RestoreFailedException.FailedType.RESTORE_FAILED, elementInfo.getNodeId());
				} else {
					throw new RestoreFailedException("user has no permissions to restore element '" + elementInfo.getUid()
							+ "' which has missing outgoing references", RestoreFailedException.FailedType.MISSING_PERMISSION,
							elementInfo.getNodeId());
				}
			}
		}
	}

	/**
	 * Sections and Bodies need their original parent; if it is gone, the deleted parent is
	 * searched for and queued, and its subtree is checked too. Every element's own subtree is
	 * always checked afterwards.
	 */
	private boolean checkOutgoingReferences(final IDProvider element,
			final UserService currentUserService) throws IOException,
			RestoreFailedException {
		if (!canBeRelocated(element)) {
			// check if parent can be found in current store - only if parent element cannot be relocated
			// (the restore does not change paths of child elements)
			final Store currentStore = currentUserService.getStore(element.getStore().getType(), false);
			final long oldParentId = element.getParent().getId();
			final IDProvider oldParent = currentStore.getStoreElement(oldParentId);
			if (oldParent == null) {
				log(LogLevel.INFO, "parent of element " + getElementLogString(element) + " could not be found in current store", false);
				// parent not available - restore of parent element might be necessary
				if (!_restoreParentIfNecessary) {
					synchronized (getProgressSyncObject()) {
						_progress.addProblematicElement(RestoreProgress.ProblemType.MISSING_PARENT, oldParentId);
						// For a Body the enclosing element, its parent's parent, is reported as
						// missing as well.
						if (element.getParent() instanceof Body) {
							_progress.addProblematicElement(RestoreProgress.ProblemType.MISSING_PARENT, element.getParent().getParent().getId());
						}
						final String message = "restore of element " + getElementLogString(element) + " aborted, parent element shall not be restored (user setting)";

						log(LogLevel.ERROR, message, false);

						if (!_checkOnlyMode) {
							throw new RestoreFailedException(message, RestoreFailedException.FailedType.MISSING_PARENT, oldParentId);
						}
					}
					return false;
				}
				final StoreManager storeManager = getManagerProvider().getManager(StoreManager.class);
				// get all deleted elements to identify parent element
				final List<DeletedElementsInfo> deletedElementsInfos = storeManager.getDeletedNodes(element.getProject().getId(),
						-1, Integer.MAX_VALUE, Filter.Util.<ElementInfo>acceptAll());
				DeletedElementsInfo parentElementsInfo = null;
				// runs over the deleted elements till either the parent was found or deleted elements older than
				// the revision of the element to restore are reached
				for (final DeletedElementsInfo elementsInfo : deletedElementsInfos) {
					// Stops at the first entry whose revision id is below the element's deletion
					// revision, so only a parent deleted in that revision or a later one can be
					// found.
					if (elementsInfo.getRevisionId() < _elementInfo.getRevisionId()) {
						break;
					}
					for (final ElementInfo elementInfo : elementsInfo.getDeletedElements()) {
						if (elementInfo.getNodeId() == oldParentId) {
							parentElementsInfo = elementsInfo;
							break;
						}
					}
					if (parentElementsInfo != null) {
						break;
					}
				}
				if (parentElementsInfo != null) {
					// Queues the whole deletion entry; restore() later restores its first deleted
					// element.
					_parentToRestore = parentElementsInfo;
					final UserService historicalUserService = _connection.getProject()
							.getUserService(parentElementsInfo.getRevisionId() - 1);
					final ElementInfo firstElement = parentElementsInfo.getDeletedElements().get(0);
					final Store historicalStore = historicalUserService.getStore(firstElement.getStoreType(), false);
					// The parent's tree is checked in the store as it was before the parent's
					// deletion, but against the current store for missing references.
					_checkOutgoingReferences(historicalStore.getStoreElement(firstElement.getNodeId()), currentUserService);
				} else {
					final String message = "parent of element " + getElementLogString(element) + " can not be found in deleted elements, restore not possible";
					synchronized (getProgressSyncObject()) {
						_progress.addProblematicElement(RestoreProgress.ProblemType.MISSING_PARENT, oldParentId);
						log(LogLevel.ERROR, message, false);
					}
					// Outside check-only mode this throws; in check-only mode the method goes on
					// checking and still returns true.
					if (!_checkOnlyMode) {
						throw new RestoreFailedException(message, RestoreFailedException.FailedType.MISSING_PARENT, oldParentId);
					}
				}
			}
		}
		_checkOutgoingReferences(element, currentUserService);
		return true;
	}

	/**
	 * Checks permissions on every node of the subtree and records each non-remote reference whose
	 * target is missing from the current store. Child nodes are visited recursively.
	 */
	private void _checkOutgoingReferences(final IDProvider element,
			final UserService currentUserService) throws RestoreFailedException {
		// Each visited node needs see, read and change rights; outside check-only mode a failure
		// throws here and stops the walk.
		checkPermission(element);
		// iterate over current node and check all outgoing references for correctness
		final ReferenceEntry[] outgoingReferences = element.getOutgoingReferences();
		for (final ReferenceEntry reference : outgoingReferences) {
			if (!reference.isRemote()) {
				final IDProvider referencedElement = reference.getReferencedElement();
				// The target exists in the historical view but not in the current store, so it is
				// recorded with its store type.
				if (referencedElement != null
						&& currentUserService.getStore(referencedElement.getStore().getType(), false).getStoreElement(referencedElement.getId()) == null) {
					log(LogLevel.INFO, "reference " + getElementLogString(referencedElement) + " not found", false);

					synchronized (getProgressSyncObject()) {
						_progress.addMissingOutgoingReference(referencedElement.getId(),
								referencedElement.getStore().getType());
					}
				} else if (referencedElement == null && !reference.isRemote()) {
					// External references are skipped without being reported.
					if (reference.getType() == ReferenceEntry.EXTERNAL_REFERENCE) {
						// No check implemented -> continue checking references
						continue;
					}

					final Object key;
					if (reference.getReferenceString() != null) {
						// Example: id -1 with a reference string uses the string as key; id 57
						// uses 57 even when a string is present. Such entries carry no store type.
						key = reference.getId() == -1 ? reference.getReferenceString() : reference.getId();
						log(LogLevel.INFO, "referenced element ("
								+ reference.getReferenceString() + ") not found", false);
					} else {
						key = reference.getId();
						log(LogLevel.INFO, "referenced element not found", false);
					}

					synchronized (getProgressSyncObject()) {
						_progress.addMissingOutgoingReference(key, null);
					}
				}
			}
		}

		// iterate over all children to check for missing outgoing references
		for (final IDProvider child : element.getChildren(IDProvider.class)) {
			// Media children and their whole subtrees are skipped, so their references never count
			// as missing.
			if (child instanceof Media) {
				log(LogLevel.INFO, "ignoring missing media "
						+ getElementLogString(child) + "", false);
			} else {
				_checkOutgoingReferences(child, currentUserService);
			}
		}
	}

	/**
	 * Requires see, read and change rights.
	 */
	private boolean checkPermission(final IDProvider toCheck) throws RestoreFailedException {
		// An element without permission support always passes this check.
		final boolean hasPermission = !toCheck.isPermissionSupported() || (toCheck.getPermission().canSee()
									&& toCheck.getPermission().canRead() && toCheck.getPermission().canChange());
		return checkPermission(toCheck, hasPermission);
	}

	/**
	 * Returns true when permitted; otherwise records the element and throws, or returns false in
	 * check-only mode.
	 */
	private boolean checkPermission(final IDProvider toCheck, boolean hasPermissions) throws RestoreFailedException {
		if (hasPermissions) {
			return true;
		}

		final String msg = "missing permission for restore node '" + getElementLogString(toCheck) + '\'';
		log(LogLevel.ERROR, msg, false);
		synchronized (getProgressSyncObject()) {
			_progress.addMissingPermissionElement(toCheck.getId());
		}
		if (!_checkOnlyMode) {
			throw new RestoreFailedException(msg, RestoreFailedException.FailedType.MISSING_PERMISSION, toCheck.getId());
		}
		return false;
	}

	private boolean canBeRelocated(final IDProvider element) {
		// Sections and Bodies cannot move to another parent, which is why checkOutgoingReferences
		// requires their original parent.
		return !(element instanceof Section) && !(element instanceof Body);
	}
}
