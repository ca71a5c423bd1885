/*
 * Defines a user-picking component: access to its table and model, the selected user or users,
 * search settings (text, enabled, sort order, direction), multi-select, and entry points for OK,
 * cancel, starting, aborting and finishing a search.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;

import java.util.List;

import javax.swing.JTable;

public interface ChooseUserComponent {

  JTable getUserTable();

  ChooseUserComponentImpl.UserListTableModel getUserModel();

  User getSelectedUser();

  User[] getSelectedUsers();

  boolean isSearchEnabled();

  void setSearchEnabled(boolean flag);

  String getSearchText();

  void setSearchText(final String name);

  boolean isAscending();

  void setAscending(final boolean flag);

  UserStorage.Order getOrderBy();

  void setOrderBy(final UserStorage.Order aOrderBy);

  boolean isMultiSelect();

  void setMultiSelect(final boolean flag);

  void doCancel();

  void doOk();

  void doStartSearch();

  void doAbortSearch();

  void finishSearch(final List<User> newUsers, List<Long> oldHashUsers);

  /**
   * Supplies search results, a per-user selection test, and a list of ids passed back through
   * finishSearch.
   */
  interface UserSearcher {
    List<User> search(final String searchText);

    boolean isSelected(final User user);

    List<Long> getOldHashUsers();
  }
}
