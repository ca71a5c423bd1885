package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IDProvider.UidType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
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
 * Maps a project symbolic name, "." for the local project, to a per-project display filter; an
 * element must pass its own filter and that of its project.
 */
@findbugs.SuppressWarnings({"SE_TRANSIENT_FIELD_NOT_RESTORED", "SE_BAD_FIELD"})
public class ProjectDisplayFilterImpl extends StoreElementFilter implements ProjectDisplayFilter
{
	private static final long serialVersionUID = 1L;

  /**
   * symname to filter
   */
	private final Map<String, StoreElementFilter> _filter;
  // Transient, so after deserialization the project is null and the remote configuration lookups
  // below no longer find anything.
  private final transient Project _project;

	/**
	 * Constructor.
	 *
	 * @param project remote configurations; may be null;
	 * @param constraints the project constraints. not null;
	 */
	public ProjectDisplayFilterImpl(final Project project, final Iterable<ProjectConstraint> constraints)
	{
		this(project, constraints, null);
	}

	/**
	 * Constructor.
	 *
	 * @param project remote configurations; may be null;
	 * @param constraints the project constraints. not null;
	 * @param fallbackStoreTypesIfEmpty a list of store types used for constraints which provide an empty list of folders.
	 * can be null: all store types will be allowed, then.
	 */
	public ProjectDisplayFilterImpl(final Project project, final Iterable<ProjectConstraint> constraints, final Collection<Type> fallbackStoreTypesIfEmpty)
	{
		super();
		_filter = new HashMap<String, StoreElementFilter>();
		_project = project;

		for (final ProjectConstraint constraint : constraints)
		{
      final StoreElementFilter filter;
      // An empty fallback collection is treated like null, because EnumSet.copyOf throws on an
      // empty non-EnumSet collection.
      if (fallbackStoreTypesIfEmpty != null && !fallbackStoreTypesIfEmpty.isEmpty())
	{
        filter = createFilter(constraint, EnumSet.copyOf(fallbackStoreTypesIfEmpty));
      } else {
		filter = createFilter(constraint);
      }
			// A second constraint with the same name replaces the filter of the first.
			_filter.put(constraint.getName(), filter);
		}
	}

  /**
   * Returns ProjectDisplayFilter for filtering only the local store elements beneath the supplied source folders
   * @param project
   * @param sources
   * @param storeType
   * @return ProjectDisplayFilterImpl
   */
  public static ProjectDisplayFilterImpl createLocalDisplayFilter(final Project project, final Collection<IDProvider> sources, final Type storeType)
  {
    final List<String> result = new ArrayList<String>(sources.size());
    for (final IDProvider source: sources)
    {
      // A Store source is stored as "root", which SourcesDisplayFilter treats as selecting every
      // folder.
      result.add(source instanceof Store ? "root" : source.getName());
    }

    final Map<String, List<String>> map = new HashMap<String, List<String>>();
    map.put(storeType.getName(), result);
    // "." names the local project, matching the lookup in accept and getStoreTypes.
    final ProjectConstraint projectConstraint = ProjectConstraint.with(ProjectConstraint.Type.LOCAL, ".", "", map);
    return new ProjectDisplayFilterImpl(project, Collections.singletonList(projectConstraint));
  }

  /**
	 * creates a filter for the given constraint.
	 *
	 * @param constraint the constraint.
	 * @return a filter for the constraint
	 */
	private static StoreElementFilter createFilter(final ProjectConstraint constraint)
	{
		return new GomProjectDisplayFilter(constraint);
	}


  /**
   * creates a filter for the given constraint, using the supplied store types as fallback.
   *
   * @param constraint the constraint.
   * @param fallbackStoreTypesIfEmpty store types used as fallback
   * @return a filter for the constraint
   */
  private static StoreElementFilter createFilter(
      final ProjectConstraint constraint,
      final Set<Type> fallbackStoreTypesIfEmpty)
  {
    return new GomProjectDisplayFilter(constraint, fallbackStoreTypesIfEmpty);
  }

  /**
	 * returns the filter for a project.
	 *
	 * @param projectSymName the symname of the project.
	 * @return a filter for this project
	 */
	private StoreElementFilter getFilter(final String projectSymName)
	{
		return _filter.get(projectSymName);
	}

	//----------------------------------------------------------------------------------
  @Override
  public Set<Type> getStoreTypes(final String projectSymName)
	{

		// Null or empty symname means the local project ".".
		final String symName = projectSymName == null || "".equals(projectSymName) ? "." : projectSymName;
		final StoreElementFilter filter = _filter.get(symName);
		// An unknown symname is a usage error, so this throws rather than returning no types.
		if (filter == null)
		{
			throw new IllegalStateException("Filter for symname=" + projectSymName + " not found." +
				" possible symnames are " + Arrays.toString(_filter.keySet().toArray()) + '.');
		}

    // The cast holds because the constructor only stores GomProjectDisplayFilter instances.
    return ((ProjectDisplayFilter) filter).getStoreTypes(symName);
	}

	/**
	 * @param storeElement storeElement
	 * @return the remote project configuration of the store element, null otherwise. !!!Attention 'this.project' has to be not null!!!
	 */
	public RemoteProjectConfiguration getRemoteProjectConfiguration(final StoreElement storeElement)
	{
		// Returns null for local elements and for remote ones whose project has no matching
		// configuration.
		if (StoreElements.isRemote(storeElement))
		{
			assert (_project != null) : "Project should not be null for StoreElement." + storeElement.getName();

			final List<RemoteProjectConfiguration> configs = _project.getRemoteProjectConfigurations();

			for (final RemoteProjectConfiguration projectConfig : configs)
			{
				if (storeElement.getProject().getName().equals(projectConfig.getProjectName()))
				{
					return projectConfig;
				}
			}
		}
		return null;
	}

	/**
	 * @param remoteName remote name
	 * @return the remote project configuration for the given name
	 */
	public RemoteProjectConfiguration getRemoteProjectConfiguration(final String remoteName)
	{
    RemoteProjectConfiguration config = null;
    // With no project, every name is reported as not found.
    if (_project != null)
    {
       config = _project.getRemoteProjectConfiguration(remoteName);
    }

    if (config == null)
		{
			throw new IllegalArgumentException("Remote project '" + remoteName + "' not found!");
		}

		return config;
	}

	//----------------------------------------------------------------------------------

	@Override
	public boolean accept(final StoreElement element)
	{
		if (element == null)
		{
			return false;
		}

		// Invisible elements are rejected before any constraint is checked.
		if (element.hasPermissions() && !element.getPermission().canSee())
		{
			return false;
		}

    // accept the element if the element's own filter and the filter of its project both match
		final StoreElementFilter storeElementFilter = StoreElements.getFilter(element);
		assert storeElementFilter != null : "StoreElements.getFilter(element) should not be null for element '" + element.getName() + '\'';

    // A remote element with a known configuration uses its project's filter; otherwise it falls
    // through to the local "." filter.
    if (StoreElements.isRemote(element))
		{
			final RemoteProjectConfiguration projectConfiguration = getRemoteProjectConfiguration(element);
			if (projectConfiguration != null)
			{
				final String symName = projectConfiguration.getSymbolicName();
				final StoreElementFilter filter = getFilter(symName);
				// No constraint for this project means only the element's own filter applies.
				if (filter == null)
				{
          return storeElementFilter.accept(element);
				}
				return Filter.Util.and(new Filter[]{filter, storeElementFilter}).accept(element);
			}
		}

		final StoreElementFilter filter = getFilter(".");
		if (filter == null)
		{
      return storeElementFilter.accept(element);
		}
		return Filter.Util.and(new Filter[]{filter, storeElementFilter}).accept(element);
	}

  //---------------------------------------------------------------------------------------------

  /**
   * check for a project.
   */
  private static class GomProjectDisplayFilter extends StoreElementFilter implements ProjectDisplayFilter
  {
    private static final long serialVersionUID = 2L;

    private final ProjectConstraint _constraint;
    private final StoreTypeDisplayFilter _storesFilter;
    private final StoreElementFilter _sourcesFilter;

    private GomProjectDisplayFilter(final ProjectConstraint constraint)
    {
      this(constraint, null);
    }

    private GomProjectDisplayFilter(final ProjectConstraint constraint, final Set<Type> fallbackStoreTypesIfEmpty)
    {
      super();
      _constraint = constraint;
      _storesFilter = new StoreTypeDisplayFilter(_constraint, fallbackStoreTypesIfEmpty);
      _sourcesFilter = new SourcesDisplayFilter(_constraint);
    }

    @Override
    public boolean accept(StoreElement element)
    {
      return Filter.Util.and(new Filter[]{_storesFilter, _sourcesFilter}).accept(element);
    }

    @Override
    public Set<Type> getStoreTypes(String projectSymName)
    {
      return _storesFilter.storeTypes();
    }
  }

  /**
   * returns true if a element belongs to one of the selected stores.
   */
  public static class StoreTypeDisplayFilter extends StoreElementFilter
  {
    private static final long serialVersionUID = 1L;
    /**
     * Transient and derived from the constraint in the constructor; it is null after
     * deserialization, so accept derives the types again from the constraint then.
     */
    private final transient Set<Type> _storeTypes;
    private final ProjectConstraint _constraint;
    private final Set<Type> _fallbackTypes;

    /**
     * creates a filter.
     *
     * @param constraint the constraint.
     * @param types the list of types used as fallback, for the case the selection is empty.
     * the method will check if types contains a selection already. when types == null, no
     * check will be made.
     */
    public StoreTypeDisplayFilter(final ProjectConstraint constraint, final Collection<Type> types)
    {
      super();
      _constraint = constraint;
      _fallbackTypes = types != null ? EnumSet.copyOf(types) : null;
      _storeTypes = storeTypes();
    }

    @Override
    public boolean accept(final StoreElement element)
    {
      // An empty type set accepts every store.
      final Set<Type> storeTypes = _storeTypes != null ? _storeTypes : storeTypes();
      return storeTypes.isEmpty() || storeTypes.contains(element.getStore().getType());
    }

	/**
	 * Result order: no sources and no fallback gives all store types; no sources with a fallback
	 * gives the fallback types; otherwise the selected stores.
	 */
	private Set<Type> storeTypes()
	{
		final Set<Type> result = EnumSet.noneOf(Type.class);
		for (final GomStoreFolder folder : GomStoreFolderList.fromMap(_constraint.getSources()))
		{
			final Type type = GomStoreFolder.getStoreType(folder.getStore());
			result.add(type);
		}
	     if (result.isEmpty() && (_fallbackTypes == null || _fallbackTypes.isEmpty())) {
	         return EnumSet.allOf(Type.class);
	     } else if (result.isEmpty()) {
	         return Collections.unmodifiableSet(_fallbackTypes);
	     } else {
			return result;
	     }
	}
  }

  /**
   * Returns only true if the element belongs to one of the selected sources (subtrees).
   */
  @findbugs.SuppressWarnings("SE_BAD_FIELD")
  private static class SourcesDisplayFilter extends StoreElementFilter
  {
    private static final long serialVersionUID = 1L;
    private final Map<Type, List<String>> _sources;
    private final ProjectConstraint _constraint;
    /**
     * Lazily filled cache per store type of names lying on the path to an allowed folder; computed
     * once and never refreshed.
     */
    private final Map<Type, Set<String>> _parentPathMap;

    /**
     * creates a filter.
     *
     * @param constraint the constraint.
     */
    private SourcesDisplayFilter(final ProjectConstraint constraint)
    {
      super();

      _constraint = constraint;
      _sources = new EnumMap<Type, List<String>>(Type.class);
      // Groups the selected folder names by store type, keeping duplicates.
      for (final GomStoreFolder entry : GomStoreFolderList.fromMap(_constraint.getSources()))
      {
        final Type storeType = GomStoreFolder.getStoreType(entry.getStore());
        if (_sources.containsKey(storeType))
        {
          _sources.get(storeType).add(entry.getName());
        }
        else
        {
          final List<String> folders = new ArrayList<String>();
          _sources.put(storeType, folders);
          folders.add(entry.getName());
        }
      }
      _parentPathMap = new EnumMap<Type, Set<String>>(Type.class);
    }

    /**
     * Returns only true if the element belongs to one of the selected sources (subtrees). If "root" has
     * been selected, all folders are allowed.
     * @param element element
     * @return true if the given folder should be accepted by the filter
     */
    @Override
    public boolean accept(final StoreElement element)
    {
      // only folders are accepted
      if (!element.isFolder() || element instanceof Content2)
      {
        return false;
      }

      // no sources defined (should not happen), everything allowed
      if (_sources.isEmpty())
      {
        return true;
      }

      final Type type = element.getStore().getType();
      final List<String> sources = _sources.get(type);
      // no sources defined for this store type, everything allowed
      if (sources == null)
      {
        return true;
      }

      // exact match or root selected?
      if (_sources.containsKey(type) && sources.contains(element.getName())
          || sources.contains("root"))
      {
        return true;
      }

      // legacy behavior: check if a parent of element was defined as root
      if (_sources.containsKey(type) && (element instanceof IDProvider && isChildOf(sources, (IDProvider) element)))
      {
        return true;
      }

      // otherwise check the parent path
      return isInParentPath(element, sources, type);
    }

    /**
     * Returns true if the element belongs to one of the root elements
     * @param element element
     * @param sources sources
     * @param type type
     * @return true if the given folder should be accepted by the filter
     */
    private boolean isInParentPath(final StoreElement element, final Iterable<String> sources, final Type type)
    {
      final UserService userService = element.getProject().getUserService();
      final UidType uidType = getFolderUidType(type);
      final String elementName = element.getName();

      // check if the node is in the subtree of (one of) the sources node
      for (final String source: sources)
      {
        // A source is resolved as a folder UID in the store, not through its release state.
        final IDProvider idProvider = userService.getStore(type, false).getStoreElement(source, uidType);
        if (idProvider != null)
        {
          if (_isChildOf(elementName, idProvider))
          {
            return true;
          }
          continue;
        }
        else
        {
          // For media, page and site stores an unresolved source is skipped; for content, global
          // and template stores the loop ends here on the first unresolved source.
          if (!Type.CONTENTSTORE.equals(type) && !Type.GLOBALSTORE.equals(type) && !Type.TEMPLATESTORE.equals(type))
          {
            continue;
          }
        }

        // one of the root folder name may point to an existing folder in the given store
        return hasParentWithName(element, source) || hasAllowedChild(element);
      }
      return false;
    }

    /**
     * Returns true if one of the parents (excluding the node itself) of the given node has the given name
     * @param element
     * @param name
     */
    private static boolean hasParentWithName(final StoreElement element, final String name)
    {
      StoreElement current = element.getParent();
      while (current != null)
      {
        if (name.equals(current.getName()))
        {
          return true;
        }

        current = current.getParent();
      }

      return false;
    }

    /**
     * Returns true if the node lies in the parent path of a predefined folder
     * @param element
     */
    private boolean hasAllowedChild(final StoreElement element)
    {
      final Type type = element.getStore().getType();
      Set<String> pathNames = _parentPathMap.get(type);
      if (pathNames == null)
      {
        // Built once per store type from a full scan of the store; later changes to the store are
        // not seen.
        pathNames = new HashSet<>();
        _parentPathMap.put(type, pathNames);

        final Collection<String> definedAllowedFolderNames = _sources.get(type);
        final Class<? extends StoreElement> folderType = getFolderType(type);

        // Collect all parent path names of folders with one of the names of
        // the definedAllowedFolderNames
        scanChildren(element.getStore(), pathNames, definedAllowedFolderNames, folderType);
      }

      return pathNames.contains(element.getName());
    }

    /**
     * Browses through the stores children and adds the name of all parent paths of folders
     * with name in definedAllowedFolderNames to allowedNames.
     * @param element current element
     * @param allowedNames collector for allowed parent path names
     * @param definedAllowedFolderNames names of folders select
     * @param folderType class type for accepted folders
     */
    private static void scanChildren(final StoreElement element, final Set<String> allowedNames, final Collection<String> definedAllowedFolderNames,
        final Class<? extends StoreElement> folderType)
    {
      for (final StoreElement child: element.getChildren())
      {
        // Recursion stops at a matching folder, so folders nested below it are not scanned.
        if (folderType.isAssignableFrom(child.getClass()) && definedAllowedFolderNames.contains(child.getName()))
        {
          // names into set if it's a folder with allowed name
          addParentNames(allowedNames, child);
        }
        else
        {
          // if not, the parent path names could contain allowed names, too
          scanChildren(child, allowedNames, definedAllowedFolderNames, folderType);
        }
      }
    }

    /**
     * Adds the folder's own name and every ancestor's name up to the store root, so names are
     * matched, not identities.
     */
    private static void addParentNames(final Set<String> allowedNames, StoreElement child)
    {
      while (child != null)
      {
        allowedNames.add(child.getName());
        child = child.getParent();
      }
    }

    /**
     * @param allowedParents allowed parents
     * @param childToTest child to test
     */
    private static boolean isChildOf(final Iterable<String> allowedParents, final IDProvider childToTest)
    {
      for (final String parentUid : allowedParents)
      {
        if (_isChildOf(parentUid, childToTest))
        {
          return true;
        }
      }
      return false;
    }

    /**
     * @param parentUid parent uid
     * @param childToTest child to test
     */
    private static boolean _isChildOf(final String parentUid, final IDProvider childToTest)
    {
      IDProvider parent = childToTest.getParent();
      // The walk stops at the first ancestor without a UID, so UIDs above it are never compared.
      while (parent != null && parent.hasUid())
      {
        if (parentUid.equals(parent.getUid()))
        {
          return true;
        }

        parent = parent.getParent();
      }
      return false;
    }

    /**
     * @param type type
     */
    private static UidType getFolderUidType(final Type type)
    {
      switch (type)
      {
        case MEDIASTORE:
          return UidType.MEDIASTORE_FOLDER;
        case PAGESTORE:
          return UidType.PAGESTORE;
        case SITESTORE:
          return UidType.SITESTORE_FOLDER;
        case CONTENTSTORE:
          return UidType.CONTENTSTORE;
        case TEMPLATESTORE:
          return UidType.TEMPLATESTORE;
        case GLOBALSTORE:
          return UidType.GLOBALSTORE;
        default:
          throw new IllegalArgumentException("Unknown Store.Type '" + type + '\'');
      }
    }

    /**
     * @param storeType type
     */
    private static Class<? extends StoreElement> getFolderType(final Type storeType)
    {
      switch (storeType)
      {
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
