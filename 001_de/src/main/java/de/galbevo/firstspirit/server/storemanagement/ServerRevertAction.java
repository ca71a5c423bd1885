package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.RevertProgress;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.NotLockedException;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.reference.ContentRefDTO;
import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.firstspirit.server.reference.IdRefDTO;
import de.galbevo.firstspirit.server.reference.IdReferenceEntry;
import de.galbevo.firstspirit.server.reference.NameRefDTO;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.storemanagement.exception.ChildElementMovedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class ServerRevertAction extends AbstractServerAction<RevertProgressImpl, Boolean> implements ServerAction<RevertProgressImpl, Boolean>, Callable<Boolean>
{
	private static final String ABORT_MSG = "SERVER_REVERT_ABORTED";

	private static final Class<?> LOGGER = ServerRevertAction.class;

	private final long _elementId;
	private final de.galbevo.firstspirit.access.store.Store.Type _storeType;
    private final long _revisionId;
	private final boolean _recursive;
	private final EnumSet<IDProvider.RevertType> _ignoreRevertTypes;
	private final boolean _ignoreMissingReferencedObjects;
	private final boolean _checkOnlyMode;
	private final String _actionName;
	private final String _serverLogPrefix;

	private RevertProgressImpl _progress;
	private ServerActionConnection _connection;

	ServerRevertAction(final ManagerProvider managerProvider, final long callerSessionId, final long projectId,
					   final long elementId, final de.galbevo.firstspirit.access.store.Store.Type storeType, final long revisionId,
					   final boolean recursive, final EnumSet<IDProvider.RevertType> ignoreRevertTypes,
					   final boolean ignoreMissingReferencedObjects, final boolean checkOnlyMode)
	{
		super(managerProvider, projectId, callerSessionId);

		_elementId = elementId;
		_storeType = storeType;
		_revisionId = revisionId;
		_recursive = recursive;
		_ignoreRevertTypes = ignoreRevertTypes;
		_ignoreMissingReferencedObjects = ignoreMissingReferencedObjects;
		_checkOnlyMode = checkOnlyMode;

		_serverLogPrefix = "[p=" + _projectId + ", s=" + _storeType.getName() + ", r=" + _elementId + "] ";
		_actionName = "Server-revert project=" + projectId + ", store=" + _storeType + ", elementId=" + _elementId + ", revisionId=" + _revisionId + ", session=" + callerSessionId;
		// The progress starts with check-only mode set so clients can tell a dry run from a real
		// revert.
		_progress = new RevertProgressImpl(_checkOnlyMode);
	}

	@Override
	public Boolean call() throws Exception
	{
		IDProvider currentElement = null;

		boolean success = false; // status flag, true if revert executed without error

		try
		{
			setStarted();
			synchronized (getProgressSyncObject())
			{
				_progress.setProgress(-1); // progress can not be determined at this point
			}
			log(LogLevel.INFO, "starting revert on server in project '" + _projectId + "' in store '" + _storeType + "' for element '" + _elementId + "'", false);
			log(LogLevel.INFO, "settings: checkOnlyMode=" + _checkOnlyMode + ", revision=" + _revisionId, false);

			final Session session = getSession();
			final long mainSessionId = getMainSessionId(session);

			// Interrupt checks before and after connecting let a cancelled action stop before any
			// element is locked.
			if (Thread.currentThread().isInterrupted())
				throw new RuntimeException(ABORT_MSG);

			_connection = new ServerActionConnection(_projectId, mainSessionId, session.getUser(), getManagerProvider(), session.getIP());
			_connection.connect();

			if (Thread.currentThread().isInterrupted())
				throw new RuntimeException(ABORT_MSG);

			final UserService currentUserService = _connection.getProject().getUserService();

			/**
			 * Get the element to revert in the current store by store type and element id
			 */
			currentElement = currentUserService.getStore(_storeType, false).getStoreElement(_elementId);

			// A missing current element ends with false rather than an exception, and the finally
			// block still marks the progress finished.
			if (null == currentElement)
			{
				log(LogLevel.WARN, "element to revert not found in current store", false);
				return false;
			}

			// if the user cannot obtain the lock, the revert can not be processed
			currentElement.setLock(true, _recursive);
			long revisionToRevertTo = _revisionId;
			long firstCompleteRevisionId = currentElement.getProject().getFirstCompleteRevision().getId();
			// A revision older than the first complete revision cannot be read directly, so the
			// historical store is opened at the first complete revision instead. Example: with
			// _revisionId 40 and first complete revision 55, the revert reads revision 55.
			final boolean revisionIsArchived = _revisionId < firstCompleteRevisionId;

			if (revisionIsArchived)
			{
				revisionToRevertTo = firstCompleteRevisionId;
			}

			/**
			 * Get the element to revert in the historical store (revision to revert to) by store type and element id
			 */
			final de.galbevo.firstspirit.access.store.Store historicalStore = _connection.getProject().getUserService(revisionToRevertTo).getStore(_storeType, false);
			final IDProvider historicalElement = historicalStore.getStoreElement(_elementId);

			// The warning is logged only when the element found at the substitute revision was
			// last changed before the requested one, meaning the archived state really differs
			// from what was asked for.
			if (revisionIsArchived && historicalElement != null && historicalElement.getRevision().getId() < _revisionId)
			{
				log(LogLevel.WARN, "revision " + _revisionId + " has been archived, reverting to revision " + firstCompleteRevisionId + " instead (latest non archived revision)", false);
			}

			if (!checkPermissions(currentElement, false))
			{
				final String exMsg = "missing permission(s) for element " +
						getElementLogString(currentElement) +
						" - revert aborted";
				log(LogLevel.ERROR, exMsg, false);
				throw new RevertFailedException(exMsg, RevertFailedException.FailedType.MISSING_PERMISSION, currentElement.getId());
			}

			/**
			 * If the element to revert is not present in the historical store the only possibility is, that it has been archived
			 * otherwise there has been no element to revert.
			 */
			if (null == historicalElement)
			{
				final String message;
				final RevertFailedException.FailedType failedType;
				if (elementArchived(_elementId))
				{
					// If the element is archived the revert of the element can not be completed because of revert fails with archived objects
					message = "element to revert has been archived";
					failedType = RevertFailedException.FailedType.ELEMENT_ARCHIVED;
					synchronized (getProgressSyncObject())
					{
						_progress.addProblematicElement(RevertProgress.ProblemType.ARCHIVED, _elementId);
					}
				}
				else
				{
					message = "element to revert not found in historical store (revision=" + historicalStore.getRevision();
					failedType = RevertFailedException.FailedType.REVERT_FAILED;
					synchronized (getProgressSyncObject())
					{
						_progress.addProblematicElement(RevertProgress.ProblemType.NOT_FOUND, _elementId);
					}
				}
				log(LogLevel.ERROR, message, false);
				throw new RevertFailedException(message, failedType, _elementId);
			}

			if (!checkPermissions(historicalElement, true))
			{
				final String exMsg = "missing permission(s) for historical element " +
						getElementLogString(historicalElement) +
						" - revert aborted";
				log(LogLevel.ERROR, exMsg, false);
				throw new RevertFailedException(exMsg, RevertFailedException.FailedType.MISSING_PERMISSION, historicalElement.getId());
			}

			/**
			 * If the check for missing references was not successful the revert can not be completed,
			 * otherwise it will be checked if missing reference have been found and if it should be ignored.
			 */
			final boolean checkSucceeded = checkOutgoingReferences(historicalElement, currentUserService);
			// checkOutgoingReferences always returns true or throws, so in practice this branch
			// always runs; missing references are judged by their count, not by this flag.
			if (checkSucceeded)
			{
				final int missingReferences;
				synchronized (getProgressSyncObject())
				{
					missingReferences = _progress.getMissingOutgoingReferences().size();
					log(LogLevel.INFO, "found " + missingReferences + " missing outgoing reference(s)", false);
				}
				// Missing references block the revert unless the caller asked to ignore them and
				// is a project admin. Example: 3 missing references with the ignore flag set but
				// no admin rights still fail.
				final boolean allowedToRevert = (missingReferences == 0) ||
						(_ignoreMissingReferencedObjects && currentUserService.getProject().isAdmin(currentUserService.getUser()));

				synchronized (getProgressSyncObject())
				{
					if (_checkOnlyMode)
					{
						// in checkOnlyMode the missing outgoing references must also be checked
						if (allowedToRevert)
						{
							_progress.addRevertedElement(currentElement.getId());
						}
						else
						{
							_progress.addProblematicElement(RevertProgress.ProblemType.REVERT_FAILED, currentElement.getId());
						}
						log(LogLevel.INFO, "check-only-mode: revert of element '" + getElementLogString(currentElement) + "' not processed", false);
					}
					else if (!allowedToRevert)
					{
						_progress.addProblematicElement(RevertProgress.ProblemType.REVERT_FAILED, currentElement.getId());
						log(LogLevel.INFO, "revert of element '" + getElementLogString(currentElement) + "' not processed", false);

						// user must be admin to revert element with missing outgoing references
						if (currentUserService.getProject().isAdmin(currentUserService.getUser()))
						{
							throw new RevertFailedException("element can not be reverted caused by missing outgoing references",
									RevertFailedException.FailedType.REVERT_FAILED, currentElement.getId());
						}
						else
						{
							throw new RevertFailedException("user has no permissions to revert element '" + getElementLogString(currentElement) +
									"' with missing outgoing references", RevertFailedException.FailedType.MISSING_PERMISSION, currentElement.getId());
						}
					}
					else
					{
						// The revert runs while holding the progress lock, so progress readers
						// wait until the whole revert returns.
						currentElement.revert(historicalElement.getRevision(), _recursive, _ignoreRevertTypes);
						_progress.addRevertedElement(currentElement.getId());
					}
				}
			}

			// if this point is reached the revert can be regarded as successful
			success = true;

			return true;
		}
		catch (RevertFailedException e)
		{
			log("revert failed", e);
			throw e;
		}
		catch (LockException e)
		{
			// WorkflowLockException is reported as a WRITE_LOCK problem; any other LockException
			// is recorded through a separate progress entry. Both end in a REVERT_FAILED
			// exception.
			if (e instanceof WorkflowLockException)
			{
				// The element is locked by workflow
				synchronized (getProgressSyncObject())
				{
					_progress.addProblematicElement(RevertProgress.ProblemType.WRITE_LOCK, e.getObjectId());
				}
				throw new RevertFailedException("element " + e.getObjectId() + " locked by a workflow", RevertFailedException.FailedType.REVERT_FAILED, e.getObjectId(), e);
			}
			else
			{
				// The element is locked by the user (not by a workflow)
				synchronized (getProgressSyncObject())
				{
					_progress.addNotLockableElement(e.getObjectId());
				}
			}
			throw new RevertFailedException("element " + e.getObjectId() + " locked", RevertFailedException.FailedType.REVERT_FAILED, e.getObjectId(), e);
		}
		catch (ChildElementMovedException e)
		{
			// Collect discovered moved elements
			synchronized (getProgressSyncObject())
			{
				for (Long id : e.getChildIds())
				{
					_progress.addProblematicElement(RevertProgress.ProblemType.CHILD_MOVED, id);
				}
			}
			throw new RevertFailedException("one ore more child elements was moved to another parent", RevertFailedException.FailedType.REVERT_FAILED, e.getElementId(), e);
		}
		catch (ElementDeletedException e)
		{
			log("element deleted", e);
			throw new RevertFailedException("element '" + e.getStoreElementUid() + "' deleted", RevertFailedException.FailedType.REVERT_FAILED, e.getStoreElementId(), e);
		}
		catch (RuntimeException e)
		{
			final Throwable cause = e.getCause();
			if (cause instanceof ElementNotFoundException)
			{
				final ElementNotFoundException elementNotFoundException = (ElementNotFoundException) cause;
				final long elementId = elementNotFoundException.getElementId();
				final String message;
				final RevertFailedException.FailedType failedType;
				if (elementArchived(elementId))
				{
					// If the element is archived the revert of the element can not be completed because of revert fails with archived objects
					message = "element to revert has been archived";
					failedType = RevertFailedException.FailedType.ELEMENT_ARCHIVED;
					synchronized (getProgressSyncObject())
					{
						_progress.addProblematicElement(RevertProgress.ProblemType.ARCHIVED, elementId);
					}
				}
				else
				{
					message = elementNotFoundException.getMessage();
					failedType = RevertFailedException.FailedType.REVERT_FAILED;
					synchronized (getProgressSyncObject())
					{
						_progress.addProblematicElement(RevertProgress.ProblemType.NOT_FOUND, elementId);
					}
				}
				log(LogLevel.WARN, message, false);
				// The exception carries the reverted element id, while the progress entry records
				// the id of the element that was actually missing.
				throw new RevertFailedException(message, failedType, _elementId);
			}
			throw e;
		}
		catch (Exception e)
		{
			log("an unexpected error occurred", e);
			throw new RevertFailedException("an unexpected error occurred", RevertFailedException.FailedType.REVERT_FAILED, (currentElement != null ? currentElement.getId() : -1L), e);
		}
		finally
		{
			// Unlock, final progress state and disconnect always run, whatever path left the try
			// block, so a client polling progress sees it finished.
			setFinished();

			if (currentElement != null)
			{
				try
				{
					currentElement.setLock(false, _recursive);
				}
				catch (NotLockedException e)
				{
					log("could not unlock element " + getElementLogString(currentElement), e);
				}
			}
			synchronized (getProgressSyncObject())
			{
				// The final log line is written while holding the progress lock so it lands before
				// the progress is marked finished.
				log(success ? LogLevel.INFO : LogLevel.ERROR, "revert process finished " + (success ? "successfully" : "with errors"), true);
				_progress.setFinished(true);
			}
			if (_connection != null)
			{
				_connection.disconnect();
			}
		}
	}

	/**
	 * Returns true when any archive entry for the element lists a revision at or after the
	 * requested one. Read or class errors are logged and count as not archived.
	 */
	private boolean elementArchived(final long elementId)
	{
		boolean inArchive = false;
		try
		{
			final ArchiveManager archiveManager = getManagerProvider().getManager(ArchiveManager.class);
			final InputStream inputStream = archiveManager.getElementEntriesById(_projectId, elementId);
			final ObjectInputStream objInputStream = new ObjectInputStream(inputStream);

			// read in archive format version, not of relevance here
			objInputStream.readLong();

			ElementEntryDTO entry;
			// The loop ends on a null entry; the stream is closed only on normal completion, not
			// when reading throws.
			while ((entry = (ElementEntryDTO) objInputStream.readObject()) != null)
			{
				for (long infoRevisionId : entry.getRevisionIds())
				{
					if (infoRevisionId >= _revisionId)
					{
						inArchive = true;
						break;
					}
				}
				if (inArchive)
				{
					break;
				}
			}
			objInputStream.close();
		}
		catch (IOException e)
		{
			Logging.logError("unable to get archive entries - " + e, e, LOGGER);
		}
		catch (ClassNotFoundException e)
		{
			Logging.logError(e.getMessage(), LOGGER);
		}

		return inArchive;
	}

	/**
	 * Checks permissions for the given element, triggers a check for all children
	 *
	 * @param element    the element
	 * @param historical whether the element belongs to a store with former content
	 * @return true, if the user has at least the necessary permissions
	 */
	private boolean checkPermissions(final IDProvider element, final boolean historical)
	{
		// All children are checked even after a failure so that every element lacking permission
		// is reported to the progress, not only the first.
		boolean forbidden = !_checkPermissions(element, historical);

		if (_recursive)
		{
			for (final IDProvider child : element.getChildren(IDProvider.class))
			{
				final boolean allowed = checkPermissions(child, historical);
				forbidden = forbidden || !allowed; // if at least one child not allowed, forbidden set to true
			}
		}

		return !forbidden;
	}

	/**
	 * Checks permissions for the given element only
	 *
	 * @param element    the element
	 * @param historical whether the element belongs to a store with former content
	 * @return true, if the user has at least the necessary permissions
	 */
	private boolean _checkPermissions(final IDProvider element, final boolean historical)
	{
		if (historical)
		{
			return _checkHistoricalPermissions(element);
		}
		return _checkCurrentPermissions(element);
	}

	/**
	 * Checks permissions for the given element only in the current store
	 *
	 * @param element the element
	 * @return true, if the user has at least the necessary permissions
	 */
	private boolean _checkCurrentPermissions(final IDProvider element)
	{
		if (element.isPermissionSupported())
		{
			final Permission permission = element.getPermission();

			// A Body never needs delete permission. Delete permission is also waived for the
			// top-level element itself, since only its children can be removed by a revert.
			final boolean canDelete = permission.canDelete() || element instanceof Body;
			// delete permission is not required for the top level element (element ID equals revert element ID)
			final boolean canChange = permission.canSee() && permission.canRead() && permission.canChange() && (canDelete || element.getId() == _elementId);
			// Permission and metadata rights only matter when those revert types are not ignored;
			// a change right is the basis for both.
			final boolean canChangePermissions = canChange && permission.canChangePermission();
			final boolean canChangeMeta = canChange && permission.canMetaSee() && permission.canMetaChange();

			// this block checks, if the user has the necessary permission to do the revert
			if (!canChange ||
					(!_ignoreRevertTypes.contains(IDProvider.RevertType.PERMISSIONS) && !canChangePermissions) ||
					(!_ignoreRevertTypes.contains(IDProvider.RevertType.META_DATA) && !canChangeMeta))
			{
				final Set<String> missingPermissions = new HashSet<>();
				if (!canChange)
				{
					if (!permission.canSee())
						missingPermissions.add("CAN_SEE");
					if (!permission.canRead())
						missingPermissions.add("CAN_READ");
					// The report names delete even when canChange failed for another reason; a
					// missing change right itself is not listed.
					if (!permission.canDelete())
						missingPermissions.add("CAN_DELETE");
				}
				if (!_ignoreRevertTypes.contains(IDProvider.RevertType.PERMISSIONS) && !canChangePermissions)
					missingPermissions.add("CAN_CHANGE_PERMISSION");
				if (!_ignoreRevertTypes.contains(IDProvider.RevertType.META_DATA) && !canChangeMeta)
				{
					if (!permission.canMetaSee())
						missingPermissions.add("CAN_META_SEE");
					if (!permission.canMetaChange())
						missingPermissions.add("CAN_META_CHANGE");
				}
				synchronized (getProgressSyncObject())
				{
					final String msg = "missing permission(s) (" + StringUtil.implode(missingPermissions, ", ") + ") for revert current element '" + getElementLogString(element) + "'";
					_progress.addMissingPermissionElement(element.getId());
					log(LogLevel.ERROR, msg, false);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks permissions for the given element only in the historical store
	 *
	 * @param element the element
	 * @return true, if the user has at least the necessary permissions
	 */
	private boolean _checkHistoricalPermissions(final IDProvider element)
	{
		if (element.isPermissionSupported())
		{
			final Permission permission = element.getPermission();

			final boolean canSeeAndRead = permission.canSee() && permission.canRead();
			// In the historical store only read access matters, so metadata needs only meta-see;
			// meta-change is judged on the current element.
			final boolean canChangeMeta = canSeeAndRead && permission.canMetaSee();

			// this block checks, if the user has the necessary permission to do the revert
			if (!canSeeAndRead ||
					(!_ignoreRevertTypes.contains(IDProvider.RevertType.META_DATA) && !canChangeMeta))
			{
				final Set<String> missingPermissions = new HashSet<>();
				if (!canSeeAndRead)
				{
					if (!permission.canSee())
						missingPermissions.add("CAN_SEE");
					if (!permission.canRead())
						missingPermissions.add("CAN_READ");
				}
				if (!_ignoreRevertTypes.contains(IDProvider.RevertType.META_DATA) && !canChangeMeta)
				{
					// ignore canMetachange, cause this is the current permission which is not interesting here
					if (!permission.canMetaSee())
						missingPermissions.add("CAN_META_SEE");
				}
				synchronized (getProgressSyncObject())
				{
					final String msg = "missing permission(s) (" + StringUtil.implode(missingPermissions, ", ") + ") for revert historical element '" + getElementLogString(element) + "'";
					_progress.addMissingPermissionElement(element.getId());
					log(LogLevel.ERROR, msg, false);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks that all elements referenced by the given element and any children are present in the given store.
	 *
	 * @param element          the element
	 * @param currentUserService the current store
	 * @return true if the operation was performed successfully (note: missing references do not cause false to be returned)
	 */
	private boolean checkOutgoingReferences(final IDProvider element, final UserService currentUserService) throws RevertFailedException
	{
		// Missing references are only recorded in the progress; permission failures throw unless
		// in check-only mode.
		_checkOutgoingReferences(element, currentUserService);
		return true;
	}

	/**
	 * This method tries to dereference every outgoing reference of the given element and any children.
	 * In case of failure the reference is added to the progress' missing outgoing references.
	 *
	 * @param element          the element
	 * @param currentUserService the current store
	 */
	private void _checkOutgoingReferences(final IDProvider element, final UserService currentUserService) throws RevertFailedException
	{
		// throws an exception if the user lacks the necessary permission (unless in check-only mode)
		checkPermission(element);

		// iterate over all outgoing references
		for (final ReferenceEntry reference : element.getOutgoingReferences())
		{
			// collect local non-external references that can not be resolved in the current store
			if (!reference.isRemote()
					&& (getReferencedElement(currentUserService, reference) == null)
					&& (reference.getType() != ReferenceEntry.EXTERNAL_REFERENCE))
			{
				// Collect not found outgoing reference ids
				final Object key;
				if (reference.getReferenceString() != null)
				{
					// An id of -1 means no id is known, so the reference string identifies the
					// missing element instead.
					key = reference.getId() == -1 ? reference.getReferenceString() : reference.getId();
					log(LogLevel.INFO, "referenced element (" + reference.getReferenceString() + ") not found", false);
				}
				else
				{
					key = reference.getId();
					log(LogLevel.INFO, "referenced element not found", false);
				}
				synchronized (getProgressSyncObject())
				{
					_progress.addMissingOutgoingReference(key, null);
				}
			}
		}

		// if recursive mode, do this check for each child as well
		if (_recursive)
		{
			for (final IDProvider child : element.getChildren(IDProvider.class))
			{
				// media children are skipped
				if (child instanceof Media)
				{
					log(LogLevel.INFO, "ignoring missing media " + getElementLogString(child), false);
				}
				else
				{
					_checkOutgoingReferences(child, currentUserService);
				}
			}
		}
	}

	/**
	 * Returns the referenced element or null if the reference cannot be dereferenced, e.g. if
	 * the referenced element does not exist in the given UserService.
	 *
	 * @param userService the UserService
	 * @param reference the outgoing reference
	 * @return referenced element or null
	 */
	private static IDProvider getReferencedElement(final UserService userService, final ReferenceEntry reference)
	{
		if (!reference.isRemote())
		{
			final de.galbevo.firstspirit.access.store.Store.Type storeType = reference.getStoreType();
			if (storeType != null)
			{
				final de.galbevo.firstspirit.access.store.Store store = userService.getStore(storeType, false);
				// Name references are resolved by uid, content references through their schema,
				// and id references only when the id is not -1. Other reference kinds and a null
				// store type return null.
				if (reference instanceof NameReferenceEntry)
				{
					final NameRefDTO refDTO = ((NameReferenceEntry) reference).getDTO();
					return store.getStoreElement(refDTO.getUid(), refDTO.getUidType());
				}
				if (reference instanceof ContentReferenceEntry)
				{
					return getReferencedContent2(userService, (ContentReferenceEntry) reference);
				}
				else if (reference instanceof IdReferenceEntry && reference.getId() != -1)
				{
					final IdRefDTO dto = ((IdReferenceEntry) reference).getDTO();
					switch (dto.getIdType())
					{
						case TEMPLATE_ID:
							// Template ids are resolved through the template store root, so the
							// store must be the template store for this id type.
							return ((TemplateStoreRoot) store).getTemplateById(reference.getId());
						case STORE_ELEMENT_ID:
							return store.getStoreElement(reference.getId());
					}
				}
			}
		}

		return null;
	}

	private static Content2 getReferencedContent2(final UserService userService, final ContentReferenceEntry reference)
	{
		if (!reference.isRemote())
		{
			// Returns the first content element whose template matches the referenced entity type;
			// a missing schema or no match yields null.
			final ContentRefDTO refDTO = (ContentRefDTO) reference.getDTO();
			final IDProvider schema = userService.
					getStore(de.galbevo.firstspirit.access.store.Store.Type.TEMPLATESTORE, false)
					.getStoreElement(refDTO.getSchemaUid(), Schema.UID_TYPE);

			if (schema != null)
			{
				for (final TableTemplate tableTemplate : schema.getChildren(TableTemplate.class, true))
				{
					if (tableTemplate.getEntityType().getName().equals(refDTO.getEntityTypeName()))
					{
						final DefaultStoreRoot contentStore = (DefaultStoreRoot) userService
								.getStore(de.galbevo.firstspirit.access.store.Store.Type.CONTENTSTORE, false);
						try
						{
							((PublicAccess) userService).requestPrivilegedAccess();

							for (final Content2 content2 : contentStore.getChildren(Content2.class, true))
							{
								if (content2.getTemplate().getId() == tableTemplate.getId())
								{
									return content2;
								}
							}
						}
						finally
						{
							((PublicAccess) userService).returnPrivilegedAccess();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks if the element has the necessary permissions, see {@link #checkPermission(IDProvider, boolean)}.
	 *
	 * @param toCheck  the element
	 * @return true, if the user has at least the necessary permissions
	 */
	private boolean checkPermission(final IDProvider toCheck) throws RevertFailedException
	{
		// Elements without permission support pass here, as in _checkCurrentPermissions.
		return checkPermission(toCheck, !toCheck.isPermissionSupported() || (toCheck.getPermission().canSee() && toCheck.getPermission().canChange()));
	}

	/**
	 * Reports missing permissions for the element, helper for {@link #checkOutgoingReferences(IDProvider, UserService)}.
	 *
	 * @param toCheck  the element
	 * @param hasPermissions  evaluates to true, if the user has at least the necessary permissions
	 * @return true if permissions are granted; false if this can be tolerated
	 */
	private boolean checkPermission(final IDProvider toCheck, final boolean hasPermissions) throws RevertFailedException
	{
		if (hasPermissions)
		{
			return true;
		}

		final String msg = "missing permission for revert node '" + getElementLogString(toCheck) + '\'';
		log(LogLevel.ERROR, msg, false);
		synchronized (getProgressSyncObject())
		{
			_progress.addMissingPermissionElement(toCheck.getId());
		}
		// In check-only mode a missing permission is recorded and tolerated, so the check can go
		// on and report every problem.
		if (_checkOnlyMode)
		{
			return false;
		}
		else
		{
			throw new RevertFailedException(msg, RevertFailedException.FailedType.MISSING_PERMISSION, toCheck.getId());
		}
	}

	@Override
	protected String getServerLogPrefix()
	{
		return _serverLogPrefix;
	}

	@Override
	protected RevertProgressImpl getCurrentProgress()
	{
		synchronized (getProgressSyncObject())
		{
			return _progress;
		}
	}

	@Override
	public String getActionName()
	{
		return _actionName;
	}

	@Override
	public Callable<Boolean> getCallable()
	{
		return this;
	}

	@Override
	public RevertProgressImpl getProgress()
	{
		final RevertProgressImpl result;
		synchronized (getProgressSyncObject())
		{
			result = _progress;
			// Swaps in a fresh progress object built from the old one under the lock, so each poll
			// returns a snapshot that later updates do not touch.
			_progress = new RevertProgressImpl(_progress);
		}
		return result;
	}
}
