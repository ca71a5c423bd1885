/*
 * Decides whether a store element may be chosen as a reference target. It checks four things in
 * turn, and any failure rejects the element: the element's permission against a fixed permission
 * value, a source filter chosen by the element's project, that the element has a UID, and finally
 * an ordered list of ALLOW and deny type entries, where the first entry that matches decides. The
 * constructor builds the source filters once, one SourcesSelectionFilter per ProjectConstraint,
 * keyed by the constraint name. Remote elements are looked up by the symbolic name of their remote
 * project configuration and local ones under the key ".". The nested SourcesSelectionFilter limits
 * elements to named folders per store type.
 */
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
 * Filters Store elements based on a reference type list.
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED SE_BAD_FIELD")
public class ReferenceTypeSelectionFilter extends StoreElementFilter {

	private static final long serialVersionUID = 1L;
	/**
	 * A private copy of the caller's list, so later additions or removals on that list do not
	 * change this filter. Entry order matters, because accept returns at the first matching entry.
	 */
	private final GomFilterList _filterEntryList;
	/**
	 * Transient, so it is not written when the filter is serialized. It is used only to find the
	 * remote project configurations of remote elements.
	 */
	private final transient Project _project;
	/**
	 * Source filters keyed by constraint name. The key "." holds the filter that
	 * sourcesFilterAccepts uses for local elements. With null constraints this map stays empty, so
	 * no "." filter exists and every local element is rejected.
	 */
	private Map<String, StoreElementFilter> _filters = new HashMap<String, StoreElementFilter>();
	/**
	 * Passed to isAllowed on each element's permission before any other check.
	 */
	private final int _permissions;

	public ReferenceTypeSelectionFilter(final GomFilterList filterEntryList, final Iterable<ProjectConstraint> constraints, final Project project) {
		// Uses 1 as the permission value.
		this(filterEntryList, constraints, project, 1);
	}

	/**
	 * Constraints that share a name overwrite each other in the map, so only the last one with a
	 * given name takes effect.
	 */
	public ReferenceTypeSelectionFilter(final GomFilterList filterEntryList, final Iterable<ProjectConstraint> constraints, final Project project,
			final int permissions) {
		_permissions = permissions;
		_filterEntryList = new GomFilterList();
		_filterEntryList.addAll(filterEntryList);
		_project = project;
		if (constraints != null) {
			_filters = new HashMap<String, StoreElementFilter>();
			for (final ProjectConstraint constraint : constraints) {
				_filters.put(constraint.getName(), new SourcesSelectionFilter(constraint));
			}
		}
	}

	/**
	 * Builds a filter with one LOCAL constraint that limits the given store type to the UIDs of
	 * the given sources. Sources without a UID are skipped, so three sources, one of which lacks a
	 * UID, give a two-entry list.
	 */
	public static ReferenceTypeSelectionFilter createLocalSelectionFilter(final Project project,
			final GomFilterList filterEntryList, final Collection<IDProvider> sources, final Store.Type storeType) {
		final List<String> result = new ArrayList<String>(sources.size());
		for (final IDProvider source : sources) {
			if (source.hasUid()) {
				result.add(source.getUid());
			}
		}
		final Map<String, List<String>> map = new HashMap<String, List<String>>();
		map.put(storeType.getName(), result);
		// The name "." matches the key sourcesFilterAccepts looks up for non-remote elements,
		// which ties this constraint to local elements.
		final ProjectConstraint projectConstraint = ProjectConstraint.with(ProjectConstraint.Type.LOCAL, ".", "", map);
		return new ReferenceTypeSelectionFilter(filterEntryList, Collections.singletonList(projectConstraint), project);
	}

	private StoreElementFilter getFilter(final String projectSymName) {
		return _filters.get(projectSymName);
	}

	@Override
	public boolean accept(final StoreElement element) {
		if ((element == null) || (!element.getPermission().isAllowed(_permissions))) {
			return false;
		}
		if (!sourcesFilterAccepts(element)) {
			return false;
		}
		if (!hasUid(element)) {
			return false;
		}

		// Records whether the list holds any ALLOW entry. It matters only when no entry matched,
		// because the loop runs to its end only in that case.
		boolean hasAllowRestriction = false;
		for (final GomFilterEntry filterEntry : _filterEntryList) {
			final Class<?> elementType = filterEntry.getType().getType();
			final boolean allow = filterEntry.getEntryType() == GomFilterEntry.EntryType.ALLOW;
			hasAllowRestriction |= allow;
			// A blacklisted class is excluded from this entry's class match even when the entry
			// type is its supertype.
			final boolean blacklisted = filterEntry.getType().isBlacklisted(element.getClass());

			// An entry matches when its type is a supertype of the element's class and that class
			// is not blacklisted, or when the type is a registered wildcard type whose list covers
			// the element.
			if ((elementType.isAssignableFrom(element.getClass()) && !blacklisted)
					|| GomFilterEntry.FilterType.WildCardFilterTypesRegistry.isWildCardFilterType(elementType)
					&& GomFilterEntry.FilterType.WildCardFilterTypesRegistry.isAssignableFromWildCardList(element, elementType)) {
				return allow;
			} else if (isMedia(element) && elementType.isAssignableFrom(getMediaType(element))) {
				return allow;
			}
		}
		// Example: with entries [deny PageRef, allow Media], a Template matches neither entry and
		// is rejected because an ALLOW entry exists. With only deny entries, an unmatched element
		// is accepted.
		return !hasAllowRestriction;
	}

	/**
	 * A remote element with a matching configuration is checked against the filter under its
	 * project's symbolic name, and it passes when none is registered. Remote elements without a
	 * configuration and all local elements fall through to the "." filter, which must exist for
	 * them to pass.
	 */
	private boolean sourcesFilterAccepts(final StoreElement element) {
		if (StoreElements.isRemote(element)) {
			final RemoteProjectConfiguration projectConfiguration = getRemoteProjectConfiguration(element);
			if (projectConfiguration != null) {
				final String symName = projectConfiguration.getSymbolicName();
				final StoreElementFilter filter = getFilter(symName);
				return filter == null || filter.accept(element);
			}
		}
		final StoreElementFilter filter = getFilter(".");
		if (filter == null && Logging.isDebugEnabled(ReferenceTypeSelectionFilter.class)) {
			Logging.logDebug("A GomStorableLocalProjectEntry should always exist, no matter it is explicitly defined. @see implementations of GomProjectProvider.", ReferenceTypeSelectionFilter.class);
		}
		return filter != null && filter.accept(element);
	}
	
	/**
	 * A ContentFolder counts as having a UID even when hasUid is false, so such folders get past
	 * this check in accept.
	 */
	private static boolean hasUid(StoreElement element) {
		return (element != null) && (element instanceof IDProvider) && (((IDProvider) element).hasUid() || element instanceof ContentFolder);
	}

	private static boolean isMedia(StoreElement element) {
		return element instanceof Media;
	}

	/**
	 * Returns null for non-media elements and for media whose type is neither FILE nor PICTURE.
	 */
	private static Class<? extends StoreElement> getMediaType(StoreElement element) {
		if (isMedia(element)) {
			// media type 0 is a file, 1 is a picture
			final int mediaType = ((Media) element).getType();
			if (mediaType == Media.FILE) {
				return File.class;
			} else if (mediaType == Media.PICTURE) {
				return Picture.class;
			}
		}
		return null;
	}

	/**
	 * Compares the element's project name with the project names of this filter's project's remote
	 * configurations and returns the first match. Returns null when the element is not remote or
	 * when no configuration names its project.
	 */
	private RemoteProjectConfiguration getRemoteProjectConfiguration(final StoreElement storeElement) {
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

	private GomFilterList getFilterEntryList() {
		final GomFilterList filterEntryList = new GomFilterList();
		filterEntryList.addAll(_filterEntryList);
		return filterEntryList;
	}

	/**
	 * Deny entries and ALLOW entries of non-media types are skipped. When no media ALLOW entry
	 * exists, the result is an empty immutable set.
	 */
	public Collection<GomFilterEntry.FilterType> getAllowedMediaTypesIfAny() {
		for (GomFilterEntry filterEntry : _filterEntryList) {
			if (filterEntry.getEntryType() == GomFilterEntry.EntryType.ALLOW) {
				final GomFilterEntry.FilterType filterType = filterEntry.getType();
				// An ALLOW entry for MEDIA widens to MEDIA, PICTURE and FILE; only the first ALLOW
				// entry of a media kind decides the result.
				if (GomFilterEntry.FilterType.MEDIA.equals(filterType)) {
					return EnumSet.of(GomFilterEntry.FilterType.MEDIA, GomFilterEntry.FilterType.PICTURE, GomFilterEntry.FilterType.FILE);
				} else if (GomFilterEntry.FilterType.FILE.equals(filterType) || GomFilterEntry.FilterType.PICTURE.equals(filterType)) {
					return EnumSet.of(filterType);
				}
			}
		}
		return Collections.emptySet();
	}

	/**
	 * Starts at the direct parent, so the element's own UID is never compared. A parent without a
	 * UID is passed over and the walk goes on upward.
	 */
	public static boolean hasParentWithUid(final IDProvider element, final String uid) {
		IDProvider parent = element.getParent();
		while (parent != null) {
			if (parent.hasUid() && parent.getUid().equals(uid)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * The same upward walk as hasParentWithUid, but it compares names. The name argument must not
	 * be null because equals is called on it.
	 */
	private static boolean hasParentWithName(final StoreElement element, final String name) {
		StoreElement parent = element.getParent();
		while (parent != null) {
			if (name.equals(parent.getName())) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Restricts elements to the folders that one ProjectConstraint lists per store type. A listed
	 * source may match a folder name, an ancestor's UID or, in some stores, an ancestor's name.
	 */
	static class SourcesSelectionFilter extends StoreElementFilter {

		private static final long serialVersionUID = 0L;
		private final Map<Store.Type, List<String>> _sources;
		private final ProjectConstraint _constraint;
		/**
		 * When false, an element whose name is listed passes even if it is not a folder. The
		 * one-argument constructor sets it to true.
		 */
		private final boolean _folderBasedElementFilter;
		/**
		 * Used when a constraint lists no sources. Each of the six store types maps to "root",
		 * which accept treats as matching the whole store.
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
		
		SourcesSelectionFilter(final ProjectConstraint constraint) {
			this(constraint, true);
		}

		SourcesSelectionFilter(final ProjectConstraint constraint, boolean folderBasedElementFilter) {
			_constraint = constraint;
			_folderBasedElementFilter = folderBasedElementFilter;
			_sources = sources();
		}

		@Override
        @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST") 
		public boolean accept(final StoreElement element) {
			if (element == null) {
				return false;
			}
			if (_sources.isEmpty()) {
				return true;
			}
			// Elements without a store are rejected, because the store type selects which source
			// list applies.
			final Store store = element.getStore();
			if (store == null) {
				return false;
			}
			final Store.Type storeType = store.getType();
			final List<String> sourcesList = _sources.get(storeType);
			// Accepts an element when its store type has no entry, when it is a folder whose name
			// is listed, or when the list holds "root". Example: with {MEDIASTORE: [images]}, any
			// page store element passes because PAGESTORE has no entry, a folder named images
			// passes here, and a picture inside that folder is left to the ancestor check below.
			if ((sourcesList == null) || (((_sources.containsKey(storeType)) && ((sourcesList.contains(element.getName()) && (element.isFolder()))) || sourcesList.contains("root")))) {
				return true;
			} else if (!_folderBasedElementFilter && _sources.containsKey(storeType) && sourcesList.contains(element.getName())) {
				return true;
			} else if (_sources.containsKey(storeType)) { 
				for (String source : sourcesList) {
					// Passes if some listed source equals an ancestor's UID. In the content,
					// global and template stores, a listed source may also match an ancestor's
					// name.
					if ((hasUid(element) && hasParentWithUid((IDProvider) element, source)) || ((Store.Type.CONTENTSTORE.equals(storeType) || Store.Type.GLOBALSTORE.equals(storeType) || Store.Type.TEMPLATESTORE.equals(storeType)) && hasParentWithName(element, source))) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Groups the constraint's store folders by store type in the order they are listed. For
		 * example, folders a and b in the media store give [a, b] under MEDIASTORE. If no folders
		 * are listed, the default root-for-every-store map is returned.
		 */
		private Map<Store.Type, List<String>> sources() {
			final Map<Store.Type, List<String>> sources = new EnumMap<Store.Type, List<String>>(Store.Type.class);
			for (GomStoreFolder entry : GomStoreFolderList.fromMap(_constraint.getSources())) {
				final Store.Type type = GomStoreFolder.getStoreType(entry.getStore());
				if (sources.containsKey(type)) {
					sources.get(type).add(entry.getName());
				} else {
					final List<String> folders = new ArrayList<String>();
					sources.put(type, folders);
					folders.add(entry.getName());
				}
			}
			return sources.isEmpty() ? Collections.unmodifiableMap(DEFAULT_GOM_STOREFOLDER_LIST) : Collections.unmodifiableMap(sources);
		}
	}
}
