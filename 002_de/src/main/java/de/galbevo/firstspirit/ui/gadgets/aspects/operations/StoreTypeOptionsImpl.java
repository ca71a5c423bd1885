/*
 * Collects, for one store type, the folder UIDs that serve as navigation roots and the UIDs of
 * selectable elements, and exposes them through the constraint interfaces that the navigation and
 * selection filters read; SelectionSetup merges the selectable UIDs into its SelectionFilter.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Options and constraints for a single store type.
 */
class StoreTypeOptionsImpl implements ProjectOptions.StoreTypeOptions, NavigationFilter.StoreTypeConstraints, SelectionFilter.StoreTypeConstraints {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 2;

  private final Set<String> _navigatableFolders = new HashSet<>();
  private final Set<String> _selectableElements = new HashSet<>();
  /**
   * Transient, so it is null after deserialization; getTopLevelFolders recreates it empty on first
   * access.
   */
  private transient Set<IDProvider> _topLevelFolders;

  @Override
  public void addNavigatableFolders(final String... uids) {
    _navigatableFolders.addAll(Arrays.asList(uids));
  }

  @Override
  public Set<String> getNavigatableFolders() {
    // Returns the field itself, so callers that change this set change this object's constraints.
    return _navigatableFolders;
  }

  @Override
  public void addTopLevelFolders(IDProvider... folders) {
    getTopLevelFolders().addAll(Arrays.asList(folders));
  }

  @SuppressWarnings("WeakerAccess")
  public Set<IDProvider> getTopLevelFolders() {
    if(_topLevelFolders == null) {
      _topLevelFolders = new HashSet<>();
    }
    return _topLevelFolders;
  }

  @Override
  public void addSelectableElements(String... uids) {
    _selectableElements.addAll(Arrays.asList(uids));
  }

  @SuppressWarnings("WeakerAccess")
  public Set<String> getSelectableElements() {
    return _selectableElements;
  }
}
