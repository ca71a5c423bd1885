/*
 * Runs a release of store elements on the server as a Callable action, in one of two modes chosen
 * by the constructor: a list of elements, or a single start node given by store type and id. For
 * each root it builds an ordered queue: the root itself, optionally its subtree, its unreleased
 * ancestors and the elements it references. Elements are locked, checked for permission and
 * validated as they are queued, and the whole queue is then released under one new repository
 * revision. Problems go into a ReleaseProgressImpl guarded by getProgressSyncObject, and
 * check-only mode runs the same checks without locking or releasing anything.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IDProvider.DependentReleaseType;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.ReleaseProblem;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.access.store.ReleaseProgress.ProblemType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.ValidationAgent;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.ServerReleaseOperationImpl;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ElementsValidationCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A single instance serves one run. call() dispatches on _calledFromOperation, and the set-up
 * methods fill per-root sets that the check and release steps read afterwards, so these methods
 * rely on the order call() gives them rather than being independent helpers.
 */
public class ServerReleaseAction extends AbstractServerAction<ReleaseProgressImpl, Boolean> implements Callable<Boolean>
{

	/**
	 * Message of the RuntimeException thrown when the thread is interrupted in the start-node
	 * mode. The catch block compares against this text to log an abort at INFO instead of as an
	 * unexpected error.
	 */
	private static final String ABORT_MSG = "SERVER_RELEASE_ABORTED";

	/**
	 * Nodes whose outgoing references initDependentProcessList has already walked, plus section
	 * references checked for pages. Without this set, mutually referencing elements would recurse
	 * forever. It is recreated for each root.
	 */
	private Set<IDProvider>		_dependencyCheckedNodes;
	/**
	 * Ids of start-node path elements that are not released, filled by checkStartNodePath and
	 * pruned and reported by checkStartNodes.
	 */
	private Set<Long>			_neverReleasedStartNodes;
	/**
	 * Ids of site store folders whose start-node path contains such an unreleased element. Like
	 * the set above, it is recreated for each root.
	 */
	private Set<Long>			_invalidStartNodePaths;
	/**
	 * Every node actually locked through setLock in non-check mode. unlockElements walks it in the
	 * finally block of both run paths, so any lock taken must be added here.
	 */
	private Set<IDProvider>		_lockedNodes;

	/**
	 * Server-side connection opened in call() and disconnected in the finally block of whichever
	 * run path executes.
	 */
	private ServerActionConnection _connection;

	/**
	 * Root currently being processed. In list mode it is reassigned per element and per released
	 * dataset, and the deprecated release method records it as the start element of the revision.
	 */
	private IDProvider _startNode;

	/**
	 * Start node id of the single-node mode. checkStartNodePath and the section-reference check in
	 * checkAndAddToProcessList also compare ids against it.
	 */
	private long _startNodeId;

	/**
	 * Progress that is written during the run. getProgress replaces it with a copy, so every write
	 * must go through this field while holding getProgressSyncObject.
	 */
	private ReleaseProgressImpl _progress;

	/**
	 * When true, locks are only probed, no revision is created and nothing is released. Elements
	 * that would fail are recorded and skipped rather than thrown.
	 */
	private final boolean _checkOnly;
	/**
	 * When set, unreleased ancestors of queued nodes are queued too. When clear, a dependent node
	 * with an unreleased ancestor is reported as having an incomplete parent path.
	 */
	private final boolean _releaseParentPath;
	/**
	 * True only for the element-list constructor. Besides choosing the run path in call(), it
	 * makes problems be recorded as BasicInfo entries rather than bare ids.
	 */
	private final boolean _calledFromOperation;

	/**
	 * Requested recursion. Pages are walked recursively regardless, through
	 * handleElementRecursive.
	 */
	private final boolean _recursive;

	/**
	 * Controls which referenced elements are pulled in: none, only never-released ones, or also
	 * changed ones (see initDependentProcessList).
	 */
	private DependentReleaseType _dependentType;

	private Type _storeType;

	private long _sessionId;

	private String _serverLogPrefix;

	private String _actionName;

	/**
	 * Roots of the list mode, wrapped as ElementHandle. The dependency checks use contains on this
	 * list to tolerate an unreleased page or section owner that is itself part of the request.
	 */
	private List<ElementHandle> _elements;
	/**
	 * Revision comment and dataset commit message. Both constructors default it to "server
	 * release" when it is null.
	 */
	private final String _comment;


	/**
	 * Single-start-node mode. The store type and node id are resolved to an element only when
	 * call() runs, and the log prefix and action name built here embed project, store and node id.
	 */
	@Deprecated
	public ServerReleaseAction(ManagerProvider managerProvider, long projectId, Type storeType, long startNodeId, long callerSessionId, boolean check, boolean releaseParentPath, boolean recursive, DependentReleaseType dependentType, String comment)
	{
		super(managerProvider, projectId, callerSessionId);
		_calledFromOperation = false;
		_storeType = storeType;
		_startNodeId = startNodeId;
		_checkOnly = check;
		_releaseParentPath = releaseParentPath;
		_recursive = recursive;
		_dependentType = dependentType;
		_serverLogPrefix = "[p=" + projectId + ", s=" + storeType + ", r=" + startNodeId + "] ";
		_actionName = "Server-Release project=" + projectId + ", store=" + _storeType + ", START-Node-ID=" + _startNodeId + ", session=" + callerSessionId;
		_progress = ReleaseProgressImpl.create(_checkOnly, false);
		_lockedNodes = new HashSet<IDProvider>();
		_comment = (comment != null) ? comment : "server release";
	}

	/**
	 * Element-list mode. Each IDProvider is wrapped in an ElementHandle so it can be resolved
	 * again through the project's UserService in call_release. The caller session id is stored
	 * directly because the lock probe in _lock needs it.
	 */
	public ServerReleaseAction(ManagerProvider managerProvider, long projectId, Collection<IDProvider> elements, long callerSessionId, boolean check, boolean releaseParentPath, boolean recursive, DependentReleaseType dependentType, String comment)
	{
		super(managerProvider, projectId, callerSessionId);
		_calledFromOperation = true;
		_elements = new ArrayList<ElementHandle>();
		for (IDProvider element : elements)
		{
			_elements.add(new ElementHandle(element));
		}
		_sessionId = callerSessionId;
		_checkOnly = check;
		_releaseParentPath = releaseParentPath;
		_recursive = recursive;
		_dependentType = dependentType;
		_comment = (comment != null) ? comment : "server release";
		_progress = ReleaseProgressImpl.create(_checkOnly, true);
		_lockedNodes = new HashSet<IDProvider>();
	}

	/**
	 * Drops references to elements, sets and the connection after the run. _progress is not
	 * cleared, so getProgress still returns it afterwards.
	 */
	@Override
	public void cleanUp()
	{
		_startNode = null;
		_connection = null;
		_dependencyCheckedNodes = null;
		_neverReleasedStartNodes = null;
		_invalidStartNodePaths = null;
		_lockedNodes = null;
		_storeType = null;
		_dependentType = null;
		_elements = null;
	}

	@Override
	public Boolean call() throws Exception
	{
		// Progress is set to -1 under the sync lock before any work is done, so a reader polling
		// progress never sees a stale value from construction.
		setStarted();
		synchronized (getProgressSyncObject())
		{
			_progress.setProgress(-1);
		}
		final ProjectDTO project = getProject();
		// fail is called when the project has no release store, before any connection is opened.
		if (!project.useRelease())
		{
			fail("project '" + project.getName() + "' (ID=" + project.getID() + ") does not use release");
		}
		final Session session = getSession();
		final long mainSessionId = getMainSessionId(session);
		final UserDTO user = getUser(session);
		// An interrupt that arrives before the connection is built ends the run here, so no
		// connection exists that would need closing.
		if (Thread.currentThread().isInterrupted())
		{
			throw new RuntimeException("release aborted");
		}
		_connection = new ServerActionConnection(_projectId, mainSessionId, user, getManagerProvider(), session.getIP());
		_connection.connect();

		// Element-list runs always report true. Problems are only visible through the progress
		// object, whereas the single-node path returns false on failure.
		if (_calledFromOperation)
		{
			call_release();
			return true;
		}
		else
		{
			return call_accessutil_release();
		}
	}

	/**
	 * Processes each requested root on its own. Problems with one root are recorded and the loop
	 * moves on to the next. Roots that are datasets release only their dependents inside the loop;
	 * the datasets themselves are collected and released at the end through the object-relational
	 * session. Any other exception aborts the whole run. The finally block unlocks everything,
	 * marks progress finished and disconnects.
	 */
	private void call_release() throws IOException
	{
		final Project project = Objects.requireNonNull(_connection.getProject());
		final UserService userService = project.getUserService();

		// With recursion on, roots whose ancestor is also requested are dropped here, because
		// releasing the ancestor recursively covers them. Sections and page-store elements are
		// moved to the front.
		List<ElementHandle> elements = reorderList(_elements, _recursive);
		List<ElementHandle> datasets = new ArrayList<ElementHandle>();

		boolean success = false;
		ElementHandle currentElement = null;
		try
		{
			for (final ElementHandle element : elements)
			{
				currentElement = element;
				final IDProvider releaseNode = ElementHandleUtility.getIDProvider(userService, element);
				try
				{
					_startNode = releaseNode;

					// A handle that no longer resolves is recorded as RELEASE_FAILED and skipped;
					// it does not stop the other roots.
					if (releaseNode == null)
					{
						synchronized (getProgressSyncObject())
						{
							_progress.addProblematicElement(ReleaseProblem.RELEASE_FAILED, ElementHandleUtility.getBasicInfo(element.getElement()));
						}
						log(LogLevel.WARN, "root element with id=" + _startNodeId + " not found - seemed to be deleted on the server", false);
						continue;
					}

					// The permission check applies only when the element supports permissions;
					// without CAN_SEE the root is recorded and skipped.
					if ((releaseNode.isPermissionSupported()) && (!releaseNode.getPermission().canSee()))
					{
						log(LogLevel.ERROR, "missing permission 'CAN_SEE' for start node element with id=" + _startNodeId, false);
						synchronized (getProgressSyncObject())
						{
							_progress.addProblematicElement(ReleaseProblem.MISSING_PERMISSION, ElementHandleUtility.getBasicInfo(releaseNode));
						}

						continue;
					}

					if ((_recursive == true) && (releaseNode instanceof Store))
					{
						log(LogLevel.WARN, "recursive release on store root '" + _storeType + "' - possible performance and memory bottle-neck, check if recursive call is really necessary", false);
					}

					log(LogLevel.INFO, "init process list", true);
					// The queue is a LinkedHashSet so duplicates are ignored while insertion order
					// is kept. The release loop follows this order, which places ancestors queued
					// by initParentPathProcessList ahead of their descendants.
					LinkedHashSet<IDProvider> subElementsToBeReleased = new LinkedHashSet<IDProvider>();
					_dependencyCheckedNodes = new HashSet<IDProvider>();
					_neverReleasedStartNodes = new HashSet<Long>();
					_invalidStartNodePaths = new HashSet<Long>();

					// The dataset itself is only queued for the final dataset release, and only if
					// it needs release. Its references are still walked now. Because the dataset
					// is not in the queue, the first queued dependent is passed as the root
					// recorded on the revision, and release is skipped when nothing was queued.
					if (element.isDataset())
					{
						if (needRelease(releaseNode))
						{
							datasets.add(element);
						}
						initDependentProcessList(releaseNode, subElementsToBeReleased);
						checkStartNodes(subElementsToBeReleased);
						if (!subElementsToBeReleased.isEmpty())
						{
							release(subElementsToBeReleased, subElementsToBeReleased.iterator().next());
						}
					}
					else
					{
						// Pages are always expanded recursively, even when _recursive is false, so
						// their sections are queued with them.
						initReleaseList(releaseNode, (_recursive == true) || handleElementRecursive(releaseNode), subElementsToBeReleased);
						checkStartNodes(subElementsToBeReleased);
						release(subElementsToBeReleased, releaseNode);
					}

				}
				catch (ReleaseFailedException e)
				{
					// Failures raised on purpose by the checks end only this root; the failure is
					// recorded as a release-failed element.
					log("skipped release of element  " + getElementLogString(releaseNode), e);
					synchronized (getProgressSyncObject())
					{
						_progress.addReleaseFailedElement(ElementHandleUtility.getBasicInfo(releaseNode));
					}
				}

			}

			// releases the datasets at last
			if (!datasets.isEmpty())
			{
				// Datasets are handled here, after every other root has been released, so that
				// pages or other elements queued from these roots are already released by then.
				releaseDatasets(datasets, userService);
			}

			success = true;
		}
		catch (final Exception | Error e)
		{
			log("an unexpected error occured", e);
			synchronized (getProgressSyncObject())
			{
				// Anything that is not a ReleaseFailedException is recorded against the element
				// being processed when it was thrown, and then rethrown.
				_progress.addProblematicElement(ReleaseProblem.RELEASE_FAILED, ElementHandleUtility.getBasicInfo(currentElement.getElement()));
			}
			success = false;
			throw e;
		}
		finally
		{
			// Unlocking comes before setFinished, so locks are gone by the time a poller sees the
			// finished flag.
			unlockElements();

			setFinished();
			synchronized (getProgressSyncObject())
			{
				if (!success)
				{
					log(LogLevel.ERROR, "release process finished with errors", true);
				}
				else if (!_progress.getProblematicElementsInfo().isEmpty())
				{
					log(LogLevel.WARN, "release process finished with problems", true);
				}
				else
				{
					log(LogLevel.INFO, "release process finished successfully", true);
				}
				_progress.setFinished(true);
			}
			if (_connection != null)
			{
				_connection.disconnect();
			}
		}
	}

	/**
	 * Returns the roots in the order they should be processed. Each section is inserted at index 0
	 * and each other page-store element at index sectionCount, so both groups come out in reverse
	 * input order. For example, [P1, S1, P2, X] gives [P1], then [S1, P1], then [S1, P2, P1], and
	 * finally [S1, P2, P1, X]. When recursive is set, elements with any ancestor in the input are
	 * omitted.
	 */
	public List<ElementHandle> reorderList(final List<ElementHandle> elements, final boolean recursive)
	{
		List<ElementHandle> reorderedList = new ArrayList<ElementHandle>();
		int sectionCount = 0;

		for (ElementHandle element : elements)
		{
			IDProvider parent = element.getElement().getParent();
			// parentIsInList walks the whole ancestor chain, so a grandchild of a requested folder
			// is dropped as well, not only a direct child.
			if (!(recursive && parent != null && parentIsInList(new ElementHandle(parent), elements)))
			{
				if (element.getElement() instanceof Section)
				{
					reorderedList.add(0, element);
					sectionCount++;
				}
				else if (element.getElement().getStore().getType() == Type.PAGESTORE)
				{
					reorderedList.add(sectionCount, element);
				}
				else
				{
					reorderedList.add(element);
				}
			}
		}
		return reorderedList;
	}

	/**
	 * Recursive ancestor search using ElementHandle equality. It is true if the handle itself or
	 * any ancestor of its element is in elements; reaching a null parent ends the search with
	 * false.
	 */
	public boolean parentIsInList(final ElementHandle parent, final Collection<ElementHandle> elements)
	{
		if (elements.contains(parent))
		{
			return true;
		}
		else
		{
			IDProvider root = parent.getElement().getParent();
			if (root != null)
			{
				return parentIsInList(new ElementHandle(root), elements);
			}
			return false;
		}
	}

	/**
	 * Resolves the single start node and runs one queue and release for it. It returns false when
	 * the node is missing, not visible, or any element failed validation. ReleaseFailedException
	 * and runtime errors are logged and rethrown. Other checked exceptions are logged and
	 * swallowed, and the method then falls through to the final return false.
	 */
	private Boolean call_accessutil_release() throws Exception
	{
		boolean success = false;
		try
		{
			_sessionId = _connection.getSessionId();
			if (Thread.currentThread().isInterrupted())
			{
				throw new RuntimeException(ABORT_MSG);
			}
			log(LogLevel.INFO, "starting release on server in project '" + getProject().getName() + "' (ID=" + getProject().getID() + ") in store '" + _storeType + "' startNodeId=" + _startNodeId, false);
			log(LogLevel.INFO, "Settings: checkOnly=" + _checkOnly + ", recursiv=" + _recursive + ", release parent path="
				+ _releaseParentPath + ", dependent release="
				+ ((_dependentType == DependentReleaseType.NO_DEPENDENT_RELEASE) ? "no dependent release"
							: ((_dependentType == DependentReleaseType.DEPENDENT_RELEASE_NEW_ONLY) ? "new elements only" : "new and changed elements")), false);

			// The store is fetched with the second argument false; the start node id is then
			// looked up inside it.
			final Store store = _connection.getProject().getUserService().getStore(_storeType, false);

			_startNode = store.getStoreElement(_startNodeId);
			if (_startNode == null)
			{
				log(LogLevel.WARN, "root element with id=" + _startNodeId + " not found - seemed to be already deleted on the server - release operation aborted", false);
				return false;
			}
			if ((_startNode.isPermissionSupported()) && (!_startNode.getPermission().canSee()))
			{
				log(LogLevel.ERROR, "missing permission 'CAN_SEE' for start node element with id=" + _startNodeId + " - release aborted", false);
				return false;
			}
			if ((_recursive == true) && (_startNode instanceof Store))
			{
				log(LogLevel.WARN, "recursive release on store root '" + _storeType + "' - possible performance and memory bottle-neck, check if recursive call is really necessary", false);
			}

			log(LogLevel.INFO, "init process list", true);
			LinkedHashSet<IDProvider> elementsToRelease = new LinkedHashSet<IDProvider>();
			_dependencyCheckedNodes = new HashSet<IDProvider>();
			_neverReleasedStartNodes = new HashSet<Long>();
			_invalidStartNodePaths = new HashSet<Long>();
			// Same set-up sequence as in call_release: build the queue, then report start-node
			// path problems for elements that did not end up queued.
			initReleaseList(_startNode, (_recursive == true) || handleElementRecursive(_startNode), elementsToRelease);
			checkStartNodes(elementsToRelease);
			release(elementsToRelease);

			// Validation failures in the release loop are recorded rather than thrown, so they are
			// read back here to decide the return value.
			final Set<Long> validationErrors = _progress.getProblematicElements().get(ReleaseProgress.ProblemType.VALIDATION_FAILED);
			final boolean validationFailed = validationErrors != null && !validationErrors.isEmpty();
			success = !validationFailed;
			return success;
		}
		catch (final ReleaseFailedException e)
		{
			log("release failed", e);
			throw e;
		}
		catch (RuntimeException e)
		{
			if (ABORT_MSG.equals(e.getMessage()))
			{
				log(LogLevel.INFO, "release aborted", true);
			}
			else
			{
				log("an unexpected error occurred", e);
			}
			throw e;
		}
		catch (final Exception e)
		{
			// Checked exceptions reach here only from the calls in the try block; they are logged
			// and not rethrown, so control continues to return false.
			log("an unexpected error occurred", e);
		}
		catch (Error e)
		{
			log("an unexpected error occurred", e);
			throw e;
		}
		finally
		{
			unlockElements();

			setFinished();
			synchronized (getProgressSyncObject())
			{
				if (!success)
				{
					log(LogLevel.ERROR, "release process finished with errors", true);
				}
				else if (!_progress.getProblematicElements().isEmpty())
				{
					log(LogLevel.WARN, "release process finished with problems", true);
				}
				else
				{
					log(LogLevel.INFO, "release process finished successfully", true);
				}
				_progress.setFinished(true);
			}
			if (_connection != null)
			{
				_connection.disconnect();
			}
		}
		return false;
	}

	/**
	 * Releases each dataset through the session of its entity, after checking release support and
	 * permission. In check-only mode it only records datasets not already marked lock-failed or
	 * missing permission. A validation failure is recorded with its first report and does not stop
	 * the loop. A denied permission outside check-only mode throws, and that failure is caught
	 * below so the remaining datasets still run.
	 */
	private void releaseDatasets(final Collection<ElementHandle> elements, final UserService userService)
	{
		de.galbevo.or.Session orSession = null;
		for (final ElementHandle element : elements)
		{
			Dataset dataset = (Dataset) ElementHandleUtility.getIDProvider(userService, element);
			try
			{
				// The session is taken from the entity before the checks, so the finally block
				// below has a session to commit whatever the branch taken.
				orSession = dataset.getEntity().getSession();
				if (dataset.isReleaseSupported())
				{
					if (checkPermission(dataset))
					{
						if (_checkOnly)
						{
							synchronized (getProgressSyncObject())
							{
								final Long elementId = dataset.getId();
								if (!_progress.getLockFailedElements().contains(elementId)
									&& !_progress.getMissingPermissionElements().contains(elementId))
								{
									_progress.addReleasedElement(ElementHandleUtility.getBasicInfo(dataset));
								}
							}
							log(LogLevel.INFO, "check-only-mode: release of element " + getElementLogString(dataset) + " not processed", false);
						}
						else
						{
							try
							{
								_startNode = dataset;
								orSession.release(dataset.getEntity());
								log(LogLevel.INFO, "element " + getElementLogString(dataset) + " successfully released", true);

								synchronized (getProgressSyncObject())
								{
									_progress.addReleasedElement(ElementHandleUtility.getBasicInfo(dataset));
								}
							}
							catch (ElementValidationReportsException e)
							{
								synchronized (getProgressSyncObject())
								{
									BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(dataset);
									_progress.addProblematicElement(ReleaseProblem.VALIDATION_FAILED, elementInfo);
									addValidationReportIfApplicable(elementInfo, e);
								}
								String msg = "surprisingly failed releasing element " + getElementLogString(dataset);
								log(msg, e);
							}
						}
					}
				}
			}
			catch (ReleaseFailedException e)
			{
				log("skipped release of dataset " + getElementLogString(dataset), e);
				synchronized (getProgressSyncObject())
				{
					_progress.addReleaseFailedElement(ElementHandleUtility.getBasicInfo(dataset));
				}
			}
			finally
			{
				// Commits the last obtained session with the release comment after each dataset,
				// including in check-only mode and after failures.
				if (orSession != null)
				{
					orSession.commit(_comment);
				}
			}
		}
	}

	/**
	 * Older release used by the start-node mode. It differs from the overload below in recording
	 * ids instead of BasicInfo and in not recording lock failures in progress; the revision's
	 * start element is taken from _startNode.
	 */
	@Deprecated
	private void release(LinkedHashSet<IDProvider> idProviders) throws ReleaseFailedException, IOException
	{
		final StoreManager storeMgr = getManagerProvider().getManager(StoreManager.class);
		final List<IDProvider> releaseLocked = new LinkedList<IDProvider>();
		try
		{
			RevisionImpl revision = null;
			final ServerRepositoryManager repoManager = getManagerProvider().getManager(ServerRepositoryManager.class);

			// All release locks are taken before a revision is created. If any one is refused, the
			// exception leaves the revision uncreated, and the finally block returns the locks
			// already gained.
			if (!_checkOnly)
			{
				for (IDProvider element : idProviders)
				{
					if (storeMgr.releaseLock(element.getRevision(), _projectId, element.getStore().getType(), element.getId()))
					{
						releaseLocked.add(element);
					}
					else
					{
						String msg = "failed to get release locks for element [id=" + element.getId() + ", store=" + element.getStore().getType() + ", rev=" + element.getRevision().getId() + ']';
						log(LogLevel.ERROR, msg, false);
						throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, element.getId());
					}
				}
				// One revision, carrying the comment and the user's editor info, covers the whole
				// queue. The operation records the release flags and the start element so the
				// revision describes what was released.
				revision = repoManager.createRevision(_projectId, AccessImplUtil.getEditorInfoForRevision(_connection.getUser()),
										_comment);
				ServerReleaseOperationImpl operation = new ServerReleaseOperationImpl(_recursive, _releaseParentPath, _dependentType);
				operation.addReleaseStartElement(new BasicElementInfoImpl(_startNode.getStore().getType(), ((AbstractStoreElement) _startNode).getTagName(),
									_startNode.getId(), _startNode.hasUid() ? _startNode.getUid() : _startNode.getName(), revision.getId()));
				repoManager.setRevisionOperation(_projectId, revision.getId(), operation, false);
			}

			// In check-only mode revision stays null; it is only passed to release inside the
			// non-check branch.
			int releasedCount = 0;
			final long commitIntervall = TimeUnit.NANOSECONDS.toMillis(150000);
			long checkTime = System.nanoTime();
			for (IDProvider toRelease : idProviders)
			{
				// Queued elements that do not support release are passed over silently; they are
				// not counted.
				if (toRelease.isReleaseSupported())
				{
					DefaultStoreElement elementToBeReleased = (DefaultStoreElement) toRelease;
					// Pages are released recursively, so their sections go out with them.
					boolean releaseRecursive = handleElementRecursive(elementToBeReleased);
					if (_checkOnly)
					{
						synchronized (getProgressSyncObject())
						{
							final Long elementId = elementToBeReleased.getId();
							if (!_progress.getLockFailedElements().contains(elementId)
								&& !_progress.getMissingPermissionElements().contains(elementId))
							{
								_progress.addReleasedElementId(elementId);
								releasedCount++;
							}
						}
						log(LogLevel.INFO, "check-only-mode: release of element " + getElementLogString(elementToBeReleased) + " not processed", false);
					}
					else
					{
						// A validation failure is recorded and the loop continues. Any other
						// exception aborts the loop before commitRevision is reached, so the
						// revision stays uncommitted.
						try
						{
							elementToBeReleased.release(revision, releaseRecursive, false);
							releasedCount++;
							log(LogLevel.INFO, "element " + getElementLogString(elementToBeReleased) + " successfully released", true);

							synchronized (getProgressSyncObject())
							{
								_progress.addReleasedElementId(elementToBeReleased.getId());
							}

							// Elapsed time is measured with nanoTime since the last touch; when it
							// reaches commitIntervall the open revision is touched and the timer
							// restarts.
							long currentTime = System.nanoTime();
							if (currentTime - checkTime >= commitIntervall)
							{
								repoManager.touchRevision(_projectId, revision.getId());
								checkTime = currentTime;
							}
						}
						catch (ElementValidationReportsException e)
						{
							synchronized (getProgressSyncObject())
							{
								final long elementId = elementToBeReleased.getId();
								_progress.addProblematicElementId(ReleaseProgress.ProblemType.VALIDATION_FAILED, elementId);
								addValidationReportIfApplicable(elementId, e);
							}
							String msg = "surprisingly failed releasing element " + getElementLogString(elementToBeReleased);
							log(msg, e);
						}
						catch (Exception e)
						{
							String msg = "could not release element " + getElementLogString(elementToBeReleased);
							log(msg, e);
							throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, elementToBeReleased.getId(), e);
						}
					}
				}
			}
			log(LogLevel.INFO, "'" + releasedCount + "' elements sucessfully released", true);
			// The commit comes after the loop, so either the whole queue is in the revision or an
			// exception prevented the commit.
			if (!_checkOnly)
			{
				repoManager.commitRevision(_projectId, revision.getId());
			}
		}
		finally
		{
			// Release locks are returned whether the loop finished or threw. Only elements that
			// actually got a lock are in releaseLocked.
			for (IDProvider element : releaseLocked)
			{
				storeMgr.releaseUnlock(_projectId, element.getStore().getType(), element.getId());
			}
		}
	}

	/**
	 * Release used by the list mode. Three phases: take release locks on every queued element,
	 * create a revision whose operation names rootNode as start element, then release each element
	 * in queue order and commit. Lock and release failures are recorded as problematic elements
	 * before the ReleaseFailedException propagates to call_release, which records the root as
	 * failed and continues with the next root.
	 */
	private void release(LinkedHashSet<IDProvider> idProviders, IDProvider rootNode) throws ReleaseFailedException, IOException
	{
		final StoreManager storeMgr = getManagerProvider().getManager(StoreManager.class);
		final List<IDProvider> releaseLocked = new LinkedList<IDProvider>();
		try
		{
			RevisionImpl revision = null;
			final ServerRepositoryManager repoManager = getManagerProvider().getManager(ServerRepositoryManager.class);

			// Check-only mode skips lock acquisition and revision creation entirely, leaving
			// revision null.
			if (!_checkOnly)
			{
				for (IDProvider element : idProviders)
				{
					if (storeMgr.releaseLock(element.getRevision(), _projectId, element.getStore().getType(), element.getId()))
					{
						releaseLocked.add(element);
					}
					else
					{
						String msg = "failed to get release locks for element [id=" + element.getId() + ", store=" + element.getStore().getType() + ", rev=" + element.getRevision().getId() + ']';
						log(LogLevel.ERROR, msg, false);
						synchronized (getProgressSyncObject())
						{
							_progress.addProblematicElement(ReleaseProblem.LOCK_FAILED, ElementHandleUtility.getBasicInfo(element));
						}
						throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.LOCK_FAILED, element.getId());
					}
				}
				// rootNode is cast to AbstractStoreElement for its tag name, so the root passed in
				// must be such an element.
				revision = repoManager.createRevision(_projectId, AccessImplUtil.getEditorInfoForRevision(_connection.getUser()),
										_comment);
				ServerReleaseOperationImpl operation = new ServerReleaseOperationImpl(_recursive, _releaseParentPath, _dependentType);
				operation.addReleaseStartElement(new BasicElementInfoImpl(rootNode.getStore().getType(), ((AbstractStoreElement) rootNode).getTagName(), rootNode.getId(),
									rootNode.hasUid() ? rootNode.getUid() : rootNode.getName(), revision.getId()));
				repoManager.setRevisionOperation(_projectId, revision.getId(), operation, false);
			}

			int releasedCount = 0;
			final long commitIntervall = TimeUnit.NANOSECONDS.toMillis(150000);
			long checkTime = System.nanoTime();
			for (IDProvider toRelease : idProviders)
			{
				if (toRelease.isReleaseSupported())
				{
					DefaultStoreElement elementToBeReleased = (DefaultStoreElement) toRelease;
					boolean releaseRecursive = handleElementRecursive(elementToBeReleased);
					// An element counts as releasable in check-only mode unless an earlier check
					// marked it lock-failed or missing permission. Example: with 5 releasable
					// queued elements, one of them not lockable, releasedCount ends at 4.
					if (_checkOnly)
					{
						synchronized (getProgressSyncObject())
						{
							final Long elementId = elementToBeReleased.getId();
							if (!_progress.getLockFailedElements().contains(elementId)
								&& !_progress.getMissingPermissionElements().contains(elementId))
							{
								_progress.addReleasedElement(ElementHandleUtility.getBasicInfo(elementToBeReleased));
								releasedCount++;
							}
						}
						log(LogLevel.INFO, "check-only-mode: release of element " + getElementLogString(elementToBeReleased) + " not processed", false);
					}
					else
					{
						try
						{
							elementToBeReleased.release(revision, releaseRecursive, false);
							releasedCount++;
							log(LogLevel.INFO, "element " + getElementLogString(elementToBeReleased) + " successfully released", true);

							synchronized (getProgressSyncObject())
							{
								_progress.addReleasedElement(ElementHandleUtility.getBasicInfo(elementToBeReleased));
							}

							long currentTime = System.nanoTime();
							if (currentTime - checkTime >= commitIntervall)
							{
								repoManager.touchRevision(_projectId, revision.getId());
								checkTime = currentTime;
							}
						}
						catch (ElementValidationReportsException e)
						{
							// The first validation report is attached to the element's problem
							// entry; the remaining elements are still processed.
							synchronized (getProgressSyncObject())
							{
								final BasicInfo basicInfo = ElementHandleUtility.getBasicInfo(elementToBeReleased);
								_progress.addProblematicElement(ReleaseProblem.VALIDATION_FAILED, basicInfo);
								addValidationReportIfApplicable(basicInfo, e);
							}
							String msg = "surprisingly failed releasing element " + getElementLogString(elementToBeReleased);
							log(msg, e);
						}
						catch (Exception e)
						{
							// Unexpected failures are recorded against the queued element and
							// abort the rest of this queue.
							String msg = "could not release element " + getElementLogString(elementToBeReleased);
							log(msg, e);
							synchronized (getProgressSyncObject())
							{
								_progress.addProblematicElement(ReleaseProblem.RELEASE_FAILED, ElementHandleUtility.getBasicInfo(toRelease));
							}

							throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, elementToBeReleased.getId(), e);
						}
					}
				}
			}
			// The logged count holds successful releases, or elements passing the checks in
			// check-only mode.
			log(LogLevel.INFO, "'" + releasedCount + "' elements sucessfully released", true);
			if (!_checkOnly)
			{
				repoManager.commitRevision(_projectId, revision.getId());
			}
		}
		finally
		{
			// Unlock happens per element and type, whether the queue completed or aborted.
			for (IDProvider element : releaseLocked)
			{
				storeMgr.releaseUnlock(_projectId, element.getStore().getType(), element.getId());
			}
		}
	}

	/**
	 * Reconciles the start-node path findings with the final queue. Ids of nodes that were queued
	 * after all are removed, and what remains is reported. Example: if folder 7 flagged ancestor 3
	 * as never released, but 3 was later queued through the parent path, 3 is dropped from both
	 * sets. If 3 is the only flagged node under 7, 7 is still reported as an invalid start-node
	 * path, because its own id stays in that set.
	 */
	private void checkStartNodes(LinkedHashSet<IDProvider> elementsToRelease)
	{
		for (IDProvider node : elementsToRelease)
		{
			_neverReleasedStartNodes.remove(node.getLongID());
			_invalidStartNodePaths.remove(node.getLongID());
		}
		for (Long nodeId : _neverReleasedStartNodes)
		{
			synchronized (getProgressSyncObject())
			{
				_progress.addProblematicElementId(ProblemType.NEVER_RELEASED_START_NODE, nodeId);
			}
		}
		for (Long nodeId : _invalidStartNodePaths)
		{
			synchronized (getProgressSyncObject())
			{
				_progress.addProblematicElementId(ProblemType.INVALID_STARTNODE_PATH, nodeId);
			}
		}
	}

	/**
	 * Builds the queue for one root: optionally its subtree, its unreleased ancestors, its
	 * dependents, and the root itself. A root that does not support release throws at once. A root
	 * that is already released with no recursion, no dependents and no parent path ends the method
	 * with an empty queue.
	 */
	private void initReleaseList(IDProvider startNode, boolean recursiv, LinkedHashSet<IDProvider> elementsToRelease) throws ReleaseFailedException
	{
		boolean addStartNode = false;
		if (!startNode.isReleaseSupported())
		{
			if (_calledFromOperation)
			{
				synchronized (getProgressSyncObject())
				{
					_progress.addProblematicElement(ReleaseProblem.RELEASE_UNSUPPORTED, ElementHandleUtility.getBasicInfo(startNode));
				}
			}
			throw new ReleaseFailedException("element " + getElementLogString(startNode) + " supports no release",
								ReleaseFailedException.FailedType.RELEASE_FAILED, startNode.getId());
		}

		// The status is checked again after locking, because another session may have released the
		// element between the first check and the lock.
		if (needRelease(startNode))
		{
			// In check-only mode lock returns false rather than throwing; the result is ignored
			// here, and the failure is recorded inside lock.
			lock(startNode);

			// checks the status again now that the element is locked
			if (needRelease(startNode))
			{
				if (checkPermission(startNode))
				{
					addStartNode = true;
				}
			}
		}
		else
		{
			if (!recursiv && _dependentType == DependentReleaseType.NO_DEPENDENT_RELEASE && !_releaseParentPath)
			{
				log(LogLevel.INFO, "startnode is already released - release aborted", true);
				return;
			}
		}

		// The subtree is walked before the parent path and dependents; together with the
		// insertion-ordered queue, this fixes the release order.
		if (recursiv)
		{
			log(LogLevel.INFO, "check recursive elements for release of node " + getElementLogString(startNode), true);
			initRecursiveProcessList(startNode, elementsToRelease);
		}

		initParentPathProcessList(startNode, elementsToRelease);

		// checkAndAddToProcessList is run on the root even when it is not to be released, so its
		// dependency and validation checks still apply. It is then removed again, leaving only the
		// elements found from it.
		if (addStartNode || _dependentType != DependentReleaseType.NO_DEPENDENT_RELEASE)
		{
			initDependentProcessList(startNode, elementsToRelease);
			checkAndAddToProcessList(elementsToRelease, startNode, false);
			if (addStartNode == false)
			{
				elementsToRelease.remove(startNode);
			}
		}
	}

	/**
	 * Runs the type-specific dependency checks, the parent-path check for dependent nodes and
	 * validation, then adds the node to the queue if none of them vetoed it. Outside check-only
	 * mode a failed check throws ReleaseFailedException instead of vetoing; in check-only mode
	 * problems are recorded and the node is left out.
	 */
	private void checkAndAddToProcessList(LinkedHashSet<IDProvider> processList, IDProvider nodeToAdd, boolean isDependentNode) throws ReleaseFailedException
	{
		boolean addToProcessList = true;
		// Site store folders only record start-node path findings into the shared sets; they never
		// veto queuing.
		if (nodeToAdd instanceof SiteStoreFolder)
		{
			checkStartNodePath(processList, (SiteStoreFolder) nodeToAdd);
		}
		else if (nodeToAdd instanceof PageRef && _dependentType == DependentReleaseType.NO_DEPENDENT_RELEASE)
		{
			addToProcessList = checkRelatedPage((PageRef) nodeToAdd, addToProcessList);
		}
		else if (nodeToAdd instanceof DocumentGroup)
		{
			checkDocumentGroup((DocumentGroup) nodeToAdd);
		}
		else if (nodeToAdd instanceof Page && _dependentType == DependentReleaseType.NO_DEPENDENT_RELEASE)
		{
			// The page check runs only without dependent release, since with dependent release the
			// source sections are queued through references instead.
			for (SectionReference sectionReference : nodeToAdd.getChildren(SectionReference.class, true))
			{
				// Reaching a reference already checked returns from the whole method, so the page
				// is not queued by this call.
				if (_dependencyCheckedNodes.contains(sectionReference))
				{
					return;
				}
				try
				{
					Section<?> sourceSection = sectionReference.getReference();
					// The two-step parent walk gives the page of the source section; references to
					// sections on the same page need no check.
					if (!sourceSection.isInReleaseStore() && !sourceSection.getParent().getParent().equals(nodeToAdd))
					{
						// A never-released source section inside the released subtree is handled
						// by queuing its page first, through a recursive call, so it lands ahead
						// of this page.
						if (_recursive == true && isSubElement(sourceSection, _startNodeId))
						{
							if (!_dependencyCheckedNodes.contains(sourceSection))
							{
								_dependencyCheckedNodes.add(sectionReference);
								log(LogLevel.INFO, "found section reference " + getElementLogString(sectionReference) + " which source section " + getElementLogString(sourceSection) + " is never released but is in same subtree of release start node -> release source section first", false);
								checkAndAddToProcessList(processList, sourceSection.getParent().getParent(), false);
							}
						}
						else
						{
							String msg = "source section " + getElementLogString(sourceSection) + " of section reference " + getElementLogString(sectionReference) + " is never released";
							log(LogLevel.ERROR, msg, false);
							synchronized (getProgressSyncObject())
							{
								if (_calledFromOperation)
								{
									_progress.addProblematicElement(ReleaseProblem.NEVER_RELEASED_SOURCE_SECTION, ElementHandleUtility.getBasicInfo(sourceSection));
								}
								else
								{
									_progress.addProblematicElementId(ProblemType.NEVER_RELEASED_SOURCE_SECTION, sourceSection.getId());
								}
							}
							if (_checkOnly)
							{
								addToProcessList = false;
							}
							else
							{
								if (!_calledFromOperation)
								{
									throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.NEVER_RELEASED_DEPENDENT_NODE, sourceSection.getId());
								}
								else
								{
									// In list mode the error is tolerated when the page being
									// queued is itself among the requested roots.
									if (!_elements.contains(new ElementHandle(nodeToAdd)))
									{
										throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.NEVER_RELEASED_DEPENDENT_NODE, sourceSection.getId());
									}
								}
							}
						}
					}
				}
				catch (ReferenceNotFoundException e)
				{
					// A broken section reference vetoes the page in check-only mode and fails the
					// root otherwise. Only the list mode also records the page as RELEASE_FAILED.
					String msg = "source section of section reference " + getElementLogString(sectionReference) + " not found";
					log(LogLevel.ERROR, msg, false);
					if (_checkOnly)
					{
						addToProcessList = false;
					}
					else if (_calledFromOperation)
					{
						synchronized (getProgressSyncObject())
						{
							_progress.addProblematicElement(ReleaseProblem.RELEASE_FAILED, ElementHandleUtility.getBasicInfo(nodeToAdd));
						}
						throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, sectionReference.getId(), e);
					}
					else
					{
						throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, sectionReference.getId(), e);
					}
				}
			}
		}
		// Dependent nodes need every ancestor either already released or queued. Without
		// parent-path release, the first unreleased ancestor found is reported, and then vetoes
		// the node or throws.
		if (addToProcessList && isDependentNode && !_releaseParentPath)
		{
			IDProvider parent = nodeToAdd.getParent();
			while (parent != null)
			{
				if (!parent.isInReleaseStore() && !processList.contains(parent))
				{
					String msg = "parent path of dependent node " + getElementLogString(nodeToAdd) + " is incomplete (param release parentPath not set) - found at least parent node " + getElementLogString(parent) + " which is never released";
					log(LogLevel.ERROR, msg, false);
					synchronized (getProgressSyncObject())
					{
						if (_calledFromOperation)
						{
							_progress.addProblematicElement(ReleaseProblem.INCOMPLETE_PARENT_PATH, ElementHandleUtility.getBasicInfo(parent));
						}
						else
						{
							_progress.addProblematicElementId(ProblemType.INCOMPLETE_PARENT_PATH, parent.getId());
						}
					}
					if (_checkOnly)
					{
						addToProcessList = false;
						break;
					}
					throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.NEVER_RELEASED_DEPENDENT_NODE, parent.getId());
				}
				parent = parent.getParent();
			}
		}
		// The DefaultStoreElement check comes first, so the Dataset branch below is reached only
		// for datasets that are not DefaultStoreElement.
		if (addToProcessList && nodeToAdd instanceof DefaultStoreElement)
		{
			try
			{
				// validates the element for save and release
				ElementsValidationCollector validationCollector = new ElementsValidationCollector();
				DefaultStoreElement element = (DefaultStoreElement) nodeToAdd;
				// The SAVE and RELEASE scopes are both collected before throwIfInvalid, so the
				// resulting exception carries the reports of both.
				DataProviderHelper.validate(validationCollector, element, Rule.Scope.SAVE, false, true, false);
				DataProviderHelper.validate(validationCollector, element, Rule.Scope.RELEASE, false, true, false);
				validationCollector.throwIfInvalid();
			}
			catch (Exception e)
			{
				addToProcessList = markValidationError(nodeToAdd, e);
			}
		}
		else if (addToProcessList && nodeToAdd instanceof Dataset)
		{
			// Datasets are validated through the ValidationAgent obtained from the project's
			// UserService, again for both scopes. Any exception here, not only a validation
			// report, goes through markValidationError.
			try
			{
				// checks if dataset can be released
				ElementsValidationCollector validationCollector = new ElementsValidationCollector();
				final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(nodeToAdd.getProject().getUserService());
				final ValidationAgent validationAgent = broker.requireSpecialist(ValidationAgent.TYPE);
				final MultiFormValidationReport saveReport = validationAgent.validate(nodeToAdd, ValidationAgent.ValidationScope.SAVE);
				final MultiFormValidationReport releaseReport = validationAgent.validate(nodeToAdd, ValidationAgent.ValidationScope.RELEASE);
				validationCollector.addReportsIfInvalid(nodeToAdd, Rule.Scope.SAVE, saveReport);
				validationCollector.addReportsIfInvalid(nodeToAdd, Rule.Scope.RELEASE, releaseReport);
				validationCollector.throwIfInvalid();
			}
			catch (Exception e)
			{
				addToProcessList = markValidationError(nodeToAdd, e);
			}
		}
		// A LinkedHashSet ignores a second add, so a node reached by several paths keeps its first
		// position.
		if (addToProcessList)
		{
			processList.add(nodeToAdd);
			log(LogLevel.INFO, "added " + getElementLogString(nodeToAdd) + " to release queue", true);
		}
	}

	/**
	 * Reports DocLink targets of the group that are not yet released, as warnings only. The group
	 * is still queued, and a target that fails to load is just logged.
	 */
	private void checkDocumentGroup(DocumentGroup nodeToAdd)
	{
		for (DocLink docLink : nodeToAdd.getChildren(DocLink.class))
		{
			try
			{
				IDProvider target = docLink.getTarget(false);
				if (!target.isInReleaseStore())
				{
					log(LogLevel.WARN, "referenced element " + getElementLogString(target) + " of documentgroup " + getElementLogString(nodeToAdd) + " is never released", false);
					synchronized (getProgressSyncObject())
					{
						if (_calledFromOperation)
						{
							_progress.addProblematicElement(ReleaseProblem.NEVER_RELEASED_DOCUMENTGROUP_ELEMENT, ElementHandleUtility.getBasicInfo(target));
						}
						else
						{
							_progress.addProblematicElementId(ProblemType.NEVER_RELEASED_DOCUMENTGROUP_ELEMENT, target.getId());
						}
					}
				}
			}
			catch (IOException e)
			{
				log("error loading referenced element of documentgroup " + getElementLogString(nodeToAdd), e);
			}
		}
	}

	/**
	 * Returns whether the page reference may still be queued. An unreleased page vetoes it in
	 * check-only mode; otherwise it throws, unless list mode requested that page too. A null page
	 * is accepted.
	 */
	private boolean checkRelatedPage(PageRef nodeToAdd, boolean addToProcessList) throws ReleaseFailedException
	{
		Page page = nodeToAdd.getPage();
		if (page != null && !page.isInReleaseStore())
		{
			String msg = "page " + getElementLogString(page) + " of pageref " + getElementLogString(nodeToAdd) + " is never released";
			log(LogLevel.ERROR, msg, false);
			synchronized (getProgressSyncObject())
			{
				if (_calledFromOperation)
				{
					_progress.addProblematicElement(ReleaseProblem.NEVER_RELEASED_PAGE, ElementHandleUtility.getBasicInfo(page));
				}
				else
				{
					_progress.addProblematicElementId(ProblemType.NEVER_RELEASED_PAGE, page.getId());
				}
			}
			if (_checkOnly)
			{
				addToProcessList = false;
			}
			else
			{
				if (!_calledFromOperation)
				{
					throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.NEVER_RELEASED_DEPENDENT_NODE, page.getId());
				}
				else
				{
					// The page being requested alongside the reference counts as covered.
					// reorderList puts page-store elements ahead of site-store ones, so the page
					// goes first.
					if (!_elements.contains(new ElementHandle(page)))
					{
						throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.NEVER_RELEASED_DEPENDENT_NODE, page.getId());
					}
				}
			}
		}
		return addToProcessList;
	}

	/**
	 * Records the folder's start-node path findings into the shared sets; checkStartNodes reports
	 * them later, once the final queue is known. A folder without a start node is reported
	 * immediately as both missing and invalid.
	 */
	private void checkStartNodePath(LinkedHashSet<IDProvider> processList, SiteStoreFolder nodeToAdd)
	{
		SiteStoreFolder folder = nodeToAdd;
		StartNode startNode = folder.findStartNode();
		String startNodeString = getElementLogString(folder);
		if (startNode == null)
		{
			log(LogLevel.WARN, "sitestore folder " + startNodeString + " has no start node", false);
			synchronized (getProgressSyncObject())
			{
				_progress.addProblematicElementId(ProblemType.MISSING_START_NODE, nodeToAdd.getId());
				_progress.addProblematicElementId(ProblemType.INVALID_STARTNODE_PATH, nodeToAdd.getId());
			}
		}
		else if (!_recursive || folder.getId() != _startNodeId)
		{
			// The walk runs from the start node up through its parents and stops when it reaches
			// the folder. Nodes that are already released, equal to the release start id, or
			// already queued are accepted.
			boolean invalidStartNode = false;
			IDProvider parent = (IDProvider) startNode;
			while (!parent.equals(folder))
			{
				// The condition skips the release start node, since it is being released by this
				// run.
				if (!parent.isInReleaseStore() && parent.getId() != _startNodeId && !processList.contains(parent))
				{
					log(LogLevel.WARN, "node  " + getElementLogString(parent) + " in start node path of node " + startNodeString + " is never released", false);
					_neverReleasedStartNodes.add(parent.getLongID());
					invalidStartNode = true;
				}
				parent = parent.getParent();
			}
			if (invalidStartNode)
			{
				_invalidStartNodePaths.add(nodeToAdd.getLongID());
			}
		}
	}

	/**
	 * Records a validation failure with its first report if the cause carries reports. Returns
	 * false to veto queuing in check-only mode; otherwise it throws with the cause attached.
	 */
	private boolean markValidationError(IDProvider nodeToAdd, Exception cause) throws ReleaseFailedException
	{
		String msg = "failed releasing element " + getElementLogString(nodeToAdd) + " because of validation problems - " + cause;
		log(LogLevel.ERROR, msg, false);
		synchronized (getProgressSyncObject())
		{
			if (_calledFromOperation)
			{
				final BasicInfo basicInfo = ElementHandleUtility.getBasicInfo(nodeToAdd);
				_progress.addProblematicElement(ReleaseProblem.VALIDATION_FAILED, basicInfo);
				addValidationReportIfApplicable(basicInfo, cause);
			}
			else
			{
				final long nodeId = nodeToAdd.getId();
				_progress.addProblematicElementId(ProblemType.VALIDATION_FAILED, nodeId);
				addValidationReportIfApplicable(nodeId, cause);
			}
		}
		// The false return lets check-only runs continue collecting problems for the remaining
		// elements.
		if (_checkOnly)
		{
			return false;
		}
		else
		{
			throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.VALIDATION_FAILED, nodeToAdd.getId(), cause);
		}
	}

	/**
	 * Attaches only the first element report of the exception, keyed by element id; causes of
	 * other types are ignored.
	 */
	private void addValidationReportIfApplicable(Long id, Exception cause)
	{
		if (cause instanceof ElementValidationReportsException)
		{
			ElementValidationReportsException elementValidationReportsException = (ElementValidationReportsException) cause;
			// findFirst keeps a single report per call even when the exception holds several
			// element reports.
			elementValidationReportsException.getElementReports().stream().findFirst().ifPresent(elementValidationReport -> _progress.addValidationReport(id, elementValidationReport));
		}
	}

	private void addValidationReportIfApplicable(BasicInfo info, Exception cause)
	{
		if (cause instanceof ElementValidationReportsException)
		{
			ElementValidationReportsException elementValidationReportsException = (ElementValidationReportsException) cause;
			elementValidationReportsException.getElementReports().stream().findFirst().ifPresent(elementValidationReport -> _progress.addValidationReport(info, elementValidationReport));
		}
	}

	/**
	 * True if the element or any ancestor has the given id; the walk ends when a null parent is
	 * reached.
	 */
	private boolean isSubElement(IDProvider subElement, long startNodeId)
	{
		IDProvider element = subElement;
		while (element != null)
		{
			if (element.getId() == startNodeId)
			{
				return true;
			}
			else
			{
				element = element.getParent();
			}
		}
		return false;
	}

	/**
	 * Walks the outgoing references of startNode depth-first and queues each referenced element
	 * that needs release, replacing sections with their page. For each such element it then also
	 * walks the element's subtree (for pages), its parent path and its own references. A reference
	 * that cannot be resolved fails the root. Nodes are marked as checked before recursion, which
	 * ends reference cycles.
	 */
	private void initDependentProcessList(IDProvider startNode, LinkedHashSet<IDProvider> elementsToRelease) throws ReleaseFailedException
	{
		if (_dependentType != DependentReleaseType.NO_DEPENDENT_RELEASE && !_dependencyCheckedNodes.contains(startNode))
		{
			// In the start-node mode only page, site and global store sources have their
			// references followed; list mode follows references from any store.
			if (!_calledFromOperation)
			{
				final Store.Type sourceStoreType = startNode.getStore().getType();
				if (sourceStoreType != Store.Type.PAGESTORE && sourceStoreType != Store.Type.SITESTORE && sourceStoreType != Store.Type.GLOBALSTORE)
				{
					log(LogLevel.DEBUG, "outgoing references for element " + getElementLogString(startNode) + " of store '" + sourceStoreType + "' will be ignored", false);
					return;
				}
			}

			log(LogLevel.INFO, "searching dependent nodes of node " + getElementLogString(startNode) + " for release", true);
			ReferenceEntry[] outgoingRefs = startNode.getOutgoingReferences();
			// The node is marked before its references are visited, so a reference back to it is
			// not walked again.
			_dependencyCheckedNodes.add(startNode);

			for (ReferenceEntry outgoingRef : outgoingRefs)
			{
				if (isReferenceAllowed(outgoingRef))
				{
					IDProvider element = (IDProvider) outgoingRef.getReferencedObject();
					if (element == null)
					{
						String msg = "Dependent node referenced from " + getElementLogString(startNode) + " via reference '" + outgoingRef + "' not found.";
						log(LogLevel.ERROR, msg, false);
						if (_calledFromOperation)
						{
							synchronized (getProgressSyncObject())
							{
								_progress.addProblematicElement(ReleaseProblem.RELEASE_FAILED, ElementHandleUtility.getBasicInfo(startNode));
							}
						}
						throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, startNode.getId());
					}
					// For page store to page store references, checkSourcePage returns
					// true only when the referenced section lies on the same page as the
					// referencing section. Those references are skipped, because that page is
					// released anyway.
					if (outgoingRef.getType() != ReferenceEntry.PAGE_STORE_REFERENCE || startNode.getStore().getType() != Store.Type.PAGESTORE || !checkSourcePage(startNode, element))
					{
						// NEW_ONLY queues only elements missing from the release store. The other
						// dependent mode queues anything whose status is not RELEASED.
						boolean release;
						if (_dependentType == DependentReleaseType.DEPENDENT_RELEASE_NEW_ONLY)
						{
							release = !element.isInReleaseStore();
							log(LogLevel.INFO, "found dependent node " + getElementLogString(element) + " of node " + getElementLogString(startNode) + (release ? " which was never released before - queue for release" : " which is changed but already in release store - ignoring"), false);
						}
						else
						{
							release = needRelease(element) ? true : false;
							log(LogLevel.INFO, "found dependent node " + getElementLogString(element) + " of node "
												+ getElementLogString(startNode) + (release ? " which is changed" : " - already released"), false);
						}

						if (release)
						{
							if (checkPermission(element))
							{
								// A referenced section is released through its page: the two-step
								// parent walk replaces it by the page before locking and queuing.
								if (element instanceof Section) {
									element = element.getParent().getParent();
								}

								// Already queued elements are not locked or checked again; the
								// null guard covers a section with no grandparent.
								if (element != null && !elementsToRelease.contains(element))
								{
									lock(element);
									checkAndAddToProcessList(elementsToRelease, element, true);
								}
							}
						}
						// pages are checked recursively
						if (handleElementRecursive(element))
						{
							// Subtree, parent path and further references are followed even when
							// this element needed no release, so indirect dependents are still
							// found.
							initRecursiveProcessList(element, elementsToRelease);
						}
						// also check parent path of dependent nodes
						initParentPathProcessList(element, elementsToRelease);
						initDependentProcessList(element, elementsToRelease);
					}
				}
			}
		}
	}

	/**
	 * Only pages are treated as recursive, for locking, unlocking and release alike; so a page is
	 * always locked and released together with its children.
	 */
	private boolean handleElementRecursive(IDProvider element)
	{
		return (element instanceof Page);
	}

	/**
	 * True only when both are sections on the same page, which makes the caller skip the
	 * reference. Any RuntimeException while climbing to the pages counts as different pages, so
	 * the reference is followed.
	 */
	private boolean checkSourcePage(IDProvider startNode, IDProvider element)
	{
		if (element instanceof Section && startNode instanceof Section)
		{
			try
			{
				IDProvider pageOfSourceSection = element.getParent().getParent();
				IDProvider pageOfSectionReference = startNode.getParent().getParent();
				if (!pageOfSourceSection.equals(pageOfSectionReference))
				{
					return false;
				}
			}
			catch (RuntimeException e)
			{
				return false;
			}
		}
		else
		{
			log(LogLevel.WARN, "tracking reference direction from pagestore to pagestore which is no section reference (element="
								+ getElementLogString(element) + " referenced from " + getElementLogString(startNode) + ')', false);
			return false;
		}
		return true;
	}

	private boolean isReferenceAllowed(ReferenceEntry outgoingRef)
	{
		int refType = outgoingRef.getType();
		// Only page store and media store references that are not remote are followed.
		if ((refType == ReferenceEntry.PAGE_STORE_REFERENCE || refType == ReferenceEntry.MEDIA_STORE_REFERENCE)
					&& !outgoingRef.isRemote())
		{
			return true;
		}
		return false;
	}

	/**
	 * Walks all descendants returned by getChildren with its second argument true, queuing each
	 * that needs release, using the same lock-then-recheck as the root. It also searches every
	 * descendant for dependents, released or not.
	 */
	private void initRecursiveProcessList(IDProvider startNode, LinkedHashSet<IDProvider> elementsToRelease) throws ReleaseFailedException
	{
		// An id seen twice during the walk means the tree contains a cycle, which is reported as a
		// StackOverflowError naming the project, the store and both nodes.
		Set<Long> visitedIds = new HashSet<Long>(8);

		visitedIds.add(startNode.getId());

		for (IDProvider element : startNode.getChildren(IDProvider.class, true))
		{
			if (visitedIds.contains(element.getId()))
			{
				Store store = element.getStore();
				Project project = store.getProject();
				throw new StackOverflowError("cycle detected" + " in project '" + project.getName() + "' (ID=" + project.getId() + ")"
									+ " , " + store.getType() + ", node " + getElementLogString(startNode) + " -> " + getElementLogString(element));
			}
			else
			{
				if (needRelease(element))
				{
					lock(element);
					if (needRelease(element))
					{
						if (checkPermission(element))
						{
							checkAndAddToProcessList(elementsToRelease, element, false);
						}
					}
				}
				visitedIds.add(element.getId());
				initDependentProcessList(element, elementsToRelease);
			}
		}
	}

	/**
	 * Queues the ancestors of startNode that are not reachable in the release store, with a lock
	 * and recheck for each, as in the subtree walk. Ancestors are pushed from nearest to farthest
	 * and popped in reverse. For C under B under A, with A and B unreleased, the stack holds [B,
	 * A] and A is queued before B, so parents are released before children.
	 */
	private void initParentPathProcessList(IDProvider startNode, LinkedHashSet<IDProvider> processList)
		throws ReleaseFailedException
	{
		if (!_releaseParentPath)
		{
			return;
		}
		log(LogLevel.INFO, "check parent path of node " + getElementLogString(startNode) + " for release", true);

		final ServerStoreManager storeMgr = getManagerProvider().getManager(ServerStoreManager.class);
		final RepositoryManager repositoryMgr = getManagerProvider().getManager(RepositoryManager.class);
		Stack<IDProvider> parentStack = new Stack<IDProvider>();
		IDProvider parent = startNode.getParent();

		while (parent != null)
		{
			// Reachability, not just presence in the release store, decides: a released element
			// whose path is not reachable is queued again.
			if (!isReachableInRelease(storeMgr, repositoryMgr, parent))
			{
				lock(parent);
				if (!isReachableInRelease(storeMgr, repositoryMgr, parent))
				{
					log(LogLevel.INFO, "parent " + getElementLogString(parent) + " not released - queue for release", false);
					parentStack.push(parent);
				}
			}
			parent = parent.getParent();
		}
		while (!parentStack.isEmpty())
		{
			IDProvider current = parentStack.pop();
			checkAndAddToProcessList(processList, current, false);
			initDependentProcessList(current, processList);
		}
	}

	/**
	 * An element missing from the release store is unreachable. Otherwise the element's revision
	 * info at the project's latest revision decides. Lookup failures fail the root rather than
	 * guessing.
	 */
	private boolean isReachableInRelease(final ServerStoreManager storeManager, final RepositoryManager repositoryManager, final IDProvider element)
		throws ReleaseFailedException
	{
		if (!element.isInReleaseStore())
		{
			return false;
		}
		else
		{
			try
			{
				final RevisionImpl revision = repositoryManager.getLatestRevision(_projectId);
				return storeManager.getElementRevisonInfo(_projectId, element.getStore().getType(), repositoryManager, revision, element.getId()).isReachableInRelease();
			}
			catch (ElementNotFoundException | IOException e)
			{
				String msg = "failed checking element " + getElementLogString(element) + " release status - " + e;
				if (_calledFromOperation)
				{
					synchronized (getProgressSyncObject())
					{
						_progress.addProblematicElement(ReleaseProblem.RELEASE_FAILED, ElementHandleUtility.getBasicInfo(element));
					}
				}
				throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.RELEASE_FAILED, element.getId(), e);
			}
		}
	}

	/**
	 * Passes when the element supports permissions and may release; in list mode datasets skip the
	 * isPermissionSupported check. Otherwise the element is recorded, and false is returned in
	 * check-only mode or an exception thrown outside it.
	 */
	private boolean checkPermission(IDProvider toCheck) throws ReleaseFailedException
	{
		if (!((_calledFromOperation && toCheck instanceof Dataset) || toCheck.isPermissionSupported()) || !toCheck.getPermission().canRelease())
		{
			String msg = "missing permission for release for node " + getElementLogString(toCheck);
			log(LogLevel.ERROR, msg, false);
			synchronized (getProgressSyncObject())
			{
				if (_calledFromOperation)
				{
					_progress.addProblematicElement(ReleaseProblem.MISSING_PERMISSION, ElementHandleUtility.getBasicInfo(toCheck));
				}
				else
				{
					_progress.addMissingPermissionElementId(toCheck.getId());
				}
			}
			if (_checkOnly)
			{
				return false;
			}
			else
			{
				throw new ReleaseFailedException(msg, ReleaseFailedException.FailedType.MISSING_PERMISSION, toCheck.getId());
			}
		}
		return true;
	}

	/**
	 * Elements that cannot be released themselves use the status of their grandparent. This is the
	 * same two-step walk used elsewhere to go from a section to its page.
	 */
	private boolean needRelease(IDProvider element)
	{
		if (element.isReleaseSupported())
		{
			return element.getReleaseStatus() != IDProvider.RELEASED;
		}
		else
		{
			return element.getParent().getParent().getReleaseStatus() != IDProvider.RELEASED;
		}
	}

	/**
	 * Check-only mode only probes: ancestor write locks, foreign locks and write locks on the
	 * element and, for pages, on all children. It records the element as not lockable if any probe
	 * fails. Otherwise it locks the element, recursively for pages, and remembers it for
	 * unlockElements. Each expected lock failure is logged, recorded and turned into a LOCK_FAILED
	 * exception.
	 */
	private boolean lock(IDProvider toLock) throws ReleaseFailedException
	{
		final String elementString = getElementLogString(toLock);
		final boolean lockRecursive = handleElementRecursive(toLock);

		if (_checkOnly)
		{
			boolean lockSuccess = true;

			// checkParentWriteLocks returns the id of the nearest write-locked ancestor, or -1 if
			// there is none.
			final long parentWriteLock = checkParentWriteLocks(toLock);
			if (parentWriteLock != -1)
			{
				lockSuccess = false;
				log(LogLevel.ERROR, "check-only-mode: lock check for element " + elementString
                                    + " failed - element " + parentWriteLock + " is write locked", false);
			}

			lockSuccess = _lock(elementString, lockSuccess, toLock);

			// Each probe takes the previous result and can only turn it to false, so one failing
			// child fails the whole check.
			if (lockRecursive)
			{
				for (IDProvider child : (toLock).getChildren(IDProvider.class, true))
				{
					lockSuccess = _lock(elementString, lockSuccess, child);
				}
			}
			if (lockSuccess)
			{
				log(LogLevel.INFO, "check-only-mode: lock check for element " + elementString + " successful", false);
			}
			else
			{
				synchronized (getProgressSyncObject())
				{
					_progress.addNotLockableElementId(toLock.getId());
				}
			}
			return lockSuccess;
		}
		else
		{
			Exception causeOfFail;
			String messageOfFail;
			try
			{
				// The node is added to _lockedNodes only after setLock succeeds, so unlockElements
				// never tries to unlock a node this run failed to lock.
				toLock.setLock(true, lockRecursive);
				_lockedNodes.add(toLock);
				log(LogLevel.INFO, "locked" + (lockRecursive ? " (recursive)" : "") + " element "
									+ elementString, true);
				return true;
			}
			catch (final AccessSecurityException e)
			{
				causeOfFail = e;
				messageOfFail = "you have no rights to lock element " + elementString;
				log(LogLevel.INFO, messageOfFail, false);
			}
			catch (final WorkflowLockException e)
			{
				causeOfFail = e;
				messageOfFail = "could not lock element " + elementString + " - element "
									+ e.getObjectId() + " is marked in the workflow as 'Read Only'";
				log(LogLevel.INFO, messageOfFail, false);
			}
			catch (final LockException e)
			{
				causeOfFail = e;
				messageOfFail = "could not lock element " + elementString + " - currently locked by '"
									+ e.getUserLoginName() + '\'';
				log(LogLevel.INFO, messageOfFail, false);
			}
			catch (ElementDeletedException e)
			{
				causeOfFail = e;
				messageOfFail = "could not lock element " + elementString + " - element deleted on the server";
				log(LogLevel.WARN, messageOfFail, false);
			}
			// All four catch branches fall through to here to record the failure before the
			// exception is thrown.
			synchronized (getProgressSyncObject())
			{
				if (_calledFromOperation)
				{
					_progress.addProblematicElement(ReleaseProblem.LOCK_FAILED, ElementHandleUtility.getBasicInfo(toLock));
				}
				else
				{
					_progress.addNotLockableElementId(toLock.getId());
				}
			}
			final ReleaseFailedException failedException =
								new ReleaseFailedException(messageOfFail, ReleaseFailedException.FailedType.LOCK_FAILED, toLock.getId(), causeOfFail);
			throw failedException;
		}
	}

	/**
	 * Probes one element without locking it. checkForeignLock throws LockedException when another
	 * session holds the lock, and the login of that lock's user is then logged. A write lock also
	 * fails the probe. The incoming lockSuccess is returned unchanged unless a probe fails.
	 */
	private boolean _lock(String elementString, boolean lockSuccess, IDProvider current)
	{
		try
		{
			getManagerProvider().getManager(LockManager.class).checkForeignLock(_projectId, current.getId(), _sessionId);
			if (current.getWriteLock())
			{
				lockSuccess = false;
				log(LogLevel.ERROR, "check-only-mode: lock check for element " + elementString
														+ " failed - element " + current.getId() + " is write locked", false);
			}
		}
		catch (LockedException e)
		{
			lockSuccess = false;
			final UserDTO dto = getManagerProvider().getManager(UserManager.class).getUserByID(e.getUserId());
			log(LogLevel.ERROR, "check-only-mode: lock check for element " + elementString
													+ " failed - element " + e.getObjectId() + " locked in a different session by '"
													+ dto.getLoginName() + '\'', false);
		}
		return lockSuccess;
	}

	/**
	 * Unlocks with the same recursion flag the lock used. A failure is logged and the loop
	 * continues, so one stuck element does not leave the rest locked.
	 */
	private void unlockElements()
	{
		for (IDProvider toUnlock : _lockedNodes)
		{
			try
			{
				final boolean unlockRecursive = handleElementRecursive(toUnlock);
				toUnlock.setLock(false, unlockRecursive);
				log(LogLevel.INFO, "unlocked" + ((unlockRecursive) ? " (recursive)" : "") + " element "
									+ getElementLogString(toUnlock), false);
			}
			catch (Exception e)
			{
				log("could not unlock element " + getElementLogString(toUnlock), e);
			}
		}
	}

	@Override
	protected String getServerLogPrefix()
	{
		return _serverLogPrefix;
	}

	@Override
	protected ReleaseProgressImpl getCurrentProgress()
	{
		return _progress;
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

	/**
	 * Hands out the current progress object and continues the run on a copy, under the sync lock,
	 * so the caller gets a snapshot that later writes do not change.
	 */
	@Override
	public ReleaseProgressImpl getProgress()
	{
		final ReleaseProgressImpl result;
		synchronized (getProgressSyncObject())
		{
			result = _progress;
			_progress = ReleaseProgressImpl.copy(result, _calledFromOperation);
		}
		return result;
	}

	/**
	 * Returns the id of the first write-locked ancestor, walking up from the direct parent; the
	 * element itself is not checked here.
	 */
	private static long checkParentWriteLocks(IDProvider current)
	{
		IDProvider parent = current.getParent();
		while (parent != null)
		{
			if (parent.getWriteLock())
			{
				return parent.getId();
			}
			parent = parent.getParent();
		}
		return -1;
	}

}
