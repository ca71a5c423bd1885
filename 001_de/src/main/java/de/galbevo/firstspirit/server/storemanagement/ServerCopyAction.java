/*
 * Copies store elements on the server by exporting them into a temporary zip file and importing
 * that zip under a target element of the same store. call() runs the whole flow in order. It
 * connects with the caller's session, then resolves the target, the optional sibling and the copy
 * elements. It rejects a workflow write lock on the target or any ancestor, exports and imports
 * the elements, then locks, adjusts and saves each imported element. A CopyProgressImpl shared
 * with pollers is updated only under the progress sync object, and getProgress swaps in a new
 * instance on each read. Interruption is checked between steps and ends the copy with FALSE, and
 * the finally block marks the action finished, disconnects and removes the temporary file.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ElementNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.pagestore.PageChildElement;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

public class ServerCopyAction extends AbstractServerAction<CopyProgressImpl, Boolean> implements Callable<Boolean> {
	/**
	 * checkInterrupted puts this message on its RuntimeException, and call compares against it to
	 * tell an abort apart from a real failure.
	 */
	private static final String ABORT_MSG = "SERVER_COPY_ABORTED";
	private final long _projectId;
	private final Store.Type _storeType;
	private final long _targetElementId;
	/**
	 * A value of -1 means no sibling was given, so null is passed as the sibling to the import.
	 */
	private final long _nextSiblingId;
	private final long[] _copyElementIds;
	private final String _serverLogPrefix;
	private final String _actionName;
	/**
	 * Not final because getProgress replaces it on every read, so every access goes through the
	 * progress sync object.
	 */
	private CopyProgressImpl _progress;

	/**
	 * <p>Constructor for ServerCopyAction.</p>
	 *
	 * @param managerProvider a {@link de.galbevo.firstspirit.server.ManagerProvider} object
	 * @param projectId a long
	 * @param storeType a {@link de.galbevo.firstspirit.access.store.Store.Type} object
	 * @param targetElementId a long
	 * @param nextSiblingId a long
	 * @param copyElementIds an array of long
	 * @param sessionId a long
	 */
	public ServerCopyAction(ManagerProvider managerProvider, long projectId, Store.Type storeType, long targetElementId, long nextSiblingId, long[] copyElementIds, long sessionId) {
		super(managerProvider, projectId, sessionId);
		_projectId = projectId;
		_storeType = storeType;
		_targetElementId = targetElementId;
		_nextSiblingId = nextSiblingId;
		_copyElementIds = copyElementIds;
		_progress = new CopyProgressImpl();
		// For project 7 and target 12 this reads "[p=7, s=<store type>, r=12] ".
		_serverLogPrefix = "[p=" + _projectId + ", s=" + _storeType + ", r=" + _targetElementId + "] ";
		_actionName = "CopyElements project=" + _projectId + ", store=" + _storeType
				+ ", targetId=" + _targetElementId + ", nextSiblingId=" + _nextSiblingId
				+ ", copyIds=" + Arrays.toString(_copyElementIds) + ", session=" + _callerSessionId;
	}

	/** {@inheritDoc} */
	@Override
	public Boolean call() throws Exception {
		ServerActionConnection connection = null;
		File tmpFile = null;
		ZipFile exportFile = null;

		try {
			setStarted();
			synchronized (getProgressSyncObject()) {
				// Progress is set to -1 before any work, then to 0, 50 and 100 at the export,
				// import and completion stages.
				_progress.setProgress(-1);
			}

			log(LogLevel.INFO, "Starting copy on server of element in project '" + _projectId + "' in store '" + _storeType +
					"' targetId=" + _targetElementId + ", nextSiblingId=" + _nextSiblingId +
					", copyIds=" + Arrays.toString(_copyElementIds), false);

			// connect to server
			final Session session = getSession();
			// The connection uses the main session of the caller's session, together with the
			// caller's user and IP.
			final long mainSessionId = getMainSessionId(session);
			connection = new ServerActionConnection(
				_projectId,
				mainSessionId,
				session.getUser(),
				getManagerProvider(),
				session.getIP());
			connection.connect();
			final UserService userService = connection.getProject().getUserService();
			checkInterrupted();

			// load elements to copy/import into
			log(LogLevel.INFO, "Loading elements", true);

			final Store store = userService.getStore(_storeType, false);
			final DefaultStoreElement targetElement = (DefaultStoreElement) store.getStoreElement(_targetElementId);
			// A failed lookup becomes an ElementNotFoundException carrying the missing id, before
			// anything is exported or written.
			if (targetElement == null) {
				throw new ElementNotFoundException(_targetElementId,
						"Target element " + _targetElementId + " not found in " + store.getType().getName() + '!');
			}
			IDProvider nextSibling = null;
			if (_nextSiblingId != -1) {
				checkInterrupted();
				nextSibling = store.getStoreElement(_nextSiblingId);
				if (nextSibling == null) {
					throw new ElementNotFoundException(_nextSiblingId,
							"Sibling element " + _nextSiblingId + " not found in " + store.getType().getName() + '!');
				}
			}

			// Ids are resolved in order and the first missing one throws, so a partial copy never
			// starts; an empty id array passes an empty array to the export.
			final IDProvider[] copyElements = new IDProvider[_copyElementIds.length];
			for (int i = 0; i < copyElements.length; i++) {
				checkInterrupted();
				final IDProvider copyElement = store.getStoreElement(_copyElementIds[i]);
				if (copyElement == null) {
					throw new ElementNotFoundException(_copyElementIds[i],
							"Copy element " + _copyElementIds[i] + " not found in " + store.getType().getName() + '!');
				}
				copyElements[i] = copyElement;
			}
			checkInterrupted();

			// check workflow write locks of the target and its ancestors
			log(LogLevel.INFO, "Checking write locks", true);
			// Walks up the parent chain until getParent returns null, failing on the first element
			// that holds a workflow write lock.
			IDProvider wfElement = targetElement;
			while (wfElement != null) {
				if (wfElement.getWriteLock()) {
					throw new WorkflowLockException(
							"Element '" + wfElement.getId() + "' is locked by workflow!",
							null, wfElement.getId());
				}
				wfElement = wfElement.getParent();
			}
			checkInterrupted();

			// export elements into a temporary zip file
			log(LogLevel.INFO, "Exporting elements", true);
			synchronized (getProgressSyncObject()) {
				_progress.setProgress(0);
			}
			// The file is created through the ServerManager and removed in the finally block by
			// deleteTree, even when the export fails.
			tmpFile = FileUtilities.createTempFile(getManagerProvider().getManager(ServerManager.class), "ServerCopyAction.zip");
			FileOutputStream out = null;
			try {
				// The stream is closed in the inner finally before the ZipFile is opened, so the
				// archive is complete on disk when it is read.
				out = new FileOutputStream(tmpFile.getAbsolutePath(), false);
				userService.exportStoreElements(out, copyElements, null);
			} finally {
				IoUtil.safeClose(out);
			}
			exportFile = new ZipFile(tmpFile);
			checkInterrupted();

			// import elements
			log(LogLevel.INFO, "Importing elements", true);
			synchronized (getProgressSyncObject()) {
				_progress.setProgress(50);
			}
			// The target's lock state is read once, before importing, and decides for each element
			// whether to lock it and whether to release the lock afterwards.
			final boolean targetWasLocked = targetElement.isLocked();
			for (IDProvider element : targetElement.importStoreElements(exportFile, null, nextSibling)) {
				final IDProvider lockElement = getLockElement(element);
				// If the target was unlocked, every lock element is locked; if the target was
				// locked, only lock elements that are not already locked get locked.
				if (!targetWasLocked || !lockElement.isLocked()) {
					// lock the page while copying
					lockElement.setLock(true);
				}
				try {
					// Section names are unified before the save so that the save stores the
					// adjusted name.
					adjustCopy(element);
					((DefaultStoreElement) lockElement).save(element.getRevision(), true, false, false);
					// Each id is recorded only after its save succeeds, so a failure leaves the
					// failed element out of the progress.
					synchronized (getProgressSyncObject()) {
						_progress.addCopiedElement(element.getId());
					}
				} finally {
					// Locks are released only when the target started unlocked, which leaves the
					// existing locks in place when the target was locked.
					if (!targetWasLocked) {
						lockElement.setLock(false);
					}
				}
			}

			log(LogLevel.INFO, "Copy process finished successfully", true);
			synchronized (getProgressSyncObject()) {
				_progress.setProgress(100);
			}

			return Boolean.TRUE;

		} catch (UncheckedException e) {
			// A LockException cause is logged at INFO and any other Exception cause as an error,
			// and both are rethrown unwrapped; other causes rethrow the wrapper.
			final Throwable cause = e.getCause();
			if (cause instanceof LockException) {
				log(LogLevel.INFO, cause.getMessage(), true);
				throw (Exception) cause;
			} else if (cause instanceof Exception) {
				log("An unexpected error occurred", cause);
				throw (Exception) cause;
			} else {
				log("An unexpected error occurred", e);
				throw e;
			}
		} catch (RuntimeException e) {
			// An abort is logged and swallowed, so control passes through finally and call returns
			// FALSE.
			if (ABORT_MSG.equals(e.getMessage())) {
				log(LogLevel.INFO, "Copy aborted", true);
			} else {
				log("An unexpected error occurred", e);
				throw e;
			}
		} catch (Exception e) {
			log("An unexpected error occurred", e);
			throw e;
		} finally {
			// Runs on success, abort and failure alike; exportFile and tmpFile may still be null
			// if an earlier step failed.
			setFinished();
			synchronized (getProgressSyncObject()) {
				log(LogLevel.INFO,  "Copy finished", true);
				_progress.setFinished(true);
			}
			if (connection != null) {
				connection.disconnect();
			}
			IoUtil.safeClose(exportFile);
			IoUtil.deleteTree(tmpFile);
		}
		// Reached only through the swallowed abort, because every other path returns or throws
		// earlier.
		return Boolean.FALSE;
	}

	/** {@inheritDoc} */
	@Override
	public String getActionName() {
		return _actionName;
	}

	/** {@inheritDoc} */
	@Override
	public Callable<Boolean> getCallable() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public CopyProgressImpl getProgress() {
		// The current object is returned and replaced by one built from it, so later updates go to
		// the new instance rather than the one handed out.
		synchronized (getProgressSyncObject()) {
			final CopyProgressImpl result = _progress;
			_progress = new CopyProgressImpl(result);
			return result;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected CopyProgressImpl getCurrentProgress() {
		// Returns the live object without swapping, unlike getProgress.
		synchronized (getProgressSyncObject()) {
			return _progress;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getServerLogPrefix() {
		return _serverLogPrefix;
	}

	@SuppressWarnings("ThrowableInstanceNeverThrown")
	static void checkInterrupted() {
		// isInterrupted leaves the interrupt flag set for any later checks.
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException(ABORT_MSG);
		}
	}

	/**
	 * Only sections whose parent Body exists are renamed; the name is unified within the body's
	 * parent page, and setName is called only when the result differs.
	 */
	static void adjustCopy(final StoreElement insertedCopy) {
		if (insertedCopy instanceof Section) {
			final Section<?> section = (Section<?>) insertedCopy;
			final Body body = (Body) insertedCopy.getParent();
			if (body != null) {
				// body == null if section is the root element of the impex, e.g. if a text copied to another empty page
				final String old = section.getName();
				final String unified = AccessImplUtil.unifySectionName((Page) body.getParent(), old, section);
				if (!Objects.equal(old, unified)) {
					section.setName(unified);
				}
			}
		}
	}

	/**
	 * Climbs while the element is a PageChildElement, for example from a section up to the first
	 * ancestor that is not one; if the climb reaches null, the element itself is used.
	 */
	private static IDProvider getLockElement(IDProvider element) {
		IDProvider lockElement = element;
		while (lockElement instanceof PageChildElement) {
			lockElement = lockElement.getParent();
		}
		return lockElement != null ? lockElement : element;
	}
}
