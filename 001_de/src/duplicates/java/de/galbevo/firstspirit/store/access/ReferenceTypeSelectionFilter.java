package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomStoreFolder;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomStoreFolderList;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link de.galbevo.firstspirit.access.store.StoreElementFilter} implementation which filters the elements
 * according to the provided {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList}.
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED SE_BAD_FIELD")
public class ReferenceTypeSelectionFilter extends StoreElementFilter {
	private static final long serialVersionUID = 1L;


	/**
	 * Store per {@link ProjectConstraint} a {@link SourcesSelectionFilter}
	 * Note: Any of these accepted elements has to pass the _filterEntryList.
	 */
	private Map<String, StoreElementFilter> _filters = new HashMap<String, StoreElementFilter>();

	private final GomFilterList _filterEntryList;

	private final int _permissions;
	private final transient Project _project;


	/**
	 * Creates a new filter with the given filter list and the given allowedSources
	 * and checks the default permission (1) for all storeElements
	 *
	 * @param filterEntryList the filter list to be used in this filter
	 * @param allowedSources  the list of {@link GomStoreFolderList allowed sources}
	 */
	public ReferenceTypeSelectionFilter(final GomFilterList filterEntryList, final Iterable<ProjectConstraint> allowedSources, final Project project) {
		this(filterEntryList, allowedSources, project, 1);
	}

	/**
	 * Creates a new filter with the given filter list, the given allowedSources
	 * and the given permissions to be checked
	 *
	 * @param filterEntryList the filter list to be used in this filter
	 * @param allowedSources  the list of {@link GomStoreFolderList allowed sources}
	 * @param permissions     the permissions to be checked for all storeElements
	 */
	public ReferenceTypeSelectionFilter(final GomFilterList filterEntryList, final Iterable<ProjectConstraint> allowedSources, final Project project, final int permissions) {
		_permissions = permissions;
		// The entries are copied, so later changes to the caller's list do not affect this filter.
		_filterEntryList = new GomFilterList();
		_filterEntryList.addAll(filterEntryList);
		_project = project;
		if (allowedSources != null) {
			// Without allowedSources the map stays empty, and then every local element is rejected
			// by sourcesFilterAccepts.
			_filters = new HashMap<String, StoreElementFilter>();
			for (ProjectConstraint projectConstraint : allowedSources) {
				// Constraints sharing a name overwrite each other; the last one wins.
				_filters.put(projectConstraint.getName(), new SourcesSelectionFilter(projectConstraint));
			}
		}
	}

	/**
	 * Creates a new filter with the given filter list which restricts the local project
	 * to the given elements of the given store
	 *
	 * @param elements  the elements to build the project cut on
	 * @param storeType the store type from which elements are taken
	 * @return the newly created ReferenceTypeSelectionFilter
	 */
	public static ReferenceTypeSelectionFilter createLocalSelectionFilter(final Project project, final GomFilterList filterEntryList, final Collection<IDProvider> elements,
																																				final Store.Type storeType) {
		final List<String> result = new ArrayList<String>(elements.size());
		for (IDProvider element : elements) {
			// Elements without a uid cannot be named as sources and are skipped.
			if (element.hasUid()) {
				result.add(element.getUid());
			}
		}

		final Map<String, List<String>> map = new HashMap<String, List<String>>();
		map.put(storeType.getName(), result);

		// The local project is always registered under the symbolic name ".", which
		// sourcesFilterAccepts looks up for local elements.
		final ProjectConstraint projectConstraint = ProjectConstraint.with(ProjectConstraint.Type.LOCAL, ".", "", map);
		return new ReferenceTypeSelectionFilter(filterEntryList, Collections.singletonList(projectConstraint), project);
	}

	private StoreElementFilter getFilter(final String projectSymName) {
		return _filters.get(projectSymName);
	}

	@Override
	public boolean accept(final StoreElement element) {
		if (element == null || !element.getPermission().isAllowed(_permissions)) {
			return false;
		}

		// Project sources are checked before the type entries, so an element outside the allowed
		// folders is rejected whatever the filter list says.
		if (!sourcesFilterAccepts(element)) { return false; }

		// only elements with a uid (or content folders) are accepted
		if (!hasUid(element)) { return false; }

		boolean hasAllowRestriction = false;
		for (final GomFilterEntry filterEntry : _filterEntryList) {
			final Class<?> elementType = filterEntry.getType().getType();
			final boolean allow = filterEntry.getEntryType() == GomFilterEntry.EntryType.ALLOW;
			hasAllowRestriction |= allow;
			final boolean blacklisted = filterEntry.getType().isBlacklisted(element.getClass());
			if (elementType.isAssignableFrom(element.getClass()) && !blacklisted || // normal mode
					(GomFilterEntry.FilterType.WildCardFilterTypesRegistry.isWildCardFilterType(elementType) &&
							GomFilterEntry.FilterType.WildCardFilterTypesRegistry.isAssignableFromWildCardList(element, elementType))) { // mode for WildCardFilterType
				// The first matching entry decides, so entry order matters: an earlier DENY wins
				// over a later ALLOW for the same element.
				return allow;
			} else if (isMedia(element)) {
				// media mode
				if (elementType.isAssignableFrom(getMediaType(element))) {
					return allow;
				}
			}
		}
		// No entry matched: if any ALLOW entry exists the list acts as a whitelist and rejects the
		// element; a list of only DENY entries (or an empty list) accepts it.
		return !hasAllowRestriction;
	}

	private boolean sourcesFilterAccepts(final StoreElement element) {
		// A remote element whose project has no matching remote configuration falls through and is
		// checked against the local "." constraint.
		if (StoreElements.isRemote(element)) {
			final RemoteProjectConfiguration projectConfiguration = getRemoteProjectConfiguration(element);
			if (projectConfiguration != null) {
				final String symName = projectConfiguration.getSymbolicName();
				final StoreElementFilter filter = getFilter(symName);
				// A remote project with no constraint of its own is not restricted by sources.
				return filter == null || filter.accept(element);
			}
		}
		// else -> Local Element
		final StoreElementFilter filter = getFilter(".");
		if (filter == null && Logging.isDebugEnabled(ReferenceTypeSelectionFilter.class)) {
			Logging.logDebug("A GomStorableLocalProjectEntry should always exist, no matter it is explicitly defined. @see implementations of GomProjectProvider.", ReferenceTypeSelectionFilter.class);
		}

		// Local elements need a constraint registered under "."; without one every local element
		// is rejected.
		return filter != null && filter.accept(element);
	}

	private static boolean hasUid(final StoreElement element) {
		// Content folders count as having a uid even when hasUid() is false.
		return element != null && element instanceof IDProvider && (((IDProvider)element).hasUid() || element instanceof ContentFolder);
	}

	private static boolean isMedia(final StoreElement element) {
		return element instanceof Media;
	}

	private static Class<? extends StoreElement> getMediaType(final StoreElement element) {
		if (isMedia(element)) {
			// Media type 0 maps to File and 1 to Picture; any other value yields null.
			final int mediaType = ((Media)element).getType();
			if (mediaType == 0) {
				return File.class;
			} else if (mediaType == 1) {
				return Picture.class;
			}
		}
		return null;
	}

	/**
	 * @param storeElement Store element in a remote project
	 * @return the remote project configuration of the given store element. {@code null} if there is
	 * 	no corresponding remote project configuration.
	 */
	private RemoteProjectConfiguration getRemoteProjectConfiguration(final StoreElement storeElement) {
		if (StoreElements.isRemote(storeElement)) {
			assert _project != null : "Project should not be null for StoreElement." + storeElement.getName();

			// Only the project this filter was built with is asked for its remote configurations;
			// the element's project is matched by name.
			final List<RemoteProjectConfiguration> configs = _project.getRemoteProjectConfigurations();
			for (RemoteProjectConfiguration projectConfig : configs) {
				if (storeElement.getProject().getName().equals(projectConfig.getProjectName())) {
					return projectConfig;
				}
			}
		}
		return null;
	}

	/**
	 * return the {@link GomFilterList filter entry list} of this {@link ReferenceTypeSelectionFilter}.
	 * changing this list will not change the filtering behavior
	 *
	 * @return the filter entry list
	 */
	@SuppressWarnings("UnusedDeclaration")
	private GomFilterList getFilterEntryList() {
		final GomFilterList filterEntryList = new GomFilterList();
		filterEntryList.addAll(_filterEntryList);
		return filterEntryList;
	}


	/**
	 * The allowed media types, if any are defined in this filter.
	 * <p/>
	 * Determined by the first allowed media, file or picture entry.
	 *
	 * @return the allowed {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType filter type},
	 * empty collection if none is defined in this filter.
	 */
	public Collection<GomFilterEntry.FilterType> getAllowedMediaTypesIfAny() {
		for (final GomFilterEntry filterEntry : _filterEntryList) {
			if (filterEntry.getEntryType() == GomFilterEntry.EntryType.ALLOW) {
				final GomFilterEntry.FilterType filterType = filterEntry.getType();
				if (GomFilterEntry.FilterType.MEDIA.equals(filterType)) {
					// An allowed MEDIA entry reports MEDIA, PICTURE and FILE. Only the first allowed
					// media, file or picture entry counts.
					return EnumSet.of(GomFilterEntry.FilterType.MEDIA, GomFilterEntry.FilterType.PICTURE, GomFilterEntry.FilterType.FILE);
				} else if (GomFilterEntry.FilterType.FILE.equals(filterType) ||
						GomFilterEntry.FilterType.PICTURE.equals(filterType)) {
					return EnumSet.of(filterType);
				}
			}
		}

		// An empty set means no media restriction was found.
		return Collections.emptySet();
	}

	/**
	 * Checks if the given <code>element</code> has a parent with the given <code>uid</code>.
	 *
	 * @param element the <code>IDProvider</code> to check for the parent <code>uid</code>
	 * @param uid     the uid to check for
	 * @return <code>true</code> if it has one, <code>false</code> otherwise
	 */
	public static boolean hasParentWithUid(final IDProvider element, final String uid) {
		IDProvider p = element.getParent();
		while (p != null) {
			// The uid check comes first because elements without a uid are passed over.
			if (p.hasUid() && p.getUid().equals(uid)) {
				return true;
			}
			p = p.getParent();
		}
		return false;
	}

	private static boolean hasParentWithName(final StoreElement element, final String name) {
		StoreElement p = element.getParent();
		while (p != null) {
			// Compared by name, so any ancestor with this name matches, at any depth.
			if (name.equals(p.getName())) {
				return true;
			}
			p = p.getParent();
		}
		return false;
	}

	/**
	 * A filter that allows store elements that conform with the sources of a {@link ProjectConstraint}.
	 * An element is accepted if it is itself a folder named in the sources, or if one of its parents
	 * is named in the sources.
	 */
	static class SourcesSelectionFilter extends StoreElementFilter {
		private static final long serialVersionUID = 0L;

		private final Map<Store.Type, List<String>> _sources;
		private final ProjectConstraint _constraint;
		private final boolean _folderBasedElementFilter;

		/**
		 * the default store folder definition, the "root" of each store
		 */
		private static final Map<Store.Type, List<String>> DEFAULT_GOM_STOREFOLDER_LIST = new EnumMap<Store.Type, List<String>>(Store.Type.class);

		static {
			DEFAULT_GOM_STOREFOLDER_LIST.put(Store.Type.PAGESTORE, Collections.singletonList("root"));
			DEFAULT_GOM_STOREFOLDER_LIST.put(Store.Type.CONTENTSTORE, Collections.singletonList("root"));
			DEFAULT_GOM_STOREFOLDER_LIST.put(Store.Type.MEDIASTORE, Collections.singletonList("root"));
			DEFAULT_GOM_STOREFOLDER_LIST.put(Store.Type.SITESTORE, Collections.singletonList("root"));
			DEFAULT_GOM_STOREFOLDER_LIST.put(Store.Type.TEMPLATESTORE, Collections.singletonList("root"));
			DEFAULT_GOM_STOREFOLDER_LIST.put(Store.Type.GLOBALSTORE, Collections.singletonList("root"));
		}


		/**
		 * Constructs a new {@link de.galbevo.firstspirit.store.access.ReferenceTypeSelectionFilter.SourcesSelectionFilter} with a given {@link ProjectConstraint}
		 */
		SourcesSelectionFilter(final ProjectConstraint constraint) {
			this(constraint, true);
		}

		/**
		 * Constructs a new {@link de.galbevo.firstspirit.store.access.ReferenceTypeSelectionFilter.SourcesSelectionFilter} with the specified {@link ProjectConstraint}
		 * and whether we use a folder based element filter or not
		 *
		 * @param constraint              the {@link ProjectConstraint} for this filter
		 * @param folderBasedElementFilter whether we use a folder based filter or not
		 */
		SourcesSelectionFilter(final ProjectConstraint constraint, final boolean folderBasedElementFilter) {
			_constraint = constraint;
			_folderBasedElementFilter = folderBasedElementFilter;
			_sources = sources();
		}

		/**
		 * @param element the element to be checked
		 * @return true if the given element is allowed by the sources
		 */
		@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
		@Override
		public boolean accept(final StoreElement element) {
			if (element == null) { return false; }

			// A constraint with no sources does not restrict. sources() never returns an empty
			// map, though, because it falls back to the defaults.
			if (_sources.isEmpty()) { return true; } // no sources -> allow

			final Store store = element.getStore();
			if (store == null) { return false; } // no store -> deny

			final Store.Type storeType = store.getType();
			final List<String> sourcesList = _sources.get(storeType);

			// accepted directly if the element is a folder named in the sources, or the store's root is a source
			if (sourcesList != null && (!_sources.containsKey(storeType) || (!sourcesList.contains(element.getName()) || !element.isFolder())) && !sourcesList.contains("root")) {
				// without folder based filtering an element named in the sources is accepted as well
				if (!_folderBasedElementFilter && _sources.containsKey(storeType) && sourcesList.contains(element.getName())) {
					return true;
				}

				if (_sources.containsKey(storeType)) {
					for (final String source : sourcesList) {
						// check if the given element has a parent or ancestor that is one of the allowed sources:
						// - elements with a uid are matched by the uid of a parent;
						// - elements in the content, global or template store are also matched by the name of a parent
						if ((hasUid(element) && hasParentWithUid((IDProvider)element, source))
								|| ((Store.Type.CONTENTSTORE.equals(storeType) || Store.Type.GLOBALSTORE.equals(storeType) || Store.Type.TEMPLATESTORE.equals(storeType)) && hasParentWithName(element, source))) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}

		/**
		 * return a mapping from store type to list of source store folders
		 */
		private Map<Store.Type, List<String>> sources() {
			final Map<Store.Type, List<String>> sources = new EnumMap<Store.Type, List<String>>(Store.Type.class);
			for (final GomStoreFolder entry : GomStoreFolderList.fromMap(_constraint.getSources())) {
				final Store.Type type = GomStoreFolder.getStoreType(entry.getStore());
				// Several folders of the same store are gathered in one list.
				if (sources.containsKey(type)) {
					sources.get(type).add(entry.getName());
				} else {
					final List<String> folders = new ArrayList<String>();
					folders.add(entry.getName());
					sources.put(type, folders);
				}
			}
			// Without any sources every store falls back to "root", so each store is open as a
			// whole.
			return sources.isEmpty() ? Collections.unmodifiableMap(DEFAULT_GOM_STOREFOLDER_LIST) : Collections.unmodifiableMap(sources);
		}
	}
}
