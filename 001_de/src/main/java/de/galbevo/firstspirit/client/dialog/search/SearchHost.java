package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.dialog.UserCompareMode;

import javax.swing.JComponent;

/**
 * Callbacks from the search dialog to the component that opened it.
 */
public interface SearchHost {

  SpecialistsBroker getSpecialistsBroker();

  void select();

  boolean isMultiSelectionEnabled();

  /**
   * Adopts a selection from the search dialog to restore selection for the previous dialog
   * @param selectionProvider provider
   */
  void adoptSelection(SelectionProvider selectionProvider);

  /**
   * Should the selection be present as a tab.
   * @return whether the selection is shown as a tab
   */
  boolean isSelectionTabEnabled();

  ViewMode getViewMode();

  void setViewMode(ViewMode viewMode);

  SortSettings getSortSettings();

  JComponent getElementTabbedView();

  public static enum ViewMode {
    LIST, THUMBNAILS
  }

  /**
   * Defaults are sorting by name ascending, with users compared by login.
   */
  public static class SortSettings {

    private SortCriterion _sortCriterion = SortCriterion.NAME;
    private boolean _ascending = true;
    private UserCompareMode _userCompareMode = UserCompareMode.LOGIN;

    public SortCriterion getSortCriterion() {
      return _sortCriterion;
    }

    public void setSortCriterion(SortCriterion sortCriterion) {
      _sortCriterion = sortCriterion;
    }

    public boolean isAscending() {
      return _ascending;
    }

    public void setAscending(boolean ascending) {
      _ascending = ascending;
    }

    public UserCompareMode getUserCompareMode() {
      return _userCompareMode;
    }

    public void setUserCompareMode(UserCompareMode userCompareMode) {
      this._userCompareMode = userCompareMode;
    }

  }

}
