package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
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
 * The selection filter is used to control the visual selection.
 */
@SuppressWarnings({"JdkObsolete", "WeakerAccess", "unused"})
public class SelectionFilter extends StoreElementFilter {

  // Types hidden unless also listed as selectable; the setters keep this set free of selectable
  // types, so selectable always wins.
  private Set<Class<?>> _typesToHide;
  public final static String LOCAL_PROJECT = ".";

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 3;

  private final transient ProjectAgent _projectAgent;
  private final Map<String, ProjectFilter> _filters;
  // Held in an AtomicBoolean so every ProjectFilter made by addProject shares it and sees later
  // changes made through setFolderBasedFilter.
  private final AtomicBoolean _folderBasedFilter;
  private final AtomicBoolean _uidElementsOnly;
  private Set<? extends Class<?>> _selectableTypes;

  private Set<String> _selectableElements;
  private final boolean _useReleaseForLocalProject;

  public SelectionFilter(final ProjectAgent projectAgent) {
    this(projectAgent, false);
  }

  /**
   * @param projectAgent               the agent with which to provide project configuration and connections
   * @param useReleaseForLocalProject  true if the local project is in release version
   */
  public SelectionFilter(final ProjectAgent projectAgent, final boolean useReleaseForLocalProject) {
    super();
    _projectAgent = projectAgent;
    _filters = new HashMap<>();
    _folderBasedFilter = new AtomicBoolean();
    _uidElementsOnly = new AtomicBoolean();
    _selectableTypes = Collections.emptySet();
    _useReleaseForLocalProject = useReleaseForLocalProject;
  }

  /**
   * Adds restrictions on the project level.
   * A remote project-name attribute is equated with its configuration name which maps to a project server connection.
   * The local project must be referenced by {@link #LOCAL_PROJECT}.
   *
   * @param name         the project name associated with the remote project or {@link #LOCAL_PROJECT}
   * @param constraints  the constraints to apply
   *
   * @see ProjectOptions
   */
  public void addProject(final String name, final ProjectConstraints constraints) {
    // Default for the local project comes from the constructor flag; a remote configuration
    // registered under the same name overrides it below.
    boolean useRelease = LOCAL_PROJECT.equals(name) && _useReleaseForLocalProject;
    if(_projectAgent != null) {
      // Only a configuration whose name equals the given name counts; with no agent or no match
      // the default stays.
      final Map<String, RemoteProjectConfiguration> configurations =
          _projectAgent.getRemoteProjectConfigurations(null);
      final RemoteProjectConfiguration configuration = configurations.get(name);
      if(configuration != null) {
        useRelease = configuration.useRelease();
      }
    }
    // Adding the same name twice replaces the earlier filter.
    _filters.put(name, new ProjectFilter(constraints, _folderBasedFilter, useRelease));
  }

  /**
   * Reduces this filter to the specified remote-name.
   *
   * @param remoteName  the remote name of the project
   * @return the localized filter
   */
  public SelectionFilter localize(String remoteName) {
    // The copy keeps only this one project's filter, stored under LOCAL_PROJECT, so elements of
    // that project must look local to the copy to be matched.
    final ProjectFilter filter = _filters.get(remoteName);
    // Fails fast instead of returning a filter with no project rules, which would accept every
    // project.
    if(filter == null) {
      throw new IllegalStateException("Unregistered project filter '" + remoteName + "'!");
    }
    // The copy's release flag is the remote project's, not the local one's.
    final SelectionFilter copy = new SelectionFilter(_projectAgent, filter._useRelease);
    copy._filters.put(LOCAL_PROJECT, filter);
    copy._folderBasedFilter.set(_folderBasedFilter.get());
    copy._uidElementsOnly.set(_uidElementsOnly.get());
    // The type and UID sets are shared with the original rather than copied, so later changes to
    // either set are seen by both.
    copy._selectableTypes = _selectableTypes;
    copy._selectableElements = _selectableElements;
    copy._typesToHide = _typesToHide;
    return copy;
  }

  /**
   * @param folderBasedFilter  if {@code true}, connections from UID folders to selectable elements are taken <br/>
   *                           into account (all above remote nav-root)
   */
  void setFolderBasedFilter(final boolean folderBasedFilter) {
    _folderBasedFilter.set(folderBasedFilter);
  }

  /**
   * @param uidElementsOnly  if {@code true}, only elements with UIDs are selectable <br/>
   *                         Default is {@code false}
   */
  void setUidElementsOnly(final boolean uidElementsOnly) {
    _uidElementsOnly.set(uidElementsOnly);
  }

  /**
   * @param selectableTypes  the types that are selectable (classes inherited from {@link IDProvider} <br/>
   *                         The selection types will be logically <strong>ORed</strong> with each other and
   *                         <strong>ANDed</strong> with narrowing constraints that may be defined (see {@link #addProject}).
   */
  void setSelectableTypes(final Set<? extends Class<?>> selectableTypes) {
    // Puts back nothing: types that were selectable before stay removed from the hidden set after
    // the selectable set changes.
    if(_typesToHide != null && selectableTypes != null) {
      _typesToHide.removeAll(selectableTypes);
    }
    _selectableTypes = selectableTypes;
  }

  /**
   * @param typesToHide  the types that should be hidden (classes inherited from {@link IDProvider}. Will be overwritten by
   *                     {@link SelectionFilter#_selectableTypes}
   */
  void setExcludedTypes(final Set<Class<?>> typesToHide) {
    // Mutates the caller's set, so the passed set loses its selectable types too.
    if(typesToHide != null && _selectableTypes != null) {
      typesToHide.removeAll(_selectableTypes);
    }
    _typesToHide = typesToHide;
  }

  /**
   * @param selectableElements  the UIDs of the elements that are selectable
   */
  void addSelectableElements(final Set<String> selectableElements) {
    // Builds a new set on each call so a set that was handed out earlier is never changed in
    // place.
    final Set<String> merged = _selectableElements == null ? new HashSet<>() : new HashSet<>(_selectableElements);
    merged.addAll(selectableElements);
    _selectableElements = merged;
  }

  // Filter
  @Override
  public boolean accept(final StoreElement element) {
    if(!(element instanceof IDProvider)) return false;
    if(!element.getPermission().canSee()) return false;

    final IDProvider idProvider = (IDProvider) element;
    if(idProvider.hasUid()) {
      // handle selectable elements
      final String uid = ((IDProvider) element).getUid();
      // An empty or unset UID set means no UID restriction; otherwise the UID must be listed.
      if(_selectableElements != null && !_selectableElements.isEmpty() && !_selectableElements.contains(uid)) return false;
    }
    else {
      // Elements without UID are rejected when only UID elements are wanted (datasets excepted),
      // or, without folder-based filtering, unless they are content folders or datasets.
      if(allowNonUidElement(idProvider) ||
          !_folderBasedFilter.get() && !(idProvider instanceof ContentFolder) && !(idProvider instanceof Dataset) ) {
        return false;
      }
    }
    // handle selectable types
    if(!_selectableTypes.isEmpty()) {
      if(!hasElementType(idProvider, _selectableTypes)) {
        return false;
      }
    }
    final ProjectFilter projectFilter = getProjectFilter(idProvider);
    // Elements of projects with no registered filter pass.
    return projectFilter == null || projectFilter.accept(idProvider);
  }

  private boolean allowNonUidElement(final IDProvider idProvider) {
    // Datasets stay allowed even when only UID elements are wanted.
    return _uidElementsOnly.get() && !(idProvider instanceof Dataset);
  }

  private boolean hasElementType(final IDProvider element, final Iterable<? extends Class<?>> types) {
    final Class<?> mediaType = getMediaType(element);
    for(Class<?> type : types) {
      // A direct type match is vetoed by a hidden type; the media-type match below is not.
      if(type.isInstance(element) && !isInstanceOfHideType(element)) { // try type
        return true;
      }
      else if(mediaType != null && type.isAssignableFrom(mediaType)) { // try media type
        return true;
      }
    }
    return false;
  }

  private boolean isInstanceOfHideType(final IDProvider element) {
    if(_typesToHide == null) {
      return false;
    }
    for(Class<?> type : _typesToHide) {
      if(type.isInstance(element)) {
        return true;
      }
    }
    return false;
  }

  // Maps a media's type code to Picture or File so type checks can match on it; other codes yield
  // null.
  private static Class<?> getMediaType(IDProvider element) {
    if(element instanceof Media) {
      final int type = ((Media) element).getType();
      if(type == 1) { // picture
        return Picture.class;
      }
      else if(type == 0) { // file
        return File.class;
      }
    }
    return null;
  }

  private ProjectFilter getProjectFilter(final IDProvider idProvider) {
    final String name;
    if(StoreElements.isRemote(idProvider)) {
      name = StoreElements.getRemoteProjectConfigurationName(idProvider);
      // A remote element whose configuration name is unknown gets no project filter and is
      // therefore accepted.
      if(name == null) {
        return null;
      }
    }
    else {
      name = SelectionFilter.LOCAL_PROJECT;
    }
    return _filters.get(name);
  }

  private enum ParentType {
    NONE,
    UID,
    NAME
  }

  private static boolean isRelease(final Dataset dataset) {
    final Entity entity = dataset.getEntity();
    final Session session = entity.getSession();
    return session.isRelease();
  }

  /**
   * Takes care of filtering elements for individual projects.
   */
  @SuppressWarnings("Duplicates")
  private static class ProjectFilter implements Serializable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 3;

    private final ProjectConstraints _constraints;
    private final AtomicBoolean _folderBasedFilter;
    private final boolean _useRelease;

    ProjectFilter(final ProjectConstraints constraints, final AtomicBoolean folderBasedFilter, final boolean useRelease) {
      super();
      _constraints = constraints;
      _folderBasedFilter = folderBasedFilter;
      _useRelease = useRelease;
    }

    public boolean accept(final IDProvider element) {
      final Store store = element.getStore();
      if(store == null) return false;
      // Datasets must come from a session whose release state equals the filter's, both ways;
      // other elements are only checked when release is wanted.
      if(element instanceof Dataset && _useRelease != isRelease((Dataset) element)) {
        return false;
      }
      if(!(element instanceof Dataset) && _useRelease && !element.isInReleaseStore()) {
        return false;
      }

      final Type storeType = store.getType();
      final Set<Type> storeTypes = _constraints.getStoreTypes();
      // No store types configured means every store is allowed.
      if(storeTypes.isEmpty()) {
        return true;
      }

      if(!storeTypes.contains(storeType)) {
        return false;
      }
      else {
        final StoreTypeConstraints constraints = _constraints.getStoreTypeConstraints(storeType);
        // A listed store type without constraints, or with no folders, is unrestricted.
        if(constraints == null) {
          return true;
        }
        final Set<String> folders = constraints.getNavigatableFolders();
        if(folders.isEmpty()) {
          return true;
        }

        // In folder-based mode only folders may match by their own name; other elements need a
        // matching parent.
        if(_folderBasedFilter.get() &&!element.isFolder()) {
          // do nothing
        }
        else {
          // A store is matched by its UID, other elements by their name.
          final String name = element instanceof Store ? element.getUid() : element.getName();
          if(folders.contains(name)) {
            return true;
          }
        }

        // Name matches on parents only count in these stores; in others a parent must match by
        // UID.
        final boolean doParentCheck = Type.CONTENTSTORE.equals(storeType) ||
                                      Type.GLOBALSTORE.equals(storeType) ||
                                      Type.TEMPLATESTORE.equals(storeType);
        for(String folder : folders) {
          final ParentType parentType = findParent(element, folder);
          if(ParentType.UID.equals(parentType)) {
            return true;
          }
          if(doParentCheck && ParentType.NAME.equals(parentType)) {
            return true;
          }
        }
      }
      // not found
      return false;
    }

    /**
     * Tries to find a parent folder with the given UID.
     * Falls back to name-based evaluation.
     *
     * @param element  the element to start from
     * @param token     the value to match
     * @return the parent folder type or NONE
     */
    ParentType findParent(final IDProvider element, final String token) {
      // A name match is only remembered, since a UID match higher up takes precedence; the whole
      // chain to the root is walked.
      ParentType lazyType = ParentType.NONE;
      IDProvider parent = element.getParent();
      while(parent != null) {
        if(parent.hasUid() && token.equals(parent.getUid())) {
          return ParentType.UID;
        }
        if(token.equals(parent.getName())) {
          lazyType = ParentType.NAME;
        }
        parent = parent.getParent();
      }
      return lazyType;
    }
  }

  /**
   * Represents the constraints of the project under which all store related selection rules are applied.
   */
  interface ProjectConstraints extends Serializable {
    /**
     * @return the store types for which rules are defined.
     */
    Set<Type> getStoreTypes();
    /**
     * @param storeType  the store-type as defined in {@link #getStoreTypes()}
     * @return the specific constraint for the given store-type or {@code null} if none was defined.
     */
    StoreTypeConstraints getStoreTypeConstraints(Type storeType);
  }

  /**
   * Represents restrictions in a specific store under which all element related selection rules are applied.
   */
  interface StoreTypeConstraints extends Serializable {
    /**
     * @return the UIDs which are considered "root" when navigating within a store.
     */
    Set<String> getNavigatableFolders();
  }

}
