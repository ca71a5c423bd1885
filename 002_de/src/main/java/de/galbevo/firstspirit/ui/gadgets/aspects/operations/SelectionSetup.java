package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.ProjectAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Configure the selectable elements of a store tree.
 */
@SuppressWarnings({"unused", "Duplicates"})
public class SelectionSetup {

  // Linked map so projects are added to the filters in insertion order.
  private final Map<String, ProjectOptionsImpl> _projects = new LinkedHashMap<>();
  private String _title;
  private PreSelection _preSelection;
  private SelectUiType _uiType = SelectUiType.DIALOG;
  private boolean _multiSelect;
  private boolean _applyFilterFolderBased;
  private boolean _showDetail = true;
  private boolean _useReleaseForLocalProject = false;
  // Passed to the SelectionFilter by reference, so later addTypeToSelect calls still affect
  // filters already created.
  private final HashSet<Class<?>> _typesToSelect = new HashSet<>();
  private final Set<Class<?>> _typesToHide = new HashSet<>();
  private boolean _uidElementsOnly;
  private boolean _respectHidden;


  public String getTitle() {
    return _title;
  }

  public void setTitle(final String title) {
    _title = title;
  }

  /**
   * @return defines which element with which resolution can be pre-selected in the selection dialog.
   */
  public PreSelection getPreselection() {
    return _preSelection;
  }

  /**
   * @param projectName  the project name. Use {@code null} in case of the local project.
   * @param element  the element which will be selected by default
   * @param resolution  the resolution of the element
   */
  public void setPreselection(final String projectName, final IDProvider element, final Resolution resolution) {
    _preSelection = new PreSelection(projectName, element, resolution);
  }

  /**
   * @return {@code true} if it is possible to select multiple elements
   */
  public boolean getMultiSelect() {
    return _multiSelect;
  }

  /**
   * @param enable  {@code true} if it is possible to select multiple elements
   */
  public void setMultiSelect(boolean enable) {
    _multiSelect = enable;
  }

  /**
   * @param respectHidden  set to {@code true} if hidden contents have to be ignored.
   */
  public void setRespectHidden(final boolean respectHidden) {
    _respectHidden = respectHidden;
  }

  public Map<String, ProjectOptionsImpl> getProjects() {
    return _projects;
  }

  // A null name stands for the local project. Repeated calls return the same options for one name.
  public ProjectOptions addProject(String remoteProjectName) {
    if(remoteProjectName == null) {
      remoteProjectName = SelectionFilter.LOCAL_PROJECT;
    }
    ProjectOptionsImpl projectOptions = _projects.get(remoteProjectName);
    if(projectOptions == null) {
      projectOptions = new ProjectOptionsImpl();
      _projects.put(remoteProjectName, projectOptions);
    }
    return projectOptions;
  }

  public boolean applyFilterFolderBased() {
    return _applyFilterFolderBased;
  }

  public void applyFilterFolderBased(boolean folderBased) {
    _applyFilterFolderBased = folderBased;
  }

  public void applyFilterUidBased(final boolean uidBased) {
    _uidElementsOnly = uidBased;
  }

  public boolean applyFilterUidBased() {
    return _uidElementsOnly;
  }

  public SelectUiType getUiType() {
    return _uiType;
  }

  public void setUiType(SelectUiType uiType) {
    _uiType = uiType;
  }

  public boolean getShowDetail() {
    return _showDetail;
  }

  public void setShowDetail(boolean showDetail) {
    _showDetail = showDetail;
  }

  /**
   * @return {@code true} if only the release store is shown
   */
  public boolean isRelease() {
    return _useReleaseForLocalProject;
  }

  /**
   * Sets if only the release store is shown. If so, the {@link ProjectOptions} configurations are
   * applied to the release store.
   *
   * @param release  {@code true} if only the release store should be shown
   */
  public void setRelease(final boolean release) {
    _useReleaseForLocalProject = release;
  }

  /**
   * Creates a filter view matching this <code>SelectionSetup</code> instance, restricted to folders.
   * @param projectAgent the project agent
   * @return the filter instance
   */
  public NavigationFilter createDisplayFilter(final ProjectAgent projectAgent) {
    return createDisplayFilter(projectAgent, true);
  }

  /**
   * Creates a filter view matching this <code>SelectionSetup</code> instance.
   *
   * @param projectAgent   the project agent object to use
   * @param foldersOnly set to {@code true} to restrict the selection to folders and datasets only
   * @return the filter instance
   */
  public NavigationFilter createDisplayFilter(final ProjectAgent projectAgent, final boolean foldersOnly) {
    final NavigationFilter navigationFilter = new NavigationFilter(projectAgent, foldersOnly);
    navigationFilter.setRespectHidden(_respectHidden);
    navigationFilter.setRelease(_useReleaseForLocalProject);
    for(Entry<String, ProjectOptionsImpl> entry : this.getProjects().entrySet()) {
      navigationFilter.addProject(entry.getKey(), entry.getValue());
    }
    return navigationFilter;
  }

  /**
   * Creates a selection filter matching this <code>SelectionSetup</code> instance.
   * @param projectAgent the project agent
   * @return the filter instance
   */
  public SelectionFilter createSelectionFilter(final ProjectAgent projectAgent) {
    final SelectionFilter selectionFilter = new SelectionFilter(projectAgent, _useReleaseForLocalProject);
    selectionFilter.setFolderBasedFilter(applyFilterFolderBased());
    selectionFilter.setUidElementsOnly(applyFilterUidBased());
    selectionFilter.setSelectableTypes(_typesToSelect);
    // Must follow setSelectableTypes, because the selectable types are removed from the hidden set
    // here; this also strips them from this setup's own set.
    selectionFilter.setExcludedTypes(_typesToHide);

    for(Entry<String, ProjectOptionsImpl> entry : this.getProjects().entrySet()) {
      final String projectName = entry.getKey();
      final ProjectOptionsImpl projectOptions = entry.getValue();
      selectionFilter.addProject(projectName, projectOptions);

      final Set<Type> types = projectOptions.getStoreTypes();
      // UIDs from all store types of all projects go into one shared set, so a UID allowed in one
      // store is allowed in every store.
      for(Type type : types) {
        // Relies on the options returning StoreTypeOptionsImpl for every listed type; a null would
        // throw.
        StoreTypeOptionsImpl typeOptions = projectOptions.getStoreTypeConstraints(type);
        selectionFilter.addSelectableElements(typeOptions.getSelectableElements());
      }
    }

    return selectionFilter;
  }

  /**
   * @return the element types that have to be selectable wherever such restrictions are allowed
   */
  @SuppressWarnings("unchecked")
  public List<Class<? extends StoreElement>> createElementTypeConstraint() {
    if(!_typesToSelect.isEmpty()) {
      final List<Class<? extends StoreElement>> result = new ArrayList<>();
      for(Class<?> selectable : _typesToSelect) {
        if(StoreElement.class.isAssignableFrom(selectable)) {
          result.add((Class<? extends StoreElement>) selectable);
        }
      }
      if(!result.isEmpty()) {
        return result;
      }
    }
    // Null, not an empty list, when no selectable type is a StoreElement type.
    return null;
  }

  /**
   * @return a filter based on the selectable types and the hidden ones
   */
  public Filter<IDProvider> createHitlistFilter() {
    final HitlistFilter hitlistFilter = new HitlistFilter(_typesToSelect, _typesToHide);
    hitlistFilter.setRespectHidden(_respectHidden);
    return hitlistFilter;
  }

  /**
   * @param type -the type of the elements to be hidden, e.g. {@link de.galbevo.firstspirit.access.store.mediastore.Picture}
   */
  public void addTypeToHide(final Class<?> type) {
    _typesToHide.add(type);
  }

  /**
   * @param type -the type of the elements to be selectable, e.g. {@link de.galbevo.firstspirit.access.store.mediastore.Picture}
   */
  public void addTypeToSelect(final Class<?> type) {
    _typesToSelect.add(type);
  }

  /**
   * Represents the element that is selected by default.
   */
  public static class PreSelection {
    final IDProvider _element;
    final String _projectName;
    final Resolution _resolution;

    private PreSelection(final String projectName, final IDProvider element, final Resolution resolution) {
      super();
      _projectName = projectName;
      _element = element;
      _resolution = resolution;
    }

    public String getProjectName() {
      return _projectName;
    }

    public IDProvider getElement() {
      return _element;
    }

    public Resolution getResolution() {
      return _resolution;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("PreSelection");
      sb.append("{_projectName='").append(_projectName).append('\'');
      sb.append(", _element=").append(_element);
      sb.append(", _resolution=").append(_resolution);
      sb.append('}');
      return sb.toString();
    }
  }

  private static class HitlistFilter implements Filter<IDProvider> {
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1;

    private final Set<Class<?>> _typesToHide;
    private final Set<Class<?>> _typesToShow;
    private boolean _respectHidden;

    HitlistFilter(final Set<Class<?>> typesToShow, final Set<Class<?>> typesToHide) {
      super();
      _typesToShow = createSet(typesToShow);
      if(typesToHide != null && typesToShow != null) {
        // Changes the caller's hidden set as well as the copy made below.
        typesToHide.removeAll(typesToShow);
      }
      _typesToHide = createSet(typesToHide);
    }

    public void setRespectHidden(final boolean respectHidden) {
      _respectHidden = respectHidden;
    }

    private static Set<Class<?>> createSet(final Set<? extends Class<?>> types) {
      if(types == null) {
        return Collections.emptySet();
      }
      // upcast should be properly handled
      return new HashSet<>((Set) types);
    }

    public boolean accept(final IDProvider element) {
      if(_respectHidden && element instanceof Template) {
        final Template template = (Template) element;
        if(template.isHidden()) return false;
      }
      if(!_typesToHide.isEmpty()) {
        // Only elements of a hidden type are checked further; everything else passes.
        if(hasElementType(element, _typesToHide)) { // ask for the hidden types
          // Hidden elements are let back in only when they also match a shown type and are not a
          // direct instance of a hidden type.
          if(!_typesToShow.isEmpty() && hasElementType(element, _typesToShow) && !isHiddenType(element)) {
            return true;
          }
          return false;
        }
      }
      return true;
    }

    private static boolean hasElementType(final IDProvider element, final Iterable<Class<?>> types) {
      final Class<?> mediaType = getMediaType(element);
      for(Class<?> type : types) {
        if(type.isInstance(element)) { // try type
          return true;
        }
        else {
          if(mediaType != null && type.isAssignableFrom(mediaType)) {
            return true;
          }
        }
      }
      return false;
    }

    private boolean isHiddenType(IDProvider element) {
      for(Class<?> type : _typesToHide) {
        if(type.isInstance(element)) {
          return true;
        }
      }
      return false;
    }

    private static Class<?> getMediaType(IDProvider element) {
      if(element instanceof Media) {
        final int type = ((Media) element).getType();
        if(type == Media.PICTURE) { // picture
          return Picture.class;
        }
        else if(type == Media.FILE) { // file
          return File.class;
        }
      }
      return null;
    }
  }
}
