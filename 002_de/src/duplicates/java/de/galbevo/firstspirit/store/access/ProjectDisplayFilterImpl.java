/*
 * Decides which store elements are shown for a project by applying per-project constraints. One
 * filter per constraint is kept, keyed by the constraint's symbolic name, with "." for the local
 * project. accept first checks visibility permission. It then picks the filter of the element's
 * remote project (through its remote configuration) or the "." filter, and ANDs it with the
 * element's own filter from StoreElements. Each per-project filter ANDs a store-type check with a
 * source-folder check. The source-folder check caches folder names found by scanning a store tree.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomStoreFolderList;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link ProjectDisplayFilter} is a {@link StoreElementFilter} that filters {@link StoreElement}s
 * according to the {@link ProjectConstraint}s of a {@link Project} and its remote projects.
 */
@findbugs.SuppressWarnings({"SE_TRANSIENT_FIELD_NOT_RESTORED", "SE_BAD_FIELD"})
public class ProjectDisplayFilterImpl extends StoreElementFilter implements ProjectDisplayFilter {
	private static final long serialVersionUID = 1L;

	// Keyed by constraint name; a later constraint with the same name replaces an earlier one.
	// Every value is built by createFilter as a GomProjectDisplayFilter, which is what lets
	// getStoreTypes cast it to ProjectDisplayFilter.
	private final Map<String, StoreElementFilter> _filter = new HashMap<String, StoreElementFilter>();
	// Being final and transient, this is null after deserialization; the String overload of
	// getRemoteProjectConfiguration then throws IllegalArgumentException.
	private final transient Project _project;

	/**
	 * @param project the {@link Project} to filter
	 * @param constraints the {@link ProjectConstraint}s for the root project and its remote project.
	 */
	public ProjectDisplayFilterImpl(Project project, Iterable<ProjectConstraint> constraints) {
		this(project, constraints, null);
	}

	// The fallback is passed only when non-null and non-empty, because EnumSet.copyOf rejects an
	// empty plain collection. Otherwise the filter gets no fallback, so a constraint with empty
	// sources then allows every store type.
	public ProjectDisplayFilterImpl(Project project, Iterable<ProjectConstraint> constraints, Collection<Store.Type> fallbackStoreTypesIfEmpty) {
		_project = project;
		for (ProjectConstraint constraint : constraints) {
			StoreElementFilter filter;
			if (fallbackStoreTypesIfEmpty != null && !fallbackStoreTypesIfEmpty.isEmpty()) {
				filter = createFilter(constraint, EnumSet.copyOf(fallbackStoreTypesIfEmpty));
			} else {
				filter = createFilter(constraint);
			}
			_filter.put(constraint.getName(), filter);
		}
	}

	// Each source becomes a folder name, and a Store itself becomes "root", which
	// SourcesDisplayFilter treats as accepting every folder of that type. Example: sources [a
	// Store, folder "news"] with storeType S give the map {S's name: ["root", "news"]} under a
	// LOCAL constraint named ".", the name accept uses for local elements.
	public static ProjectDisplayFilterImpl createLocalDisplayFilter(Project project, Collection<IDProvider> sources, Store.Type storeType) {
		final List<String> result = new ArrayList<String>(sources.size());
		for (IDProvider source : sources) {
			result.add(source instanceof Store ? "root" : source.getName());
		}
		final Map<String, List<String>> map = new HashMap<String, List<String>>();
		map.put(storeType.getName(), result);
		ProjectConstraint projectConstraint = ProjectConstraint.with(ProjectConstraint.Type.LOCAL, ".", "", map);
		return new ProjectDisplayFilterImpl(project, Collections.<ProjectConstraint>singletonList(projectConstraint));
	}

	private static StoreElementFilter createFilter(ProjectConstraint constraint) {
		return new GomProjectDisplayFilter(constraint);
	}

	private static StoreElementFilter createFilter(ProjectConstraint constraint, Set<Store.Type> fallbackStoreTypesIfEmpty) {
		return new GomProjectDisplayFilter(constraint, fallbackStoreTypesIfEmpty);
	}

	private StoreElementFilter getFilter(String projectSymName) {
		return _filter.get(projectSymName);
	}

	@Override
	public Set<Store.Type> getStoreTypes(String projectSymName) {
		// Null or empty names map to the local key "." before the lookup, and an unknown name
		// throws with the list of known names.
		final String symName = (projectSymName == null || "".equals(projectSymName))
			? "."
			: projectSymName;
		final StoreElementFilter filter = _filter.get(symName);
		if (filter == null) {
			throw new IllegalStateException(
				"Filter for symname=" + projectSymName + " not found. " +
				"possible symnames are " + Arrays.toString(_filter.keySet().toArray()) + '.');
		}
		return ((ProjectDisplayFilter) filter).getStoreTypes(symName);
	}

	// Returns null for non-remote elements, and also when no configuration's project name equals
	// the element's project name.
	public RemoteProjectConfiguration getRemoteProjectConfiguration(StoreElement storeElement) {
		if (StoreElements.isRemote(storeElement)) {
			assert _project != null : "Project should not be null for StoreElement." + storeElement.getName();
			final List<RemoteProjectConfiguration> configs = _project.getRemoteProjectConfigurations();
			for (RemoteProjectConfiguration projectConfig : configs) {
				if (storeElement.getProject().getName().equals(projectConfig.getProjectName())) {
					return projectConfig;
				}
			}
		}
		return null;
	}

	// Throws instead of returning null, both when no project is held and when the project has no
	// configuration of that name.
	public RemoteProjectConfiguration getRemoteProjectConfiguration(String remoteName) {
		RemoteProjectConfiguration configuration = null;
		if (_project != null) {
			configuration = _project.getRemoteProjectConfiguration(remoteName);
		}
		if (configuration == null) {
			throw new IllegalArgumentException("Remote project '" + remoteName + "' not found!");
		}
		return configuration;
	}

	@Override
	public boolean accept(StoreElement element) {
		// Elements without permissions skip the visibility check; only elements whose permission
		// denies seeing are rejected here.
		if ((element == null) || (element.hasPermissions() && !element.getPermission().canSee())) {
			return false;
		}

		final StoreElementFilter storeElementFilter = StoreElements.getFilter(element);

		assert storeElementFilter != null : "StoreElements.getFilter(element) should not be null for element '" + element.getName() + "'";

		// For a remote element with a matching configuration, the filter is found by the
		// configuration's symbolic name. Without a configuration, control falls through to the
		// local "." filter below. Without a filter for that name, only the element's own filter
		// decides.
		if (StoreElements.isRemote(element)) {
			final RemoteProjectConfiguration projectConfiguration = getRemoteProjectConfiguration(element);
			if (projectConfiguration != null) {
				final String symName = projectConfiguration.getSymbolicName();
				final StoreElementFilter filter = getFilter(symName);
				if (filter == null) {
					return storeElementFilter.accept(element);
				}
				return Filter.Util.and(filter, storeElementFilter).accept(element);
			}
		}

		final StoreElementFilter filter = getFilter(".");

		if (filter == null) {
			return storeElementFilter.accept(element);
		}
		return Filter.Util.and(filter, storeElementFilter).accept(element);
	}

	private static class GomProjectDisplayFilter extends StoreElementFilter implements ProjectDisplayFilter {
		private static final long serialVersionUID = 2L;

		private final ProjectConstraint _constraint;
		private final StoreTypeDisplayFilter _storesFilter;
		private final StoreElementFilter _sourcesFilter;

		private GomProjectDisplayFilter(ProjectConstraint constraint) {
			this(constraint, null);
		}

		private GomProjectDisplayFilter(ProjectConstraint constraint, Set<Store.Type> fallbackStoreTypesIfEmpty) {
			_constraint = constraint;
			_storesFilter = new StoreTypeDisplayFilter(_constraint, fallbackStoreTypesIfEmpty);
			_sourcesFilter = new SourcesDisplayFilter(_constraint);
		}

		@Override
		public boolean accept(StoreElement element) {
			// An element must pass both the store-type check and the source-folder check.
			return Filter.Util.and(_storesFilter, _sourcesFilter).accept(element);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<Store.Type> getStoreTypes(String projectSymName) {
			// The argument is ignored, because each instance already belongs to exactly one
			// constraint.
			return _storesFilter.storeTypes();
		}
	}

	public static class StoreTypeDisplayFilter extends StoreElementFilter {
		private static final long serialVersionUID = 1L;

		/**
		 * Transient and final, so after deserialization this set is null and accept derives the
		 * types again from the constraint.
		 */
		private final transient Set<Store.Type> _storeTypes;
		private final ProjectConstraint _constraint;
		private final Set<Store.Type> _fallbackTypes;

		public StoreTypeDisplayFilter(ProjectConstraint constraint, Collection<Store.Type> types) {
			_constraint = constraint;
			_fallbackTypes = types != null ? EnumSet.copyOf(types) : null;
			// Computed once here so accept does not parse the constraint's sources on every call.
			_storeTypes = storeTypes();
		}

		@Override
		public boolean accept(StoreElement element) {
			final Set<Store.Type> storeTypes = _storeTypes != null ? _storeTypes : storeTypes();
			// The element passes when the type of its store is in the set.
			return storeTypes.isEmpty() || storeTypes.contains(element.getStore().getType());
		}

		/**
		 * The fallback is used only when the sources are empty. Example: sources in MEDIASTORE
		 * with fallback {PAGESTORE} gives {MEDIASTORE}. All types are used only when both sources
		 * and fallback are empty.
		 */
		private Set<Store.Type> storeTypes() {
			final Set<Store.Type> result = EnumSet.noneOf(Store.Type.class);
			final GomStoreFolderList sources = GomStoreFolderList.fromMap(_constraint.getSources());
			for (GomStoreFolder folder : sources) {
				final Store.Type type = GomStoreFolder.getStoreType(folder.getStore());
				result.add(type);
			}

			if (result.isEmpty() && (_fallbackTypes == null || _fallbackTypes.isEmpty())) {
				// sources empty => return all store types
				return EnumSet.allOf(Store.Type.class);
			} else if (result.isEmpty()) {
				// The view keeps callers of getStoreTypes from changing the fallback set; in the
				// other branches a fresh set is built on each call.
				return Collections.unmodifiableSet(_fallbackTypes);
			} else {
				return result;
			}
		}
	}

	// Accepts only folders (never Content2) that relate to the constraint's source folders. With
	// no sources every folder passes, and a store type absent from the sources lets all its
	// folders pass.
	@findbugs.SuppressWarnings("SE_BAD_FIELD")
	private static class SourcesDisplayFilter extends StoreElementFilter {
		private static final long serialVersionUID = 1L;

		/**
		 * Source folder names grouped by store type in source order; duplicates are kept.
		 */
		private final Map<Store.Type, List<String>> _sources;
		private final ProjectConstraint _constraint;
		/**
		 * Lazily filled per store type with the names of matching source folders and all their
		 * ancestors. Once filled for a type, the cached set is reused as is.
		 */
		private final Map<Store.Type, Set<String>> _parentPathMap;

		private SourcesDisplayFilter(ProjectConstraint constraint) {
			_constraint = constraint;

			_sources = new EnumMap<Store.Type, List<String>>(Store.Type.class);

			final GomStoreFolderList sourcesList = GomStoreFolderList.fromMap(_constraint.getSources());
			for (GomStoreFolder entry : sourcesList) {
				final Store.Type type = GomStoreFolder.getStoreType(entry.getStore());

				if (_sources.containsKey(type)) {
					_sources.get(type).add(entry.getName());
				} else {
					final List<String> folders = new ArrayList<String>();
					_sources.put(type, folders);
					folders.add(entry.getName());
				}
			}

			_parentPathMap = new EnumMap<Store.Type, Set<String>>(Store.Type.class);
		}

		@Override
		public boolean accept(StoreElement element) {
			// Non-folders and Content2 elements are rejected before any source is consulted.
			if (!element.isFolder() || (element instanceof Content2)) {
				return false;
			}
			if (_sources.isEmpty()) {
				return true;
			}

			final Store.Type type = element.getStore().getType();

			final List<String> _sourcesList = _sources.get(type);
			if (_sourcesList == null) {
				return true;
			}

			// accepted if the folder is a source itself, "root" is a source, or it lies below or above a source
			final boolean isChild = _sources.containsKey(type) &&
					_sourcesList.contains(element.getName()) || _sourcesList.contains("root")
				|| (_sources.containsKey(type) && ((element instanceof IDProvider && isChildOf(_sourcesList, (IDProvider) element)) || isInParentPath(element, _sourcesList, type)));
			return isChild;
		}

		/**
		 * For each source the folder is loaded by UID from the release-independent store view. If
		 * found, the element passes when that source has an ancestor whose UID equals the
		 * element's name, meaning the element lies above the source. In content, global and
		 * template stores, the first unresolved source ends the loop with the name-based result.
		 */
		private boolean isInParentPath(StoreElement elementToTest, Iterable<String> sourcesList, Store.Type storeType) {
			final UserService userService = elementToTest.getProject().getUserService();
			final IDProvider.UidType uidType = getFolderUidType(storeType);
			final String elementName = elementToTest.getName();
			for (String sourceFolder : sourcesList) {
				final IDProvider idProvider = userService.getStore(storeType, false).getStoreElement(sourceFolder, uidType);

				if (idProvider != null) {
					if (_isChildOf(elementName, idProvider)) {
						return true;
					}
				} else if (Store.Type.CONTENTSTORE.equals(storeType)
						|| Store.Type.GLOBALSTORE.equals(storeType)
						|| Store.Type.TEMPLATESTORE.equals(storeType)) {
					return hasParentWithName(elementToTest, sourceFolder) || hasAllowedChild(elementToTest);
				}
			}
			return false;
		}

		/**
		 * Walks every ancestor up to the top and compares names; the element's own name is not
		 * tested.
		 */
		private static boolean hasParentWithName(StoreElement element, String name) {
			for (StoreElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
				if (name.equals(parent.getName())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * The first call for a store type scans that whole store tree from its root, and later
		 * calls only look up the cached names.
		 */
		private boolean hasAllowedChild(StoreElement element) {
			final Store.Type storeType = element.getStore().getType();
			Set<String> allowedNames = _parentPathMap.get(storeType);
			if (allowedNames == null) {
				allowedNames = new HashSet<String>();
				_parentPathMap.put(storeType, allowedNames);

				final Collection<String> definedAllowedFolderNames = _sources.get(storeType);
				final Class<? extends StoreElement> type = getFolderType(storeType);
				scanChildren(element.getStore(), allowedNames, definedAllowedFolderNames, type);
			}

			return allowedNames.contains(element.getName());
		}

		/**
		 * Recursion stops at a child whose class fits the store's folder type and whose name is a
		 * source. That child's subtree is not scanned further, but its ancestor chain is recorded.
		 */
		private static void scanChildren(StoreElement element, Set<String> allowedNames, Collection<String> definedAllowedFolderNames, Class<? extends StoreElement> type) {
			for (StoreElement child : element.getChildren()) {
				if (type.isAssignableFrom(child.getClass()) && definedAllowedFolderNames.contains(child.getName())) {
					addParentNames(allowedNames, child);
				} else {
					scanChildren(child, allowedNames, definedAllowedFolderNames, type);
				}
			}
		}

		/**
		 * Adds the folder's own name and each ancestor's name up to the root, so every folder on a
		 * path down to a source is allowed.
		 */
		private static void addParentNames(Set<String> allowedNames, StoreElement child) {
			for (; child != null; child = child.getParent()) {
				allowedNames.add(child.getName());
			}
		}

		private static boolean isChildOf(Iterable<String> allowedParents, IDProvider childToTest) {
			for (String parentUid : allowedParents) {
				if (_isChildOf(parentUid, childToTest)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The walk also ends at the first parent without a UID, so ancestors above such a parent
		 * are never compared.
		 */
		private static boolean _isChildOf(String parentUid, IDProvider childToTest) {
			for (IDProvider parent = childToTest.getParent(); parent != null && parent.hasUid(); parent = parent.getParent()) {
				if (parentUid.equals(parent.getUid())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Maps a store type to the UID type used to look up source folders; a type not listed
		 * throws.
		 */
		private static IDProvider.UidType getFolderUidType(Store.Type storeType) {
			switch (storeType) {
				case MEDIASTORE:
					return IDProvider.UidType.MEDIASTORE_FOLDER;
				case PAGESTORE:
					return IDProvider.UidType.PAGESTORE;
				case SITESTORE:
					return IDProvider.UidType.SITESTORE_FOLDER;
				case CONTENTSTORE:
					return IDProvider.UidType.CONTENTSTORE;
				case TEMPLATESTORE:
					return IDProvider.UidType.TEMPLATESTORE;
				case GLOBALSTORE:
					return IDProvider.UidType.GLOBALSTORE;
				default:
					throw new IllegalArgumentException("Unknown Store.Type '"+storeType+'\'');
			}
		}

		/**
		 * Gives the folder class that scanChildren matches with isAssignableFrom, so subclasses of
		 * these folders also count.
		 */
		private static Class<? extends StoreElement> getFolderType(Store.Type storeType) {
			switch (storeType) {
				case MEDIASTORE:
					return MediaFolder.class;
				case PAGESTORE:
					return PageFolder.class;
				case SITESTORE:
					return PageRefFolder.class;
				case CONTENTSTORE:
					return ContentFolder.class;
				case TEMPLATESTORE:
					return TemplateFolder.class;
				case GLOBALSTORE:
					return GCAFolder.class;
				default:
					throw new IllegalArgumentException("Unknown store type: " + storeType);
			}
		}
	}
}
