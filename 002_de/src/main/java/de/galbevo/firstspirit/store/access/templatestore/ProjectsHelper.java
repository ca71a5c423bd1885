/*
 * Turns a configured list of project constraints into a flat list without duplicates, replacing
 * each category entry by the remote project configurations of that category. From this list it
 * derives restriction objects, remote and local subsets, symbolic names and the constraint that
 * provides a given remote element. Remote project configurations are fetched once through the
 * broker's ProjectAgent, filtered by the given condition, and cached. The resolved list and the
 * symbolic names are also built on first use and then reused, so one instance never sees later
 * configuration changes.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Use this class to easily navigate through all remote projects of a session. */
public class ProjectsHelper {
	private final SpecialistsBroker _broker;
	/**
	 * Raw constraints as configured, which may still contain category entries; getProjects expands
	 * them.
	 */
	private final List<ProjectConstraint> _projectConstraints;
	private final Filter<RemoteProjectConfiguration> _remoteCondition;

	/**
	 * Guards initialize, which sets it before filling the symbolic names and the remote-only flag.
	 */
	private boolean _isInitialized;
	private boolean _remoteOnly;
	/**
	 * Resolved, expanded list; stays null until the first getProjects call and is then reused.
	 */
	private List<ProjectConstraint> _projects;
	private List<String> _symbolicNames;
	/**
	 * Filtered remote configurations; lookups here use a symbolic name or a constraint name as the
	 * key; stays null until the first getConfigurations call.
	 */
	private Map<String, RemoteProjectConfiguration> _configurations;

	public ProjectsHelper(SpecialistsBroker broker,
						  List<ProjectConstraint> projectConstraints,
						  Filter<RemoteProjectConfiguration> remoteCondition) {
		_broker = broker;
		_isInitialized = false;
		// The list is copied, so later changes to the caller's list do not affect the resolved
		// projects.
		_projectConstraints = new ArrayList<ProjectConstraint>(projectConstraints);
		_remoteCondition = remoteCondition;
	}

	public ProjectsHelper(UserService userService,
						  List<ProjectConstraint> projectConstraints,
						  Filter<RemoteProjectConfiguration> remoteCondition) {
		// Wraps the user service in a delegating broker, so both constructors share one code path.
		this(UserServiceDelegatingSpecialistsBroker.from(userService), projectConstraints, remoteCondition);
	}

	/**
	 * Get all {@link ProjectConstraint}s from the gom configuration.
	 * Category elements are resolved to their actually contained entries.
	 * Duplicates are removed.
	 */
	public List<ProjectConstraint> getProjects() {
		if (_projects == null) {
			_projects = new ArrayList<ProjectConstraint>();
			// add projects
			for (ProjectConstraint constraint : _projectConstraints) {
				// A category entry is replaced by its members; each member is rebuilt as a REMOTE
				// constraint that takes the category's upload folder, auto-release flag and
				// sources, so all members of one category share these settings.
				if (constraint.isCategory()) {
					for (ProjectConstraint categorized : getProjects(constraint.getName())) {
						if (!_projects.contains(categorized)) {
							_projects.add(ProjectConstraint.with(ProjectConstraint.Type.REMOTE, categorized.getName(),
									constraint.getUploadFolder(),
									constraint.autoReleaseAfterUpload(),
									constraint.getSources()));
						}
					}
				} else if (!_projects.contains(constraint)) {
					_projects.add(constraint);
				}
			}
		}

		// Callers get a read-only view of the cached list, so they cannot alter what later calls
		// return.
		return Collections.unmodifiableList(_projects);
	}

	/**
	 * Get all {@link ProjectConstraint}s from the gom configuration as {@link ProjectRestriction}s.
	 * Category elements are resolved to their actually contained entries.
	 *
	 * @see ProjectsHelper#getProjects()
	 */
	public List<ProjectRestriction> getProjectRestrictions() {
		List<ProjectConstraint> constraints = getProjects();
		List<ProjectRestriction> restrictions = new LinkedList<ProjectRestriction>();

		for (ProjectConstraint constraint : constraints) {
			// Each call builds new restriction objects from the cached constraints; the broker is
			// handed on so that allows can resolve remote projects.
			restrictions.add(ProjectRestrictionImpl.from(constraint, _broker));
		}

		return restrictions;
	}

	/**
	 * Get all remote projects from the gom configuration.
	 * Category elements are resolved to their actually contained entries.
	 */
	public List<ProjectConstraint> getRemoteProjects() {
		final List<ProjectConstraint> result = new ArrayList<ProjectConstraint>();
		final List<ProjectConstraint> constraints = getProjects();

		for (ProjectConstraint project : constraints) {
			// Anything not marked local counts as remote here, including entries that came from
			// categories.
			if (!project.isLocal()) {
				result.add(project);
			}
		}

		return result;
	}


	/**
	 * Get all local projects from the gom configuration.
	 * Category elements are resolved to their actually contained entries.
	 */
	public List<ProjectConstraint> getLocalProject() {
		final List<ProjectConstraint> result = new ArrayList<ProjectConstraint>();
		final List<ProjectConstraint> constraints = getProjects();

		for (ProjectConstraint project : constraints) {
			if (project.isLocal()) {
				result.add(project);
			}
		}

		return result;
	}

	/**
	 * Finds a remote project matching the symbolic name from the gom configuration.
	 * Fails if the remote project was not declared.
	 *
	 * @param symbolicName the symbolic name of a {@link RemoteProjectConfiguration}
	 *
	 * @throws IllegalArgumentException if the {@link Project} does not have such symbolic name.
	 */
	public RemoteProjectConfiguration getRemoteProjectConfiguration(String symbolicName) throws IllegalArgumentException {
		// A missing symbolic name gives null from the map and turns into the exception below.
		final RemoteProjectConfiguration configuration = getConfigurations().get(symbolicName);

		if (configuration == null) {
			throw new IllegalArgumentException("Remote project '" + symbolicName + "' not found!");
		}

		return configuration;
	}

	/** Get a list containing all symbolic names from the gom configuration. */
	public List<String> getSymbolicNames() {
		// The names come only from non-local constraints, in the order of getProjects.
		initialize();
		return Collections.unmodifiableList(_symbolicNames);
	}

	/**
	 * @deprecated use {@link #getRemoteProjectConstraint(StoreElement)}
	 */
	@Deprecated
	public RemoteProjectConfiguration guessRemoteProjectConfig(StoreElement storeElement) {
		// Unlike getRemoteProjectConstraint, this matches against every fetched configuration,
		// declared or not, and returns the first one in map iteration order whose project name
		// equals the element's project.
		if (StoreElements.isRemote(storeElement)) {
			final Project project = storeElement.getStore().getUserService().getProject();
			for (RemoteProjectConfiguration projectConfig : getConfigurations().values()) {
				if (project.getName().equals(projectConfig.getProjectName())) {
					return projectConfig;
				}
			}
		}

		return null;
	}

	/**
	 * @param storeElement should be a {@link StoreElements#isRemote(StoreElement) remote} element
	 * @return the {@link ProjectConstraint} providing the specified element, or {@code null}
	 */
	public ProjectConstraint getRemoteProjectConstraint(StoreElement storeElement) {
		if (StoreElements.isRemote(storeElement)) {
			final Project project = storeElement.getStore().getUserService().getProject();
			// Only declared remote constraints are checked, in getProjects order; if two
			// constraints map to the same project, the first one wins.
			for (ProjectConstraint constraint : getRemoteProjects()) {
				final RemoteProjectConfiguration configuration = getConfigurations().get(constraint.getName());
				// A constraint whose name has no configuration is skipped rather than failing.
				if (configuration != null && project.getName().equals(configuration.getProjectName())) {
					return constraint;
				}
			}
		}

		return null;
	}

	/** Check whether there are no local projects in the gom configuration. */
	public boolean isRemoteOnly() {
		initialize();
		return _remoteOnly;
	}

	/**
	 * Computes the symbolic names and the remote-only flag in a single pass over getProjects.
	 */
	protected void initialize() {
		if (_isInitialized) {
			return;
		}

		// The flag is set before the loop, so the body runs at most once per instance.
		_isInitialized = true;
		_symbolicNames = new ArrayList<String>();
		// Starts as true and turns false on the first local constraint, so an empty configuration
		// counts as remote-only.
		_remoteOnly = true;

		for (ProjectConstraint constraint : getProjects()) {
			if (constraint.isLocal()) {
				_remoteOnly = false;
				continue;
			}
			String name = constraint.getName();
			_symbolicNames.add(name);
		}
	}

	/**
	 * Collects the configurations whose project category equals the given name as bare REMOTE
	 * constraints. They are sorted by project name, ignoring case; for example the project names
	 * "beta" and "Alpha" come out as Alpha, beta. The category must not be null because equals is
	 * called on it.
	 */
	private Collection<? extends ProjectConstraint> getProjects(String category) {
		final List<ProjectConstraint> projects = new ArrayList<ProjectConstraint>();
		final Map<ProjectConstraint, String> names = new HashMap<ProjectConstraint, String>();
		for (RemoteProjectConfiguration configuration : getConfigurations().values()) {
			if (category.equals(configuration.getProjectCategory())) {
				ProjectConstraint constraint = ProjectConstraint.with(ProjectConstraint.Type.REMOTE, configuration.getSymbolicName(), null);
				projects.add(constraint);
				// Records each constraint's project name so the comparator can sort by project
				// name rather than by symbolic name.
				names.put(constraint, configuration.getProjectName());
			}
		}
		Collections.sort(projects, new ProjectContraintComparator(names));
		return projects;
	}

	private Map<String, RemoteProjectConfiguration> getConfigurations() {
		if (_configurations == null) {
			// Fetched only once; an empty result from the agent is cached just the same.
			_configurations = _broker
					.requireSpecialist(ProjectAgent.TYPE)
					.getRemoteProjectConfigurations(_remoteCondition);
		}

		return _configurations;
	}

	/**
	 * Implementation of {@link ProjectRestriction}.
	 * Derived from {@link ProjectConstraint}.
	 */
	private static class ProjectRestrictionImpl implements ProjectRestriction {
		/**
		 * Used by allows to reach the broker of the named remote project.
		 */
		private final SpecialistsBroker _broker;
		private final String _name;
		private final String _uploadFolder;
		private final boolean _autoReleaseAfterUpload;
		private final Map<Store.Type, List<String>> _sources;
		private final Map<Store.Type, Set<String>> _parentPathMap;

		/**
		 * Builds a restriction. The name "." becomes null, and allows reads null as the local
		 * project. Source keys are store type names converted with Store.Type.forName.
		 */
		ProjectRestrictionImpl(SpecialistsBroker broker, String name, final Map<String, List<String>> sources,
							   String uploadFolder, boolean autoReleaseAfterUpload) {
			_broker = broker;
			_name = ".".equals(name) ? null : name;
			_uploadFolder = uploadFolder;
			_autoReleaseAfterUpload = autoReleaseAfterUpload;
			_sources = new EnumMap<Store.Type, List<String>>(Store.Type.class);
			if (!sources.isEmpty()) {
				for (Map.Entry<String, List<String>> entry : sources.entrySet()) {
					_sources.put(Store.Type.forName(entry.getKey()), new LinkedList<String>(entry.getValue()));
				}
			} else {
				// Default: accept all from all stores.
				for (Store.Type storeType : Store.Type.values()) {
					_sources.put(storeType, new LinkedList<String>());
				}
			}
			_parentPathMap = new EnumMap<Store.Type, Set<String>>(Store.Type.class);
		}

		public static ProjectRestriction from(ProjectConstraint constraint, SpecialistsBroker broker) {
			return new ProjectRestrictionImpl(broker, constraint.getName(),
					constraint.getSources(),
					constraint.getUploadFolder(), constraint.autoReleaseAfterUpload());
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public Store.Type[] getStoreTypes() {
			// Keys come from an EnumMap, so the array follows the declaration order of Store.Type.
			return _sources.keySet().toArray(new Store.Type[_sources.size()]);
		}

		@Override
		public String[] getFolders(Store.Type type) {
			List<String> sources = _sources.get(type);
			// A store type that is not configured yields an empty array instead of null.
			if (sources == null) return new String[0];
			return sources.toArray(new String[sources.size()]);
		}

		@Override
		public String getUploadFolder() {
			return _uploadFolder;
		}

		@Override
		public boolean autoReleaseAfterUpload() {
			return _autoReleaseAfterUpload;
		}

		@Override
		public boolean allows(IDProvider element) {
			// check project
			if (StoreElements.isRemote(element)) {
				// remote
				if (_name == null) {
					// A remote element cannot match a restriction for the local project.
					return false;
				}

				// check name
				SpecialistsBroker broker = _broker
						.requireSpecialist(BrokerAgent.TYPE)
						.getBroker(getName());

				// An unknown remote project name makes every remote element fail.
				if (broker == null) {
					return false;
				}

				// The project name reported by the named broker must equal the element's own
				// project name.
				if (!broker.requireSpecialist(ProjectAgent.TYPE).getName().equals(element.getProject().getName())) {
					return false;
				}
			} else if (_name != null) {
				// local element that shouldn't be here
				return false;
			}
			// No source constraints!
			if (_sources.isEmpty()) {
				return true;
			}
			// check source
			Store.Type type = element.getStore().getType();
			// A store type missing from the sources excludes the whole store.
			List<String> folders = _sources.get(type);
			if (folders == null) {
				return false;
			}
			// all of this type, no need to check
			if (folders.isEmpty()) {
				return true;
			}
			// need to go through the hierarchy
			for (IDProvider parent = element; parent != null; parent = parent.getParent()) {
				final String uid = parent.getUid();
				if (folders.contains(uid)) {
					return true;
				}
			}
			return false;
		}

		public Map<Store.Type, List<String>> getSources() {
			return Collections.unmodifiableMap(_sources);
		}
	}

	/**
	 * Compares constraints by the project names in the map, ignoring case; a constraint with a
	 * name comes before one without, and two without names count as equal.
	 */
	private static class ProjectContraintComparator implements Comparator<ProjectConstraint> {
		private final Map<ProjectConstraint, String> _names;

		ProjectContraintComparator(Map<ProjectConstraint, String> names) {
			_names = names;
		}

		@Override
		public int compare(ProjectConstraint c1, ProjectConstraint c2) {
			String name1 = _names.get(c1);
			String name2 = _names.get(c2);

			if (name1 != null && name2 != null) {
				return name1.compareToIgnoreCase(name2);
			} else if (name1 != null) {
				return -1;
			} else if (name2 != null) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
