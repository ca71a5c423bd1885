/*
 * Serves a project's stores to server-side code by reading straight from the store manager, under
 * a read-only security manager. getStore resolves the store by project ID and type name and
 * returns its access store for the release flag worked out by calculateRelease. Elements are
 * loaded by the nested ElementCache from the same store manager. Remote projects resolve to
 * another read-only service from the root StoreManager. getTask asks the TaskManager first, and
 * project change events refresh the project.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.ConcurrentWeakCache;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.taskmanagement.TaskImpl;
import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.ReadOnlySecurityManager;
import de.galbevo.firstspirit.store.access.StoreElementCacheImpl;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.io.IOException;

public class ReadOnlyUserService extends UserServiceImpl implements EventListener<ProjectEvent>
{

	private final ServerStoreManager _storeManager;

	ReadOnlyUserService(ProjectImpl project, StoreManagerImpl storeManager)
	{
		// Two separate cache instances for the same project, so the two caches handed to the
		// superclass share no entries.
		super(project, ReadOnlySecurityManager.INSTANCE, new ElementCache(storeManager, project.getId()), new ElementCache(storeManager, project.getId()));
		_storeManager = storeManager;
	}

	@Override
	public Store getStore(Store.Type storeType, boolean release)
	{
		// The release argument is only an input to calculateRelease together with the store type.
		return _storeManager.getStore(getProjectId(), storeType.getName()).getAccessStore(calculateRelease(release, storeType));
	}

	@Override
	public Store getStore(Store.Type storeType, boolean forceRefresh, boolean release)
	{
		// forceRefresh plays no part; both overloads resolve the store the same way.
		return _storeManager.getStore(getProjectId(), storeType.getName()).getAccessStore(calculateRelease(release, storeType));
	}

	@Override
	public UserService getRemoteUserService(String symbolicName) throws IllegalArgumentException, IllegalStateException
	{
		final Project project = getProject();
		final RemoteProjectConfiguration rpConfig = project.getRemoteProjectConfiguration(symbolicName);

		// A missing configuration fails with IllegalArgumentException before any manager is asked.
		if (rpConfig == null)
			throw new IllegalArgumentException("remote project configuration '" + symbolicName + "' not found in project '" + project.getName() + "' (id=" + project.getId() + '\'');

		if (getConnection() == null)
			throw new IllegalStateException("no connection available!");

		// Every exception thrown in this block is wrapped in a new IllegalStateException,
		// including the one for a missing project, so that message reaches callers only as the
		// cause.
		try
		{
			final ProjectManager projectManager = (ProjectManager) getManagerProvider().getManager("ProjectManager");
			final ProjectDTO remoteProject = projectManager.getProjectByName(rpConfig.getProjectName());

			if (remoteProject != null)
			{
				// The StoreManager is taken from the root manager provider, not the current one,
				// and must be a StoreManagerImpl.
				final StoreManagerImpl storeManager = (StoreManagerImpl) DelegatingManagerProvider.Util.getRootManagerProvider(getManagerProvider()).getManager("StoreManager");
				return storeManager.getReadOnlyUserService(remoteProject.getID());
			}
			else
			{
				throw new IllegalStateException("could not find project with name '" + rpConfig.getProjectName() + '\'');
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("error connecting remote connection", e);
		}
	}

	@Override
	public Task getTask(long taskId)
	{
		try
		{
			final TaskManager taskManager = getManagerProvider().getManager(TaskManager.class);
			final TaskDTO taskDTO = taskManager.getTask(getProjectId(), taskId);

			// A null DTO falls through to super.getTask.
			if (taskDTO != null)
			{
				final Task clientTask = new TaskImpl(taskDTO, getConnection());
				// The result of updateTaskCache is returned, not necessarily clientTask.
				return updateTaskCache(clientTask);
			}
		}
		catch (IOException e)
		{
			// IOException becomes the unchecked IOError, so getTask declares no checked exception.
			throw new IOError("Error setting task - " + e, e);
		}

		return super.getTask(taskId);
	}

	@Override
	public void onEvent(ProjectEvent event)
	{
		// All other project operations are ignored.
		if (event.getOperation() == ProjectEvent.Operation.PROJECT_CHANGED)
		{
			getProject().refresh();
		}
	}

	/**
	 * Element cache that loads the elements directly from the server store manager.
	 */
	private static class ElementCache extends StoreElementCacheImpl
	{
		private final ServerStoreManager _storeManager;
		private final long _projectId;

		protected ElementCache(ServerStoreManager storeManager, long projectId)
		{
			// Entries live in a concurrent weak cache, passed through a raw Cache cast.
			super((Cache) new ConcurrentWeakCache(), null);
			_storeManager = storeManager;
			_projectId = projectId;
		}

		protected DefaultStoreElement doLoadStoreElement(DefaultStoreRoot store, DefaultStoreElement parent, Long id) throws ElementNotFoundException
		{
			// A missing element gives null instead of an exception; id is unboxed, so a null id
			// throws NullPointerException.
			final StoreElementDTO dto = _storeManager.getStore(_projectId, store.getType().getName()).getElement(-1L, id.longValue(), store.isRelease());
			if (dto == null)
				return null;
			return parseStoreElementDTO(store, dto);
		}

		protected StoreElementDTO doLoadStoreElementDTO(DefaultStoreRoot store, String uid, IDProvider.UidType uidType) throws ElementNotFoundException
		{
			// Looks the element up by UID and UID type in the same release state, and returns the
			// DTO without parsing it.
			return _storeManager.getStore(_projectId, store.getType().getName()).getElement(-1L, uid, uidType, store.isRelease());
		}

		protected StoreManager getStoreManager(DefaultStoreRoot store)
		{
			// The same server store manager is returned for every store.
			return _storeManager;
		}
	}
}
