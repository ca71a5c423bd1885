/*
 * Implements the client-side user service for one project, optionally pinned to one revision: it
 * hands out store roots, creates, saves and closes workflow tasks, exports and imports store
 * elements, and resolves remote projects. Store roots are cached per store type in two maps of
 * soft references, one for current and one for release content, and each map has its own element
 * cache that loadStore passes to AccessStoreBuilder. Every task that is created, saved, fetched or
 * closed passes through updateTaskCache, so lookups by id reuse a cached object that is refreshed
 * rather than replaced. getProject refreshes the live project at most once per configured delay.
 * Instances are assembled through the nested builder, which requires both element caches.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TaskSecurityException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.DeletedElementsInfo;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowTransitionPermission;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.manager.UidPointer;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreBuilder;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.ClientStoreElementCache;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.LocalElementCache;
import de.galbevo.firstspirit.store.access.ServerStoreElementCacheImpl;
import de.galbevo.firstspirit.store.access.StoreElementCache;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

public class UserServiceImpl extends PublicAccess implements UserService, StoreAgent, UserAgent {

	/**
	 * Class object passed to every Logging call as the category for the debug check and for the
	 * messages.
	 */
	private static final Class<?> LOGGER = UserServiceImpl.class;

	/**
	 * Default minimum gap between project refreshes in getProject: five seconds, i.e.
	 * 5,000,000,000 ns. Used by the short constructor and as the builder default.
	 */
	private static final long DEFAUL_UPDATE_TIME_NANOS = TimeUnit.SECONDS.toNanos(5);

	/**
	 * For a revision-bound service built from a ProjectImpl, this is a freshly loaded copy whose
	 * getUserService returns this instance, not the project passed in.
	 */
	private final Project _project;

	/**
	 * Current-content roots per store type, held softly so memory pressure can drop them. getStore
	 * synchronizes on this map and reloads a cleared root.
	 */
	private final Map<Store.Type, Reference<DefaultStoreRoot>> _currentStoreCache;
	/**
	 * Release-content counterpart of the map above. getStore selects it only when calculateRelease
	 * returns true.
	 */
	private final Map<Store.Type, Reference<DefaultStoreRoot>> _releaseStoreCache;
	/**
	 * Passed to current-content roots by loadStore, refreshed or marked unavailable by load, and
	 * emptied by clearCache.
	 */
	private final StoreElementCache _currentElementCache;
	private final StoreElementCache _releaseElementCache;

	/**
	 * Null means the service follows the live project. When set, getProject never refreshes and
	 * getStore ignores forceRefresh.
	 */
	private final Revision _revision;

	/**
	 * Weak-valued cache keyed by task id. It is filled only through updateTaskCache, so an entry
	 * can vanish once no caller holds the task.
	 */
	private final Cache<Long, TaskImpl> _taskCache;

	private SpecialistsBroker _specialistsBroker;

	/**
	 * Zero makes getProject refresh on every call. Otherwise a refresh runs only when more than
	 * this many nanoseconds have passed since _lastProjectUpdateNanoTime.
	 */
	private final long _projectAutoUpdateDelayNanos;
	private long _lastProjectUpdateNanoTime;

	/**
	 * Supported cache types.
	 */
	public enum CacheType {

		/**
		 * {@link LocalElementCache}.
		 */
		LOCAL,

		/**
		 * {@link ClientStoreElementCache}.
		 */
		LRU,

		/**
		 * {@link ClientStoreElementCache} with soft references.
		 */
		SOFT,

		/**
		 * {@link ClientStoreElementCache} with weak references.
		 */
		WEAK,

		/**
		 * {@link ServerStoreElementCacheImpl}.
		 */
		SERVER
	}

	/**
	 * No revision and the default five-second refresh delay, so this service follows the live
	 * project.
	 */
	protected UserServiceImpl(Project project, de.galbevo.firstspirit.access.SecurityManager securityManager, StoreElementCache currentCache, StoreElementCache releaseCache) {
		this(project, securityManager, currentCache, releaseCache, null, DEFAUL_UPDATE_TIME_NANOS);
	}

	/**
	 * Both caches are dereferenced in the debug message, so they must be non-null whenever debug
	 * logging is on; the builder enforces this.
	 */
	protected UserServiceImpl(Project project, de.galbevo.firstspirit.access.SecurityManager securityManager, StoreElementCache currentCache, StoreElementCache releaseCache, Revision revision, long projectAutoUpdateDelayNanos) {
		if (Logging.isDebugEnabled(LOGGER)) {
			if (revision != null) {
				Logging.logDebug("create user service (project=" + project.getId() + ", rev=" + revision.getId() + "), cache class current = '" + currentCache.getClass().getName() + "', release = '" + releaseCache.getClass().getName() + '\'', LOGGER);
			} else {
				Logging.logDebug("create user service (project=" + project.getId() + "), cache class current = '" + currentCache.getClass().getName() + "', release = '" + releaseCache.getClass().getName() + '\'', LOGGER);
			}
		}
		_currentStoreCache = new EnumMap<Store.Type, Reference<DefaultStoreRoot>>(Store.Type.class);
		_releaseStoreCache = new EnumMap<Store.Type, Reference<DefaultStoreRoot>>(Store.Type.class);

		_currentElementCache = currentCache;
		_releaseElementCache = releaseCache;

		_taskCache = Cache.Factory.create(de.galbevo.common.util.CacheType.WEAK);

		_revision = revision;

		_lastProjectUpdateNanoTime = 0;
		_projectAutoUpdateDelayNanos = projectAutoUpdateDelayNanos;

		// A revision-bound service over a ProjectImpl gets its own project copy loaded from the
		// server, so that project's getUserService leads back here. Other project types are used
		// as given.
		if (_revision == null) {
			_project = project;

		} else if (project instanceof ProjectImpl) {
			final ServerConnection connection = ((ProjectImpl) project).getConnection();
			final ProjectDTO dto = connection.getManager(ProjectManager.class).getProject(project.getId());
			_project = new ProjectImpl(dto, connection) {
				@Override
				public UserService getUserService() {
					return UserServiceImpl.this;
				}
			};
		} else {
			_project = project;
		}

		// setSpecialistsBroker is final, so calling it from the constructor cannot reach a
		// subclass override before the subclass is initialised.
		setSecurityManager(securityManager);
		setSpecialistsBroker(UserServiceDelegatingSpecialistsBroker.from(this));
	}

	/**
	 * The enum docs map SOFT to constructor argument 0 and WEAK to -1, while LRU uses the
	 * no-argument constructor. The default branch only fires for a constant not listed here.
	 */
	private static StoreElementCache createCache(final CacheType cacheType) {
		switch (cacheType) {
			case LOCAL:
				return new LocalElementCache();
			case LRU:
				return new ClientStoreElementCache();
			case SOFT:
				return new ClientStoreElementCache(0);
			case WEAK:
				return new ClientStoreElementCache(-1);
			case SERVER:
				return new ServerStoreElementCacheImpl();
			default:
				throw new IllegalArgumentException(cacheType.toString());
		}
	}

	@Override
	public Revision getRevision() {
		return _revision;
	}

	/**
	 * true selects the release cache, false the current one. This is the same choice loadStore and
	 * load make.
	 */
	public final StoreElementCache getStoreElementCache(final boolean release) {
		return release ? _releaseElementCache : _currentElementCache;
	}

	@Override
	public TemplateStoreRoot getTemplateStore() {
		// Relies on the root built for TEMPLATESTORE being a TemplateStoreRoot; otherwise the cast
		// throws ClassCastException.
		return (TemplateStoreRoot) getStore(Store.Type.TEMPLATESTORE, false);
	}

	@Override
	public Store getStore(final Store.Type type) {
		return getStore(type, false);
	}

	/**
	 * @deprecated use {@link #getStore(Store.Type, boolean)} instead
	 */
	@Deprecated
	public Store getStore(final String storeName, final boolean release) {
		// The name is resolved through Store.Type.forName, and forceRefresh is always false on
		// this path.
		return getStore(Store.Type.forName(storeName), false, release);
	}

	@Override
	public Store getStore(final Store.Type storeType, final boolean release) {
		return getStore(storeType, false, release);
	}

	@Override
	public Store getStore(final Store.Type storeType, final boolean forceRefresh, final boolean release) {
		// A release request can fall back to current content. For example, release=true on a type
		// without release support yields the current root.
		final boolean reallyRelease = calculateRelease(release, storeType);

		final Map<Store.Type, Reference<DefaultStoreRoot>> cache = reallyRelease ? _releaseStoreCache : _currentStoreCache;

		// Locking the chosen map makes the lookup, load and put one step, so two threads asking
		// for the same type build only one root.
		synchronized (cache) {
			DefaultStoreRoot store = null;
			final Reference<DefaultStoreRoot> reference = cache.get(storeType);

			if (reference != null) {
				store = reference.get();
			}

			// A missing entry and a reference already cleared by the collector are handled alike:
			// the root is rebuilt and a new SoftReference is stored.
			if (store == null) {
				store = (DefaultStoreRoot) loadStore(storeType, reallyRelease);
				cache.put(storeType, new SoftReference<DefaultStoreRoot>(store));
			}

			// Revision-bound roots show fixed content, so a forced refresh is skipped for them
			// even when requested.
			if (forceRefresh && _revision == null) {
				store.forceRefresh();
			}

			return store;
		}
	}

	/**
	 * All three must hold. For example, release=true on a release-capable type still gives false
	 * when getProject().useRelease() is false, and that call may itself trigger a project refresh.
	 */
	public final boolean calculateRelease(final boolean release, final Store.Type storeType) {
		return release && storeType.isReleaseSupported() && getProject().useRelease();
	}

	protected Store loadStore(final Store.Type storeType, final boolean release) {
		// The context ties the new root to this service, the matching element cache, the store
		// type and the release flag.
		return AccessStoreBuilder.getStore(new AccessStoreContext(this, release ? _releaseElementCache : _currentElementCache, storeType, release));
	}

	protected long getProjectId() {
		return _project.getId();
	}

	@Override
	public Project getProject() {
		// Revision-bound projects are never refreshed. For live ones, with the default delay a
		// call 3 s after the last refresh does nothing, while a call 6 s after it refreshes and
		// resets the timestamp.
		if (_revision == null) {
			final long currentNanoTime = System.nanoTime();

			if (_projectAutoUpdateDelayNanos == 0 || currentNanoTime - _lastProjectUpdateNanoTime > _projectAutoUpdateDelayNanos) {
				_lastProjectUpdateNanoTime = currentNanoTime;

				// Only ProjectImpl supports refresh; other project types are returned unchanged.
				if (_project instanceof ProjectImpl) {
					((ProjectImpl) _project).refresh(false);
				}
			}
		}

		return _project;
	}

	@Override
	public Task createTask(final StoreElement storeElement, final Workflow workflow, final String comment) {
		final long newTaskId;
		try {
			// The server assigns the id. An IOException is rethrown as the unchecked IOError, so
			// callers see no checked exception.
			newTaskId = getManagerProvider().getManager(TaskManager.class).getNextTaskId(_project.getId());
		} catch (final IOException e) {
			throw new IOError(e);
		}
		return _createTask(storeElement, workflow, new TaskImpl(newTaskId, workflow, _project.getId(), _project.getName(), storeElement, getUser(), comment, getConnection()));
	}

	@Override
	public Task createTask(final StoreElement storeElement, final Workflow workflow, final Task task) {
		final long newTaskId;
		try {
			newTaskId = getManagerProvider().getManager(TaskManager.class).getNextTaskId(_project.getId());
		} catch (final IOException e) {
			throw new IOError(e);
		}
		// The new task takes its data from the given task but gets a fresh id and is bound to
		// storeElement.
		return _createTask(storeElement, workflow, new TaskImpl(newTaskId, task, storeElement, getConnection()));
	}

	/**
	 * Runs with privileged access on the workflow, released in the outer finally. The steps are:
	 * lock the task, lock the element if nobody holds it, check, set permissions, open and save
	 * the task, attach it to the element, then unlock.
	 */
	private Task _createTask(final StoreElement storeElement, final Workflow workflow, final TaskImpl task) {
		((AbstractStoreElement) workflow).requestPrivilegedAccess();
		try {
			try {
				task.lock();
			} catch (final LockException e) {
				throw new IOError("Error locking task - " + e, e);
			}

			// Records whether this method took the element lock, so the finally block releases
			// only a lock it set and never one held by the caller.
			boolean unlockNode = false;
			if (storeElement != null && !storeElement.isLocked()) {
				try {
					storeElement.setLock(true, false);
					unlockNode = true;
				} catch (final LockException e) {
					throw new IOError("Error locking element - " + e, e);
				} catch (final ElementDeletedException e) {
					throw new IOError("Element deleted error - " + e, e);
				}
			}
			try {
				if (storeElement != null) {
					assert _project.equals(storeElement.getProject());
					// Only one task may run on an element. This check happens after locking, so a
					// concurrent creator cannot slip in between.
					if (storeElement.getTask() != null) {
						throw new IllegalStateException("There is already a task running on element " + storeElement.getName() + "!");
					}

					WorkflowPermission wfPerm = null;
					// An inheriting element takes its permission from the nearest ancestor that
					// does not inherit. For example, if the element and its parent inherit but the
					// grandparent doesn't, the grandparent's permission for this workflow is used,
					// falling back to its general (null) permission. If every ancestor inherits,
					// no special permissions are set.
					if (storeElement.inheritWorkflowPermission()) {
						StoreElement parent = storeElement.getParent();
						while (parent != null) {
							if (!parent.inheritWorkflowPermission()) {
								wfPerm = parent.getWorkflowPermission(workflow);
								if (wfPerm == null) {
									wfPerm = parent.getWorkflowPermission(null);
								}
								break;
							} else {
								parent = parent.getParent();
							}
						}
					} else {
						wfPerm = storeElement.getWorkflowPermission(workflow);
						if (wfPerm == null) {
							wfPerm = storeElement.getWorkflowPermission(null);
						}
					}

					if (wfPerm != null) {
						final WorkflowTransitionPermission[] wftPerms = wfPerm.getTransitionPermissions();
						if (wftPerms != null) {
							task.setSpecialPermissions(wftPerms);
						}
						task.setUseReleasePermission(wfPerm.useReleasePermission());
					}
				}

				task.openTask(getUser());
				// A start-state editor mode of 0 means automatic editing; any other value means
				// manual.
				if (workflow.getWorkflowModel().getStartState().getEditorMode() == 0) {
					task.setEditorMode(Task.EditorMode.AUTOMATIC);
				} else {
					task.setEditorMode(Task.EditorMode.MANUAL);
				}
				// The task is saved before the element is touched, so the element refers to a task
				// that already exists on the server.
				task.save();

				if (storeElement != null) {
					// The revision comment joins the task comment with the marker "task
					// start$workflow=<uid>", the counterpart of the "task close" marker written by
					// closeTask.
					final String revisionComment = TaskUtil.getRevisionComment(task.getTaskState().getComment(), "task start$workflow=" + workflow.getUid());
					TaskUtil.setTask(storeElement, task, revisionComment);
					TaskUtil.setColor(storeElement, workflow.getWorkflowModel().getStartState().getColor(), revisionComment);
					// DefaultStoreElement is saved under an explicitly created revision that is
					// committed only after the save succeeds. Other elements use the comment-based
					// save.
					if (storeElement instanceof DefaultStoreElement) {
						final DefaultStoreElement dse = (DefaultStoreElement) storeElement;
						final Revision revision = dse.createRevison(revisionComment);

						try {
							dse.save(revision, false, false);
						} catch (final IOException e) {
							throw new IOError("Error saving element - " + e, e);
						}

						dse.commitRevision(revision);
					} else {
						storeElement.save(revisionComment, false);
					}
				}
			} finally {
				// The nested finally unlocks the task even when releasing the element lock throws.
				try {
					if (unlockNode) {
						try {
							storeElement.setLock(false, false);
						} catch (final LockException e) {
							throw new IOError("Error unlocking element - " + e, e);
						} catch (final ElementDeletedException e) {
							throw new IOError("Element deleted error - " + e, e);
						}
					}
				} finally {
					task.unlock();
				}
			}

			// Returns the cached instance, which may be a different object from the task built
			// here.
			return updateTaskCache(task);
		} finally {
			((AbstractStoreElement) workflow).returnPrivilegedAccess();
		}
	}

	@Override
	public Task createTask(final StoreElement storeElement, final Workflowable flowable, final Workflow workflow, final String comment) {
		((AbstractStoreElement) workflow).requestPrivilegedAccess();
		try {
			final long projectId = _project.getId();
			final long newTaskId;
			try {
				newTaskId = getManagerProvider().getManager(TaskManager.class).getNextTaskId(_project.getId());
			} catch (final IOException e) {
				throw new IOError(e);
			}

			final TaskImpl task = new TaskImpl(newTaskId, workflow, projectId, _project.getName(), flowable, getUser(), comment, getConnection());
			try {
				task.lock();
			} catch (final LockException e) {
				// The lock failure's error code is copied onto the IOError so callers can still
				// tell the failure kind apart.
				final IOError ioe = new IOError(e.getMessage(), e);
				ioe.setErrorCode(e.getErrorCode());
				throw ioe;
			}

			try {
				// Runs after the task lock is taken. The new task is only in memory at this point,
				// so throwing here leaves nothing on the server.
				if (flowable.getTask() != null) {
					throw new IllegalStateException("There is already a task running!");
				}

				if (storeElement != null) {
					WorkflowPermission wfPerm = null;
					if (storeElement.inheritWorkflowPermission()) {
						StoreElement parent = storeElement.getParent();
						while (parent != null) {
							if (!parent.inheritWorkflowPermission()) {
								wfPerm = parent.getWorkflowPermission(workflow);
								if (wfPerm == null) {
									wfPerm = parent.getWorkflowPermission(null);
								}
								break;
							} else {
								parent = parent.getParent();
							}
						}
					} else {
						wfPerm = storeElement.getWorkflowPermission(workflow);
						if (wfPerm == null) {
							wfPerm = storeElement.getWorkflowPermission(null);
						}
					}

					if (wfPerm != null) {
						final WorkflowTransitionPermission[] wftPerms = wfPerm.getTransitionPermissions();
						if (wftPerms != null) {
							task.setSpecialPermissions(wftPerms);
						}
						task.setUseReleasePermission(wfPerm.useReleasePermission());
					}
				}

				task.openTask(getUser());
				if (workflow.getWorkflowModel().getStartState().getEditorMode() == 0) {
					task.setEditorMode(Task.EditorMode.AUTOMATIC);
				} else {
					task.setEditorMode(Task.EditorMode.MANUAL);
				}
				task.save();

				// The task is already saved, so if binding it to flowable fails, it is closed on
				// the server as a rollback. A failed rollback is only logged, and the original
				// exception is rethrown.
				try {
					final String revisionComment = TaskUtil.getRevisionComment(comment, "task start$workflow=" + workflow.getUid());
					TaskUtil.setTask(flowable, task, revisionComment);
				} catch (final RuntimeException e) {
					try {
						getManagerProvider().getManager(TaskManager.class).closeTask(projectId, newTaskId);
					} catch (final IOException io) {
						Logging.logError("cannot rollback task", e, LOGGER);
					}
					throw e;
				}

				// The colour is set only after a successful binding, using the workflow's start
				// state.
				flowable.setColor(workflow.getWorkflowModel().getStartState().getColor());
			} finally {
				task.unlock();
			}

			return updateTaskCache(task);
		} finally {
			((AbstractStoreElement) workflow).returnPrivilegedAccess();
		}
	}

	@Override
	public void closeTask(final Task task) {
		final User user = getUser();

		if (!user.isAdmin() && !user.isProjectAdmin(getProject()) && !task.getCreator().equals(user)) {
			throw new TaskSecurityException("fs-resource.exception.TaskSecurityException.CloseTask");
		}

		// NO_CONTEXT tasks have no element to detach, so only the task itself and the server
		// record are closed.
		if (task.getMode() != Task.Mode.NO_CONTEXT) {
			try {
				// get workflowable (only if task is from a normal context)
				final Workflowable workflowable = task.getWorkflowable();
				if (workflowable != null) {
					DefaultStoreElement element;
					if (workflowable instanceof DefaultStoreElement) {
						element = (DefaultStoreElement) workflowable;
					} else {
						element = null;
					}

					// When the element isn't locked, setLock is called and this flag is set, so
					// the closing setLock call runs only for a lock this method took.
					boolean unlock = false;
					if (element != null) {
						element.requestPrivilegedAccess();
					}

					try {
						if (element != null && !element.isLocked()) {
							element.setLock(false, true, false);
							unlock = true;
						}

						final boolean removeTask;
						final Task workflowableTask = workflowable.getTask();

						// If the element carries no task, it is still cleared. If it carries a
						// different task, it is left alone, so closing a stale task never detaches
						// a newer one. Both cases log a warning.
						if (workflowableTask == null) {
							Logging.logWarning("Task mismatch for task id " + task.getId() + ": " + workflowable, LOGGER);
							removeTask = true;
						} else {
							if (!task.equals(workflowableTask)) {
								Logging.logWarning("Task mismatch for task id " + task.getId() + ": " + workflowable, LOGGER);
								removeTask = false;
							} else {
								removeTask = true;
							}
						}

						if (removeTask) {
							// delete task from element
							workflowable.removeTask();

							if (element != null) {
								// Builds "task close$workflow=<uid>" as the comment for the
								// element's workflow-data update.
								final StringBuilder comment = new StringBuilder();
								comment.append("task close");
								comment.append('$');
								comment.append("workflow");
								comment.append('=');
								comment.append(task.getWorkflow().getUid());
								element.updateWorkflowData(comment.toString());
							}
						}
						if (unlock) {
							element.setLock(false, false, false);
						}
					} catch (final LockException e) {
						Logging.logError("delete of task failed - " + e, e, LOGGER);
					} catch (final ElementDeletedException e) {
						Logging.logError("delete of task failed - " + e, e, LOGGER);
					} finally {
						if (element != null) {
							element.returnPrivilegedAccess();
						}
					}
				}
			} catch (final IllegalStateException e) {
				Logging.logWarning("Task workflowable not found - " + e, LOGGER);
			}
		}

		try {
			// close task
			task.closeTask();
			getManagerProvider().getManager(TaskManager.class).closeTask(_project.getId(), task.getId());
			updateTaskCache(task);
		} catch (final IOException e) {
			throw new IOError("Error setting task - " + e, e);
		}
	}

	@Override
	public Task getTask(final long taskId) {
		// Cache first, then the server. Returns null when the server has no task with this id; an
		// IOException becomes IOError.
		Task task = _taskCache.get(taskId);

		if (task == null) {
			try {
				final TaskDTO dto = getManagerProvider().getManager(TaskManager.class).getTask(getProjectId(), taskId);
				if (dto != null) {
					task = updateTaskCache(new TaskImpl(dto, getConnection()));
				}
			} catch (final IOException e) {
				throw new IOError("Error setting task - " + e, e);
			}
		}

		return task;
	}

	@Override
	public void setTask(final Task task) {
		try {
			task.lock();
		} catch (final LockException e) {
			final IOError ioe = new IOError(e.getMessage(), e);
			ioe.setErrorCode(e.getErrorCode());
			throw ioe;
		}
		try {
			task.save();

			updateTaskCache(task);
		} finally {
			task.unlock();
		}
	}

	/**
	 * The given task is stored only if the id has no entry. If setIfAbsent returns an instance
	 * other than the argument, that instance is refreshed from the argument's DTO and returned, so
	 * holders of it see the new state.
	 */
	public Task updateTaskCache(final Task task) {
		final TaskImpl oldTask = _taskCache.setIfAbsent(task.getId(), (TaskImpl) task);
		if (oldTask != task) {
			// refresh the cached instance instead of replacing it
			oldTask.refresh(((TaskImpl) task).getDto());
		}
		return oldTask;
	}

	@Override
	public void clearCache() {
		if (_currentStoreCache != null) {
			_currentStoreCache.clear();
		}

		if (_currentElementCache != null) {
			_currentElementCache.clear();
		}

		if (_releaseStoreCache != null) {
			_releaseStoreCache.clear();
		}

		if (_releaseElementCache != null) {
			_releaseElementCache.clear();
		}

		_taskCache.clear();
	}

	@Override
	public void exportStoreElements(final OutputStream out, final StoreElement[] elements, final ExportHandler exportHandler) throws IOException {
		final ZipExportFile exportFile = new ZipExportFile(_project);
		exportFile.addExportHandler(exportHandler);
		for (final StoreElement element : elements) {
			if (element instanceof DefaultStoreElement) {
				exportFile.addEntry((DefaultStoreElement) element);
			}
		}
		exportFile.exportEntries(out);
		exportFile.removeExportHandler(exportHandler);
	}

	@Override
	public void importStoreElements(final ZipFile exportFile, final StoreElement parent, final ImportHandler importHandler) throws IOException, ElementDeletedException, WorkflowLockException {
		// Entries are imported one by one under the parent in the order the archive lists them.
		// The parent must be a DefaultStoreElement, or the cast throws.
		final ZipExportFile export = new ZipExportFile(_project);
		export.addImportHandler(importHandler);
		export.initEntries(exportFile);
		final ZipExportFileEntry[] entries = export.getEntries();
		for (final ZipExportFileEntry entry : entries) {
			((DefaultStoreElement) parent).importStoreElement(entry);
		}
		export.removeImportHandler(importHandler);
	}

	@Override
	public String[] getConversionTableNames() {
		// The manager is looked up by its simple class name rather than by class and then cast.
		TemplateManager templateManager = (TemplateManager) getManagerProvider().getManager(TemplateManager.class.getSimpleName());
		return templateManager.getConversionTableNames();
	}

	@Override
	public ConversionTable getConversionTable(final String name) {
		TemplateManager templateManager = (TemplateManager) getManagerProvider().getManager(TemplateManager.class.getSimpleName());
		return templateManager.getConversionTable(name);
	}

	@Override
	public UserService getRemoteUserService(final String symbolicName) {
		final RemoteProjectConfiguration remoteConfig = getProject().getRemoteProjectConfiguration(symbolicName);
		if (remoteConfig != null) {
			try {
				final Connection remoteCon = getConnection().getRemoteConnection(remoteConfig);
				final Project remoteProject = remoteCon.getProjectByName(remoteConfig.getProjectName());
				if (remoteProject != null && remoteProject.isActive()) {
					return remoteProject.getUserService();
				}
			} catch (final MaximumNumberOfSessionsExceededException e) {
				Logging.logWarning("couldn't get remote project '" + symbolicName + "' - " + e, e, LOGGER);
			} catch (final IOException e) {
				Logging.logWarning("couldn't get remote project '" + symbolicName + "' - " + e, e, LOGGER);
			} catch (final SecurityException e) {
				Logging.logWarning("couldn't get remote project '" + symbolicName + "' - " + e, e, LOGGER);
			} catch (final AuthenticationException e) {
				Logging.logWarning("couldn't get remote project '" + symbolicName + "' - " + e, e, LOGGER);
			}
		}

		return null;
	}

	@Override
	public List<DeletedElementsInfo> getDeletedElementInfos(final long startRevisionId, final int resultCount, final Filter<ElementInfo> filter) {
		try {
			final StoreManager storeManager = getConnection().getManager(StoreManager.class);
			return storeManager.getDeletedNodes(getProjectId(), startRevisionId, resultCount, filter);
		} catch (final IOException e) {
			throw new IOError(e);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || obj != null && getClass() == obj.getClass() && equals((UserService) obj);
	}

	private boolean equals(final UserService userService) {
		return Objects.equal(getConnection(), userService.getConnection())
				&& _project.getId() == userService.getProject().getId()
				&& Objects.equal(getRevision(), userService.getRevision());
	}

	@Override
	public int hashCode() {
		// Starts from 4711 and folds in the project, the revision and the connection in that
		// order.
		return HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(4711, _project), _revision), getConnection());
	}

	@Override
	public String toString() {
		// A revision id of -1 marks a service that follows the live project.
		return super.toString() + "{p=" + _project.getId() + ",revision=" + (_revision != null ? _revision.getId() : -1) + ',' + getConnection() + '}';
	}

	public final void setSpecialistsBroker(final SpecialistsBroker value) {
		_specialistsBroker = value;
	}

	public SpecialistsBroker getSpecialistsBroker() {
		return _specialistsBroker;
	}

	/**
	 * Fetches all elements in one server call and indexes both lists by position, so the returned
	 * DTO list must match the uids in order and size.
	 */
	public void load(final Collection<UidPointer> uids) {
		final StoreManager storeManager = getConnection().getManager(StoreManager.class);
		// A non-List collection is copied so it can be indexed alongside the DTOs.
		final List<UidPointer> uidList = uids instanceof List ? (List<UidPointer>) uids : new ArrayList<UidPointer>(uids);
		final List<StoreElementDTO> dtos = storeManager.getElements(getProjectId(), uidList);
		for (int i = 0; i < uids.size(); i++) {
			final UidPointer uid = uidList.get(i);
			final StoreElementDTO dto = dtos.get(i);
			// Each uid's release flag picks its cache. A missing DTO marks that uid unavailable
			// there instead of leaving a stale entry.
			final StoreElementCache cache = uid.isRelease() ? _releaseElementCache : _currentElementCache;
			if (dto != null) {
				// getStore may load the root first. The DTO then refreshes both the root and the
				// element cache.
				final DefaultStoreRoot store = (DefaultStoreRoot) getStore(uid.getUidType().getStoreType(), uid.isRelease());
				final List<StoreElementDTO> dtoList = Collections.singletonList(dto);
				store.refresh(dtoList, false);
				cache.refresh(uid.getUidType().getStoreType(), dtoList, false);
			} else {
				cache.markUnavailable(uid.getUid(), uid.getUidType());
			}
		}
	}

	/**
	 * Fails fast if project or securityManager is null, through the builder constructor.
	 */
	public static UserServiceBuilder builder(Project project, de.galbevo.firstspirit.access.SecurityManager securityManager) {
		return new UserServiceBuilder(project, securityManager);
	}

	/**
	 * Collects the constructor arguments. Revision and connection are optional, but both element
	 * caches must be set before create.
	 */
	public static class UserServiceBuilder {

		private final Project _project;

		private final de.galbevo.firstspirit.access.SecurityManager _securityManager;

		private Revision _revision;

		/**
		 * Nanoseconds. Zero makes getProject refresh on every call.
		 */
		private long _autoUpdateDelayForProjectInstance = DEFAUL_UPDATE_TIME_NANOS;
		StoreElementCache _currentCache;
		StoreElementCache _releaseCache;

		private Connection _connection;

		private UserServiceBuilder(Project project, de.galbevo.firstspirit.access.SecurityManager securityManager) {
			_project = java.util.Objects.requireNonNull(project, "no project given");
			_securityManager = java.util.Objects.requireNonNull(securityManager, "no security manager given");
		}

		public UserServiceBuilder revision(Revision revision) {
			_revision = revision;
			return this;
		}

		/**
		 * Creates two separate cache instances of the same type, so current and release content
		 * never share one.
		 */
		public UserServiceBuilder storeElementCacheType(CacheType cacheType) {
			_currentCache = createCache(cacheType);
			_releaseCache = createCache(cacheType);
			return this;
		}

		/**
		 * Set the cache for caching elements of current project
		 *
		 * @param cache the cache to use
		 */
		public UserServiceBuilder currentStoreElementCache(StoreElementCache cache) {
			_currentCache = java.util.Objects.requireNonNull(cache);
			return this;
		}

		/**
		 * Set the cache for caching elements of released project
		 *
		 * @param cache the cache to use
		 */
		public UserServiceBuilder releaseStoreElementCache(StoreElementCache cache) {
			_releaseCache = java.util.Objects.requireNonNull(cache);
			return this;
		}

		/**
		 * Converts to nanoseconds. For example, (TimeUnit.SECONDS, 2) stores 2,000,000,000.
		 */
		public UserServiceBuilder autoUpdateForProjectInstance(TimeUnit timeUnit, long delay) {
			_autoUpdateDelayForProjectInstance = timeUnit.toNanos(delay);
			return this;
		}

		public UserServiceBuilder connection(Connection connection) {
			_connection = java.util.Objects.requireNonNull(connection);
			return this;
		}

		/**
		 * Throws IllegalStateException when either cache is still unset.
		 */
		public UserServiceImpl create() {
			if (_currentCache == null) {
				throw new IllegalStateException("current store element cache not specified");
			}
			if (_releaseCache == null) {
				throw new IllegalStateException("release store element cache not specified");
			}

			UserServiceImpl result = new UserServiceImpl(_project, _securityManager, _currentCache, _releaseCache, _revision, _autoUpdateDelayForProjectInstance);
			// The connection is applied after construction, so the constructor itself runs without
			// the builder's connection.
			if (_connection != null) {
				result.setConnection(_connection);
			}
			return result;
		}
	}

}
