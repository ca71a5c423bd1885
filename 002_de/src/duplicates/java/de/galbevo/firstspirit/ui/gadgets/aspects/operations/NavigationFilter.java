/*
 * Decides which store elements a navigation tree may show, separately for each project. accept
 * first applies the element's own type filter from StoreElements and may drop hidden templates. It
 * then maps the element to a project key ("." for the local project, otherwise its remote
 * configuration name) and hands it to the ProjectFilter that addProject registered for that key,
 * accepting the element when there is none. Each ProjectFilter narrows further by folder-only
 * mode, release state, the configured store types and the navigatable folder names, which match by
 * exact name, by being an ancestor of the element, or by the element lying on the path down to
 * them. The release flag for "." is shared, because setRelease updates an existing local filter
 * and later addProject calls read it, so the two can be called in either order.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.UserService;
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
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link StoreElementFilter} used to filter the navigation elements displayed in the
 * element selection list of the {@link SelectStoreElementOperation}.
 *
 * @see SelectStoreElementOperation
 * @see ProjectOptions
 * @see StoreElementFilter
 */
public class NavigationFilter extends StoreElementFilter {

	private static final long serialVersionUID = 3L;

	/**
	 * Transient, so it is not written when the filter is serialized; addProject skips the remote
	 * configuration lookup whenever it is null.
	 */
	private final transient ProjectAgent _projectAgent;
	/**
	 * Keyed by project name, with "." for the local project; addProject replaces any earlier
	 * filter registered under the same name.
	 */
	private final Map<String, ProjectFilter> _filters;
	/**
	 * Copied into each ProjectFilter when addProject creates it; the one-argument constructor sets
	 * it to true.
	 */
	private final boolean _foldersOnly;
	/**
	 * Read on every accept call, so a change takes effect at once for all projects.
	 */
	private boolean _respectHidden;
	/**
	 * Only consulted by addProject for the "." key, and a remote configuration found under that
	 * name overrides it.
	 */
	private boolean _useReleaseForLocalProject;

	public NavigationFilter(final ProjectAgent projectAgent) {
		this(projectAgent, true);
	}

	public NavigationFilter(final ProjectAgent projectAgent, final boolean foldersOnly) {
		_projectAgent = projectAgent;
		_filters = new HashMap<String, ProjectFilter>();
		_foldersOnly = foldersOnly;
	}

	/**
	 * Gets the store types to be filtered for a particular project.
	 *
	 * @param projectSymName The project to get the store types for. Either the local project
	 *                       identifier (<code>"."</code>) or a name of a remote project configuration.
	 *                       Passing <code>null</code> will yield the store types related
	 *                       to the local project.
	 * @return A set of filtered store types – never <code>null</code>.
	 */
	public Set<Store.Type> getStoreTypes(String projectSymName) {
		// A null name is treated as the local project key.
		if (projectSymName == null) {
			projectSymName = ".";
		}
		final ProjectFilter filter = _filters.get(projectSymName);
		if (filter != null) {
			return filter._constraints.getStoreTypes();
		}
		// Unregistered projects yield an empty set, so callers never have to check for null.
		return Collections.emptySet();
	}

	public void addProject(final String name, final ProjectConstraints constraints) {
		// Only the local project starts from the release flag. If the agent knows a remote
		// configuration under this name, that configuration's useRelease wins; for example, a
		// remote configuration with useRelease true gives true even while setRelease(false) is in
		// effect.
		boolean useRelease = ".".equals(name) && _useReleaseForLocalProject;
		if (_projectAgent != null) {
			final Map<String, RemoteProjectConfiguration> configurations = _projectAgent.getRemoteProjectConfigurations(null);
			final RemoteProjectConfiguration configuration = configurations.get(name);
			if (configuration != null) {
				useRelease = configuration.useRelease();
			}
		}
		// The new filter fixes the folder mode and release choice now; later setRelease calls
		// reach only the "." filter.
		_filters.put(name, new ProjectFilter(constraints, _foldersOnly, useRelease));
	}

	public void setRespectHidden(final boolean respectHidden) {
		_respectHidden = respectHidden;
	}

	public void setRelease(final boolean release) {
		// Stored for future addProject(".") calls and also pushed into an already registered local
		// filter.
		_useReleaseForLocalProject = release;
		final ProjectFilter projectFilter = _filters.get(".");
		if (projectFilter != null) {
			projectFilter.setUseRelease(release);
		}
	}

	@Override
	public boolean accept(final StoreElement element) {
		// null is not allowed
		if (element == null) {
			return false;
		}

		// get filter by type
		final StoreElementFilter storeTypeFilter = StoreElements.getFilter(element);
		// The assertion runs only when assertions are enabled; otherwise a null filter fails with
		// a NullPointerException on the next line.
		assert storeTypeFilter != null : "StoreElements.getFilter(element) should not be null for element '" + element.getName() + "'";
		if (!storeTypeFilter.accept(element)) {
			return false;
		}

		// skip hidden elements if not permitted
		if (_respectHidden && element instanceof Template && ((Template) element).isHidden()) {
			return false;
		}

		// determine project
		final String name;
		// A remote element whose configuration name cannot be resolved is rejected rather than
		// falling back to the local project's filter.
		if (StoreElements.isRemote(element)) {
			name = StoreElements.getRemoteProjectConfigurationName(element);
			if (name == null) {
				return false;
			}
		} else {
			name = ".";
		}

		// filter by project filter (if any)
		final StoreElementFilter filter = _filters.get(name);
		// A project without a registered filter adds no further restriction.
		return filter == null || filter.accept(element);
	}

	/**
	 * Configuration for a particular {@link ProjectFilter}.
	 */
	interface ProjectConstraints extends Serializable {
		Set<Store.Type> getStoreTypes();

		StoreTypeConstraints getStoreTypeConstraints(Store.Type type);
	}

	/**
	 * Configuration for a particular {@link Store.Type}.
	 */
	interface StoreTypeConstraints extends Serializable {
		Set<String> getNavigatableFolders();
	}

	/**
	 * Applies one project's constraints: accept runs the flag-based checks first and the tree
	 * walks last, returning at the first decisive result.
	 */
	private static class ProjectFilter extends StoreElementFilter {
		private static final long serialVersionUID = 1L;

		private final ProjectConstraints _constraints;
		/**
		 * For each store type, holds the names of every allowed folder and all of its ancestors;
		 * hasAllowedChild fills it lazily on first need and it is never cleared.
		 */
		private final Map<Store.Type, Set<String>> _parentPathMap;
		private final boolean _foldersOnly;
		private boolean _useRelease;

		ProjectFilter(final ProjectConstraints constraints, final boolean foldersOnly, final boolean useRelease) {
			_constraints = constraints;
			_parentPathMap = new EnumMap<Store.Type, Set<String>>(Store.Type.class);
			_foldersOnly = foldersOnly;
			_useRelease = useRelease;
		}

		public void setUseRelease(final boolean useRelease) {
			_useRelease = useRelease;
		}

		@Override
		public boolean accept(final StoreElement element) {
			// folder based by default
			if (_foldersOnly && (!element.isFolder() || element instanceof Content2)) {
				return false;
			}

			if (_useRelease) {
				// Only IDProviders can be checked against the release store; other elements pass
				// this step.
				if (element instanceof IDProvider && !((IDProvider) element).isInReleaseStore()) {
					return false;
				}
			}

			final Set<Store.Type> storeTypes = _constraints.getStoreTypes();
			if (storeTypes.isEmpty()) {
				// initially accept everything
				return true;
			}

			final Store.Type type = element.getStore().getType();
			// Once at least one store type is configured, elements from stores that were not added
			// are hidden.
			if (!_constraints.getStoreTypes().contains(type)) {
				return false;
			}

			// check static project filter
			final StoreTypeConstraints constraints = _constraints.getStoreTypeConstraints(type);
			if (constraints == null) {
				// empty filter allowed
				return true;
			}
			final Set<String> folders = constraints.getNavigatableFolders();
			// An empty folder list makes the whole store navigatable; otherwise an element whose
			// own name is listed is accepted directly.
			if (folders.contains(element.getName()) || folders.isEmpty()) {
				return true;
			}

			// not supported for content layers/elements
			if (element instanceof Content2) {
				return false;
			}

			// Accepts descendants of a listed folder, e.g. any element below folder "news" when
			// "news" is listed.
			if (element instanceof IDProvider && isChildOf(folders, (IDProvider) element)) {
				return true;
			}

			// Last resort: accept ancestors of a listed folder so the tree can be opened down to
			// it.
			return isInParentPath(element, folders, type);
		}

		/**
		 * True as soon as any listed key matches an ancestor; an empty list yields false.
		 */
		private boolean isChildOf(final Iterable<String> allowedParents, final IDProvider childToTest) {
			for (final String parentUid : allowedParents) {
				if (_isChildOf(parentUid, childToTest)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Walks up from the child's parent, comparing each ancestor with the given key. In
		 * template, content and global stores it compares names, and an ancestor that is a Store
		 * matches the key "root". For example, with key "news" and the path store > news > archive
		 * > item, the walk checks archive, then news, and returns true. In the other stores it
		 * compares UIDs and stops at the first ancestor without a UID.
		 */
		private boolean _isChildOf(final String parentUid, final IDProvider childToTest) {
			final Store.Type type = childToTest.getStore().getType();
			IDProvider parent = childToTest.getParent();
			// special case handling for store switches
			switch (type) {
				case TEMPLATESTORE:
				case CONTENTSTORE:
				case GLOBALSTORE:
					// UID cannot be used, use internal names
					while (parent != null) {
						if (parent instanceof Store && "root".equals(parentUid)) {
							return true;
						}
						if (parentUid.equals(parent.getName())) {
							return true;
						}
						parent = parent.getParent();
					}
					break;
				default:
					// use container uid
					while (parent != null && parent.hasUid()) {
						if (parentUid.equals(parent.getUid())) {
							return true;
						}
						parent = parent.getParent();
					}
					break;
			}
			return false;
		}

		/**
		 * For stores with folder UIDs, each listed name is looked up as a folder UID, and
		 * _isChildOf is used in reverse: the element's name is compared with the UIDs of that
		 * folder's ancestors, so the element matches when it lies above the folder. For name-based
		 * stores, the listed name is searched among the element's ancestors instead, and failing
		 * that hasAllowedChild checks whether the element lies above a listed folder.
		 */
		private boolean isInParentPath(final StoreElement element, final Set<String> folders, final Store.Type storeType) {
			final UserService userService = element.getProject().getUserService();
			final IDProvider.UidType uidType = getFolderUidType(storeType);
			final String elementName = element.getName();
			for (final String folder : folders) {
				if (uidType == null) {
					// cannot be determined by UID – search for parent with name
					if (hasParentWithName(element, folder)) {
						return true;
					}
				} else {
					// lookup folder
					final IDProvider idProvider = userService.getStore(storeType, false).getStoreElement(folder, uidType);
					if (idProvider != null && _isChildOf(elementName, idProvider)) {
						return true;
					}
				}
			}

			// only search for allowed child folder if folder could not be found by UID
			return uidType == null && hasAllowedChild(element, folders);
		}

		/**
		 * Compares names only and starts at the direct parent, so an element never matches its own
		 * name.
		 */
		private boolean hasParentWithName(final StoreElement element, final String name) {
			for (StoreElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
				if (name.equals(parent.getName())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * The set is built from the store of the first element that needs it and then reused for
		 * all later elements of that store type. The map entry is stored before it is filled, so
		 * an empty result is cached too.
		 */
		private boolean hasAllowedChild(final StoreElement element, final Set<String> folders) {
			final Store.Type storeType = element.getStore().getType();
			Set<String> allowedNames = _parentPathMap.get(storeType);
			if (allowedNames == null) {
				allowedNames = new HashSet<String>();
				_parentPathMap.put(storeType, allowedNames);

				final Class<? extends StoreElement> type = getFolderType(storeType);

				appendChildren(allowedNames, element.getStore(), folders, type);
			}

			return allowedNames.contains(element.getName());
		}

		private void appendChildren(final Set<String> allowedNames, final StoreElement element, final Collection<String> definedAllowedFolderNames, final Class<? extends StoreElement> type) {
			for (final StoreElement child : element.getChildren()) {
				// Descent stops at the first match on each branch; listed folders below it need no
				// entry because accept already takes a listed name by exact match.
				if (type.isAssignableFrom(child.getClass()) && definedAllowedFolderNames.contains(child.getName())) {
					appendParentNames(allowedNames, child);
				} else {
					appendChildren(allowedNames, child, definedAllowedFolderNames, type);
				}
			}
		}

		private void appendParentNames(final Set<String> allowedNames, StoreElement child) {
			// Adds the matched folder itself and every ancestor up to the store root; e.g. store >
			// products > shoes adds shoes, products and the store's own name.
			while (child != null) {
				allowedNames.add(child.getName());
				child = child.getParent();
			}
		}

		/**
		 * Returns null for stores whose folders are matched by name, which sends isInParentPath
		 * down its name-based path; unknown types throw.
		 */
		private IDProvider.UidType getFolderUidType(final Store.Type storeType) {
			switch (storeType) {
				case TEMPLATESTORE:
				case CONTENTSTORE:
				case GLOBALSTORE:
					// local stores – unable to find folder by UID
					return null;
				case MEDIASTORE:
					return MediaFolder.UID_TYPE;
				case SITESTORE:
					return SiteStoreFolder.UID_TYPE;
				case PAGESTORE:
					return PageFolder.UID_TYPE;
				default:
					throw new IllegalArgumentException("Unknown Store.Type '" + storeType + '\'');
			}
		}

		/**
		 * appendChildren counts only children of the class returned here as matches; unknown types
		 * throw.
		 */
		private Class<? extends StoreElement> getFolderType(final Store.Type storeType) {
			switch (storeType) {
				case TEMPLATESTORE:
					return TemplateFolder.class;
				case CONTENTSTORE:
					return ContentFolder.class;
				case GLOBALSTORE:
					return GCAFolder.class;
				case MEDIASTORE:
					return MediaFolder.class;
				case SITESTORE:
					return PageRefFolder.class;
				case PAGESTORE:
					return PageFolder.class;
				default:
					throw new IllegalArgumentException("Unknown store type: " + storeType);
			}
		}
	}
}
