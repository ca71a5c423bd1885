package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides which store elements may be selected, combining visibility, UID, type and per-project
 * store and folder constraints.
 */
public class SelectionFilter extends StoreElementFilter
{
    /**
     * Types to hide. Selectable types have precedence over these, i.e. a type that is also contained in the
     * selectable types is removed from this set.
     * If you change this field, make sure that no selectable types are contained in it!
     */
    private Set<Class<?>> _typesToHide;

    // Special value that denotes the local project
    public static final String LOCAL_PROJECT = ".";

    private static final long serialVersionUID = 3L;

    /**
     * Transient, since _projectAgent is only used for the construction but not for the filtering of this filter.
     */
    private final transient ProjectAgent _projectAgent;
    private final Map<String, ProjectFilter> _filters;
    /**
     * Shared with every ProjectFilter created by addProject, so later changes to this flag apply
     * to all of them.
     */
    private final AtomicBoolean _folderBasedFilter;
    private final AtomicBoolean _uidElementsOnly;
    private Set<? extends Class<?>> _selectableTypes;
    private Set<String> _selectableElements;
    private final boolean _useReleaseForLocalProject;

    /**
     * Constructor. Creates a non-release filter for the local project.
     *
     * @param projectAgent the project agent for retrieving the mappings for the remote projects.
     */
    public SelectionFilter(final ProjectAgent projectAgent)
    {
        this(projectAgent, false);
    }

    /**
     * Constructor. Creates a filter for the local project.
     *
     * @param projectAgent The project agent for retrieving the mappings for the remote projects
     * @param release whether the local project should be a filter for the release
     */
    public SelectionFilter(final ProjectAgent projectAgent, final boolean release)
    {
        _projectAgent = projectAgent;
        _filters = new HashMap<String, ProjectFilter>();
        _folderBasedFilter = new AtomicBoolean();
        _uidElementsOnly = new AtomicBoolean();
        _selectableTypes = Collections.emptySet();
        _useReleaseForLocalProject = release;
    }

    public void addProject(final String name, final ProjectConstraints constraints)
    {
        // Release mode from the constructor only applies to the local project; a remote project
        // configuration found below overrides it.
        boolean useRelease = LOCAL_PROJECT.equals(name) && _useReleaseForLocalProject;
        if (_projectAgent != null)
        {
            // check, whether the remote project uses the release
            final Map<String, RemoteProjectConfiguration> map = _projectAgent.getRemoteProjectConfigurations(null);
            final RemoteProjectConfiguration configuration = map.get(name);
            if (configuration != null)
            {
                useRelease = configuration.useRelease();
            }
        }
        // Adding the same name again replaces the earlier filter.
        _filters.put(name, new ProjectFilter(constraints, _folderBasedFilter, useRelease));
    }

    /**
     * Returns a filter where the given remote project's constraints act as the local project's,
     * for use from inside that project. Throws if the project was never added.
     */
    public SelectionFilter localize(final String remoteName)
    {
        final ProjectFilter filter = _filters.get(remoteName);
        if (filter == null)
        {
            throw new IllegalStateException("Unregistered project filter '" + remoteName + "'!");
        }

        final SelectionFilter copy = new SelectionFilter(_projectAgent, filter._useRelease);
        copy._filters.put(LOCAL_PROJECT, filter);
        // Flags are copied by value, so later changes on either filter do not reach the other; the
        // type and element sets are shared.
        copy._folderBasedFilter.set(_folderBasedFilter.get());
        copy._uidElementsOnly.set(_uidElementsOnly.get());
        copy._selectableTypes = _selectableTypes;
        copy._selectableElements = _selectableElements;
        copy._typesToHide = _typesToHide;
        return copy;
    }

    void setFolderBasedFilter(final boolean folderBasedFilter)
    {
        _folderBasedFilter.set(folderBasedFilter);
    }

    void setUidElementsOnly(final boolean uidElementsOnly)
    {
        _uidElementsOnly.set(uidElementsOnly);
    }

    void setSelectableTypes(final Set<? extends Class<?>> selectableTypes)
    {
        // Selectable types have precedence over excluded types.
        if ((_typesToHide != null) && (selectableTypes != null))
        {
            // Modifies the hide set in place, so the caller's set passed to setExcludedTypes
            // changes too.
            _typesToHide.removeAll(selectableTypes);
        }
        _selectableTypes = selectableTypes;
    }

    /**
     * Set the types to exclude.
     * <p>Note: Types that are also selectable are removed from them if the selectable types are not {@code null}.
     * @param typesToHide The types to exclude. May be {@code null}.
     */
    void setExcludedTypes(final Set<Class<?>> typesToHide)
    {
        // Selectable types have precedence over excluded types.
        if ((typesToHide != null) && (_selectableTypes != null))
        {
            typesToHide.removeAll(_selectableTypes);
        }
        _typesToHide = typesToHide;
    }

    /**
     * Add a list of elements that should be selectable. Elements not specified therein will not be selectable.
     *
     * @param selectableElements A list of the elements to make selectable
     */
    void addSelectableElements(final Set<String> selectableElements)
    {
        // A defensive copy; a null argument throws. An empty set means every UID is selectable.
        this._selectableElements = new HashSet<String>(selectableElements);
    }

    @Override
    public boolean accept(final StoreElement element)
    {
        if (!(element instanceof IDProvider))
        {
            return false;
        }

        if (!element.getPermission().canSee())
        {
            return false;
        }

        // filter for valid uids and selectable elements
        final IDProvider idProvider = (IDProvider) element;
        // Elements with a UID are only limited by the selectable UID set when that set is
        // non-empty.
        if (idProvider.hasUid())
        {
            final String uid = ((IDProvider) element).getUid();
            if (_selectableElements != null && !_selectableElements.isEmpty())
            {
                if (!_selectableElements.contains(uid))
                {
                    return false;
                }
            }
        }
        // filter for uid in hierarchy if disabled in case of non uid element (includes datasets!)
        else if (allowNonUidElement(idProvider)
                || !_folderBasedFilter.get() && !(idProvider instanceof ContentFolder) && !(idProvider instanceof Dataset))
        {
            return false;
        }

        // filter for valid element types
        if (!_selectableTypes.isEmpty())
        {
            if (!hasElementType(idProvider, _selectableTypes))
            {
                return false;
            }
        }

        // filter for project setups...
        final ProjectFilter filter = getProjectFilter(idProvider);
        // Elements of projects without a registered filter, or inaccessible remote projects, pass
        // unfiltered.
        return (filter == null) || filter.accept(idProvider);
    }

    private boolean allowNonUidElement(final IDProvider idProvider)
    {
        return (_uidElementsOnly.get()) && (!(idProvider instanceof Dataset));
    }

    private boolean hasElementType(final IDProvider element,
                                   final Iterable<? extends Class<?>> selectableTypes)
    {
        final Class<?> mediaType = getMediaType(element);

        for (Class<?> selectableType : selectableTypes)
        {

            // A direct type match is vetoed by hidden types, while a match through the media kind
            // is not.
            if (selectableType.isInstance(element) && !isInstanceOfHideType(element))
            {
                return true;
            }

            if (mediaType != null)
            {
                if (selectableType.isAssignableFrom(mediaType))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Checks whether an element is an instance of any class that contained
     * in the types to hide field.
     *
     * @param element the element to check
     * @return true iff the element is an instance of any class in the list.
     */
    private boolean isInstanceOfHideType(final IDProvider element)
    {
        if (_typesToHide == null)
        {
            return false;
        }

        for (final Class<?> type : _typesToHide)
        {
            if (type.isInstance(element))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps a medium to Picture or File by its type code so such types can be matched against
     * selectable types; other codes give null.
     */
    private static Class<?> getMediaType(final IDProvider element)
    {
        if (element instanceof Media)
        {
            // media type codes: 1 = picture, 0 = file
            final int type = ((Media) element).getType();
            if (type == Media.PICTURE)
            {
                return Picture.class;
            }
            else if (type == Media.FILE)
            {
                return File.class;
            }
        }
        return null;
    }

    private ProjectFilter getProjectFilter(final IDProvider idProvider)
    {
        final String name;
        if (StoreElements.isRemote(idProvider))
        {
            name = StoreElements.getRemoteProjectConfigurationName(idProvider);
            if (name == null)
            {
                // the project is not accessible; hence do not filter
                return null;
            }
        }
        else
        {
            name = LOCAL_PROJECT;
        }

        return _filters.get(name);
    }

    private static boolean isRelease(final Dataset dataset)
    {
        final Entity entity = dataset.getEntity();
        final Session session = entity.getSession();
        return session.isRelease();
    }

    private enum ParentType
    {
        NONE, UID, NAME
    }

    interface ProjectConstraints extends Serializable
    {
        Set<Store.Type> getStoreTypes();

        StoreTypeConstraints getStoreTypeConstraints(Store.Type storeType);
    }

    interface StoreTypeConstraints extends Serializable
    {
        Set<String> getNavigatableFolders();
    }

    private static class ProjectFilter implements Serializable
    {
        private static final long serialVersionUID = 3L;

        private final ProjectConstraints _constraints;
        private final AtomicBoolean _folderBasedFilter;
        private final boolean _useRelease;

        ProjectFilter(final ProjectConstraints constraints, final AtomicBoolean folderBasedFilter, final boolean useRelease)
        {
            this._constraints = constraints;
            this._folderBasedFilter = folderBasedFilter;
            this._useRelease = useRelease;
        }

        /**
         * Rejects elements without a store, or whose release state differs from the project's
         * mode; datasets are checked through their session.
         */
        public boolean accept(final IDProvider element)
        {
            final Store store = element.getStore();
            if (store == null)
            {
                return false;
            }

            // filter for release
            if ((element instanceof Dataset) && (_useRelease != isRelease((Dataset) element)))
            {
                return false;
            }
            else if (!(element instanceof Dataset) && _useRelease && !element.isInReleaseStore())
            {
                return false;
            }


            // filter for store types within the constraint
            final de.galbevo.firstspirit.access.store.Store.Type storeType = store.getType();
            final Set<Store.Type> types = _constraints.getStoreTypes();
            // A project without store type constraints accepts every store.
            if (types.isEmpty())
            {
                return true;
            }

            if (!types.contains(storeType))
            {
                return false;
            }

            // no constraints for this store type
            final StoreTypeConstraints storeTypeConstraints = _constraints.getStoreTypeConstraints(storeType);
            if (storeTypeConstraints == null)
            {
                return true;
            }

            final Set<String> navigatableFolders = storeTypeConstraints.getNavigatableFolders();
            if (navigatableFolders.isEmpty())
            {
                return true;
            }

            // with a folder based filter, only folder names are compared
            if (!_folderBasedFilter.get() || element.isFolder())
            {
                final String name = element instanceof Store ? element.getUid() : element.getName();
                if (navigatableFolders.contains(name))
                {
                    return true;
                }
            }
            // filter for valid parent
            final boolean doParentCheck =
                    (Store.Type.CONTENTSTORE.equals(storeType)) ||
                    (Store.Type.GLOBALSTORE.equals(storeType)) ||
                    (Store.Type.TEMPLATESTORE.equals(storeType));
            for (String folder : navigatableFolders)
            {

                final ParentType parentType = findParent(element, folder);
                if (ParentType.UID.equals(parentType))
                {
                    return true;
                }
                else if ((doParentCheck) && (ParentType.NAME.equals(parentType)))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Walks up to the root; a UID match wins immediately, while a name match is only
         * remembered in case no ancestor matches by UID.
         */
        ParentType findParent(final IDProvider element,
                              final String token)
        {
            ParentType lazyParentType = ParentType.NONE;
            for (IDProvider parent = element.getParent(); parent != null; parent = parent.getParent())
            {
                if ((parent.hasUid()) && (token.equals(parent.getUid())))
                {
                    return ParentType.UID;
                }
                else if (token.equals(parent.getName()))
                {
                    lazyParentType = ParentType.NAME;
                }
            }

            return lazyParentType;
        }
    }
}
