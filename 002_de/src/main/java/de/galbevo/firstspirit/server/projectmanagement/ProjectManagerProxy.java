/*
 * Handles client-side access to the project manager. init builds a CachingProjectManager, and
 * callManager is not supported. CachingProjectManager forwards calls through a dynamic proxy to
 * the remote "ProjectManager" and keeps a map of ProjectDTOs by id plus a set of names known not
 * to exist. The map is filled once from getAllProjects. After that it is kept current in two ways:
 * updateCache on the results of create, activate, deactivate and lookup calls, and a
 * ProjectEventListener that refetches or removes entries when project events other than load or
 * unload arrive. The list queries and exists answer from the map alone, while most other calls go
 * straight to the delegate.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.logging.LogEntryImport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Proxy class for accessing the ProjectManager from a client.
 * It holds a cache of all projects which is kept up to date by the results of delegated calls
 * and by project events received from the server.
 */
public final class ProjectManagerProxy implements ManagerCallHandler {
	private static final Class<?> LOGGER = ProjectManagerProxy.class;

	@Override
	public Object init( final ManagerProvider managerProvider, final ManagerCaller managerCaller ) {
		// Callers get the manager object from init, so callManager is never used for dispatch and
		// throws.
		return new CachingProjectManager( managerProvider, managerCaller );
	}


	@Override
	public Object callManager( final String managerName, final Method method, final Object[] args, final ClassLoader loader, final CallContext context ) {
		throw new UnsupportedOperationException( "callManager" );
	}



	/**
	 * The <code>CachingProjectManager</code> offers an implementation of the <code>ProjectManager</code>
	 * interface which will cache the set of available projects.
	 */
	static final class CachingProjectManager implements ProjectManager {
		private final ProjectManager _delegate;
		/**
		 * Keyed by project id. The listener shares and updates this same map.
		 */
		private final ConcurrentMap<Long, ProjectDTO> _projects;
		/**
		 * Names for which the delegate returned no project. Any DTO with that name that enters the
		 * cache or arrives by event removes the name again.
		 */
		private final Set<String> _unkownProjectNames;


		CachingProjectManager( final ProjectManager delegate, final EventManager eventManager ) {
			_delegate = delegate;
			_projects = new ConcurrentHashMap<Long, ProjectDTO>();

			// The map is filled once here, so getProjects, getAllProjects and getOldProjects can
			// answer without a remote call.
			for ( final ProjectDTO dto : _delegate.getAllProjects() ) {
				_projects.put( dto.getID(), dto );
			}

			_unkownProjectNames = CollectionUtil.createThreadSafeSet();

			// The listener receives the raw delegate and the same two collections, so its updates
			// show up directly in this manager's answers.
			eventManager.addCollectableEventListener( ProjectChangeEventFilter.getInstance(),
				new ProjectEventListener( _delegate, _projects, _unkownProjectNames ), this );
		}


		private CachingProjectManager( final ManagerProvider mp, final ManagerCaller mc ) {
			this( getDelegate( mp, mc ), mp.getManager( EventManager.class ) );
		}

		private static ProjectManager getDelegate( final ManagerProvider mp, final ManagerCaller mc ) {
			final DefaultClientHandler dchp = new DefaultClientHandler();
			dchp.init( mp, mc );
			// RemoteManagerCaller is the proxy's invocation handler, so every ProjectManager
			// method called on the proxy is sent under the name "ProjectManager".
			final RemoteManagerCaller rmc = new RemoteManagerCaller( mc, "ProjectManager", dchp );
			return (ProjectManager) Proxy.newProxyInstance(
				ProjectManager.class.getClassLoader(), new Class[] { ProjectManager.class }, rmc );
		}


		/*
		 * Put a single project into the cache
		 *
		 * If an older project was found in the cache, it is replaced and the new project is returned
		 * If a newer project was found in the cache, it is returned unchanged
		 */
		private ProjectDTO updateCache( final ProjectDTO dto ) {
			// The name leaves the negative set first, so a later getProjectByName searches the map
			// instead of returning null.
			_unkownProjectNames.remove( dto.getName() );

			final Long key = dto.getID();
			ProjectDTO cached;
			do {
				// putIfAbsent inserts the DTO when the id is new. Otherwise the revisions decide
				// the outcome. With cached revision 7, an incoming revision 5 returns the cached
				// DTO, revision 7 returns the argument, and revision 9 tries to replace the entry.
				cached = _projects.putIfAbsent( key, dto );
				if ( cached == null ) {
					return dto;
				}
				if ( cached.getRevisionId() > dto.getRevisionId() ) {
					return cached; // the cache already holds a newer revision
				}
				else if ( cached.getRevisionId() == dto.getRevisionId() ) {
					// With equal revisions the argument is returned, but the map keeps the object
					// it already held.
					return dto;
				}
				// ok, it is older, try again to replace it
			}
			while ( !_projects.replace( key, cached, dto ) );

			// This point is reached only after an older entry was actually replaced.
			if ( Logging.isTraceEnabled( LOGGER ) ) {
				Logging.logTrace( "updating project " + dto.getID() + " (r=" + dto.getRevisionId() + ')', LOGGER );
			}

			return dto;
		}


		@Override
		public ProjectDTO createProject( final String name, final String description ) throws NoProjectsLeftException {
			return updateCache( _delegate.createProject( name, description ) );
		}


		@Override
		public ProjectDTO createProject( final long projectId, final String name, final String description ) throws NoProjectsLeftException {
			return updateCache( _delegate.createProject( projectId, name, description ) );
		}


		@Override
		public List<ProjectDTO> getProjects() {
			// The list is a fresh copy of the active cached DTOs, in the map's unspecified
			// iteration order, so callers may modify it.
			final ArrayList<ProjectDTO> result = new ArrayList<ProjectDTO>();

			for ( final ProjectDTO dto : _projects.values() ) {
				if ( dto.isActive() ) {
					result.add( dto );
				}
			}

			return result;
		}


		@Override
		public List<ProjectDTO> getAllProjects() {
			final ArrayList<ProjectDTO> result = new ArrayList<ProjectDTO>();

			for ( final ProjectDTO dto : _projects.values() ) {
				result.add( dto );
			}

			return result;
		}


		@Override
		public List<ProjectDTO> getOldProjects() {
			final ArrayList<ProjectDTO> result = new ArrayList<ProjectDTO>();

			for ( final ProjectDTO dto : _projects.values() ) {
				// Inactive DTOs are the complement of getProjects, and getAllProjects returns both
				// groups.
				if ( !dto.isActive() ) {
					result.add( dto );
				}
			}

			return result;
		}


		@Override
		public ProjectDTO getProject( final long projectID ) {
			ProjectDTO dto = _projects.get( projectID );
			if ( dto == null ) {
				// not cached, ask the manager
				dto = _delegate.getProject( projectID );
				if ( dto == null ) {
					return null;
				}
				else {
					// updateCache may return a newer DTO that was cached in the meantime instead
					// of the fetched one.
					return updateCache( dto );
				}
			}
			return dto;
		}


		@Override
		public ProjectDTO getProjectByName( final String projectName ) {
			// known to be missing
			if ( _unkownProjectNames.contains( projectName ) ) {
				return null;
			}

			// perform a linear search in the cache
			for ( final ProjectDTO dto : _projects.values() ) {
				if ( projectName.equals( dto.getName() ) ) {
					return dto;
				}
			}

			// ok, ask the manager if he knows that project...
			// but cache negative responses, too.
			final ProjectDTO dto = _delegate.getProjectByName( projectName );

			if ( dto == null ) {
				// Later lookups of this name return null without a remote call, until a DTO with
				// this name enters the cache or arrives by event.
				_unkownProjectNames.add( projectName ); // add it to the negative hits
			}
			else {
				// now update and verify that the project is still named the same
				final ProjectDTO result = updateCache( dto );
				// The name is checked again because updateCache can return a newer cached
				// revision. For example, if the fetched revision 3 is named "A" but the cached
				// revision 4 is named "B", the result is null.
				if ( result != null && projectName.equals( result.getName() ) ) {
					return result; // got it...
				}
			}

			return null;
		}


		@Override
		public ProjectDTO deactivateProject( final long projectID, final long sessionID ) {
			// The short form always deactivates schedule entries as well.
			return deactivateProject( projectID, sessionID, true );
		}


		@Override
		public ProjectDTO deactivateProject( final long projectID, final long sessionID, final boolean deactivateScheduleEntries ) {
			final ProjectDTO dto = _delegate.deactivateProject( projectID, sessionID, deactivateScheduleEntries );
			if ( dto == null ) {
				return null;
			}
			return updateCache( dto );
		}


		@Override
		public Object getProperty( final long projectId, final String propertyName ) {
			return _delegate.getProperty( projectId, propertyName );
		}


		@Override
		public void removeProperty( final long projectId, final long userId, final String propertyName ) {
			_delegate.removeProperty( projectId, userId, propertyName );
		}


		@Override
		public void setProperty( final long projectId, final long userId, final String propertyName, final Object value ) {
			_delegate.setProperty( projectId, userId, propertyName, value );
		}


		@Override
		public void deleteProject( final long projectID, final long sessionID ) {
			// The delegate runs first, so if it throws, the cached entry stays in place.
			_delegate.deleteProject( projectID, sessionID );
			_projects.remove( projectID );
		}


		@Override
		public ProjectDTO activateProject( final long projectID ) throws NoProjectsLeftException {
			final ProjectDTO dto = _delegate.activateProject( projectID );
			if ( dto == null ) {
				return null;
			}
			return updateCache( dto );
		}


		@Override
		public ProjectDTO saveProjectChanges( final ProjectDTO changedPrj ) {
			// The returned DTO is not written to the cache here.
			return _delegate.saveProjectChanges( changedPrj );
		}


		@Override
		public File getProjectDir( final long projectID ) {
			return _delegate.getProjectDir( projectID );
		}


		@Override
		public String getProjectPath( final long projectID ) {
			return _delegate.getProjectPath( projectID );
		}


		@Override
		public boolean hasImportLog( final long projectId ) {
			return _delegate.hasImportLog( projectId );
		}


		@Override
		public List<LogEntryImport> getImportLog( final long projectId ) throws IOException {
			return _delegate.getImportLog( projectId );
		}


		@Override
		public ProjectStatisticDTO getProjectStatistic( final long projectID ) {
			return _delegate.getProjectStatistic( projectID );
		}


		@Override
		public List<String> getRelatedProjectList( final Long projectID ) {
			return _delegate.getRelatedProjectList( projectID );
		}


		@Override
		public int getActiveProjectCount() {
			return _delegate.getActiveProjectCount();
		}


		@Override
		public int getMaxProjects() {
			return _delegate.getMaxProjects();
		}


		@Override
		public boolean exists( final long projectID ) {
			// Only the cache is consulted, so a project that the delegate knows but the cache
			// lacks gives false.
			return _projects.containsKey( projectID );
		}


		@Override
		public void updateVersionInfo( final long projectID ) {
			_delegate.updateVersionInfo( projectID );
		}


		@Override
		public String checkProject( final long projectID ) throws CMSException {
			return _delegate.checkProject( projectID );
		}


		@Override
		public long getNextProjectID( final long currentProjectID ) {
			return _delegate.getNextProjectID( currentProjectID );
		}


		@Override
		public long getCurrentProjectID( final long nextProjectID ) {
			return _delegate.getCurrentProjectID( nextProjectID );
		}


		@Override
		public void lockProject( final long projectID, final long sessionID, final long revisionID, final boolean changed )
				throws LockedException, ProjectRevisionMismatchException {
			_delegate.lockProject( projectID, sessionID, revisionID, changed );
		}


		@Override
		public void unlockProject( final long projectID, final long sessionID ) {
			_delegate.unlockProject( projectID, sessionID );
		}


		@Override
		public InputStream getProjectLogo( final long projectId ) throws IOException {
			return _delegate.getProjectLogo( projectId );
		}


		@Override
		public boolean hasProjectLogo( final long projectId ) {
			return _delegate.hasProjectLogo( projectId );
		}


		@Override
		public String getProjectLogoExtension( final long projectId ) throws IOException {
			return _delegate.getProjectLogoExtension( projectId );
		}


		@Override
		public void setProjectLogo( final long projectId, final InputStream logo, final String extension ) throws IOException {
			_delegate.setProjectLogo( projectId, logo, extension );
		}


		@Override
		public boolean removeProjectLogo( final long projectId ) {
			return _delegate.removeProjectLogo( projectId );
		}


		@Override
		public long getProjectHDDSize( final long projectId ) {
			return _delegate.getProjectHDDSize( projectId );
		}


		@Override
		public void saveProjects() {
			// Saving all projects is not offered through this manager and always throws.
			throw new UnsupportedOperationException();
		}


		@Override
		public void saveProjectStatistics() {
			_delegate.saveProjectStatistics();
		}


		@Override
		public void deleteObsoleteProjectDirectories() {
			_delegate.deleteObsoleteProjectDirectories();
		}

	} // CachingProjectManager



	/**
	 * Updates the cache if an project has been changed or removed.
	 */
	private static class ProjectEventListener implements EventListener<ProjectEvent> {
		/**
		 * The raw delegate, so refetches here never go through updateCache.
		 */
		private final ProjectManager _projectManager;
		private final ConcurrentMap<Long, ProjectDTO> _projects;
		private final Set<String> _unkownProjectNames;


		ProjectEventListener( final ProjectManager delegate,
			final ConcurrentMap<Long, ProjectDTO> cache, final Set<String> unknownProjectNamesCache ) {
			_projectManager = delegate;
			_projects = cache;
			_unkownProjectNames = unknownProjectNamesCache;
		}


		@Override
		public void onEvent( final ProjectEvent evt ) {
			// A delete removes the entry. Every other accepted operation refetches the project
			// from the delegate.
			switch ( evt.getOperation() ) {
				case PROJECT_DELETED:
					_projects.remove( evt.getProjectId() );
					if ( Logging.isTraceEnabled( LOGGER ) ) {
						Logging.logTrace( "received " + evt, LOGGER );
					}
					break;
				default:
					final ProjectDTO dto = _projectManager.getProject( evt.getProjectId() );
					if ( dto != null ) {
						// put overwrites the entry without comparing revisions, unlike
						// updateCache.
						_projects.put( evt.getProjectId(), dto );
						_unkownProjectNames.remove( dto.getName() );
						if ( Logging.isTraceEnabled( LOGGER ) ) {
							Logging.logTrace( "received " + evt + " - revision = " + dto.getRevisionId(), LOGGER );
						}
					}
					else {
						// When the project cannot be fetched, the old cached entry is left
						// unchanged.
						Logging.logWarning( "received " + evt + ", but project is <null>", LOGGER );
					}
			}
		}
	}

}
