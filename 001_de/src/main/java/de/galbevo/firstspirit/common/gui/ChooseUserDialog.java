/*
 * A modal Swing dialog for picking one or more users from a table held by a
 * ChooseUserComponentImpl. Each public constructor picks a searcher and passes it to the private
 * one. The searcher is backed either by a UserStorage, optionally with a filter or highlighted
 * users, or by a fixed list of users. The private constructor builds the component, makes it the
 * content pane and starts a search at once. Because the dialog is modal, showDialog blocks until
 * doOk or doCancel hides it. The caller then reads the choice through getSelectedUser or
 * getSelectedUsers, which, like most accessors here, delegate to the component.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * A Dialog showing a table component for choosing a {@link User}.
 */
public class ChooseUserDialog extends SelfDisposingDialog implements ChooseUserComponent {
  private final ChooseUserComponentImpl _chooseUserComponent;

  public ChooseUserDialog(final Window owner,
                          final UserStorage userStorage, final Filter<User> userFilter, final boolean multiSelect) {
    // A storage searcher with no highlighted users, limited by the given filter.
    this(owner, new ChooseUserComponentImpl.UserStorageSearcher(userStorage, null, userFilter), multiSelect);
  }

  public ChooseUserDialog(final Window owner,
                          final UserStorage userStorage, final boolean multiSelect) {
    this(owner, new ChooseUserComponentImpl.UserStorageSearcher(userStorage), multiSelect);
  }

  public ChooseUserDialog(final Window owner, final UserStorage userStorage,
                          final List<User> highlighted, final boolean multiSelect) {
    this(owner, new ChooseUserComponentImpl.UserStorageSearcher(userStorage, highlighted), multiSelect);
  }

  public ChooseUserDialog(final Window owner,
                          final List<User> users,
                          final boolean multiSelect) {
    // The list-backed constructors search only the users passed in, not a storage.
    this(owner, new ChooseUserComponentImpl.UserListSearcher(users), multiSelect);
  }

  public ChooseUserDialog(final Window owner,
                          final List<User> users,
                          final Collection<User> highlightes, final boolean multiSelect) {
    this(owner, new ChooseUserComponentImpl.UserListSearcher(users, highlightes), multiSelect);
  }

  private ChooseUserDialog(final Window owner,
                           final UserSearcher userSearcher, final boolean multiSelect) {
    // The title comes from the client resource bundle key "global_User".
    super(owner, CMSResourceBundle.getResourceBundle().getString("global_User"));
    // Modal, so setVisible(true) in showDialog does not return until the dialog is hidden again.
    setModal(true);

    // The component must exist before the content pane is set and before doStartSearch, which
    // delegates to it.
    _chooseUserComponent = new ChooseUserComponentImpl(userSearcher, multiSelect, this);
    setContentPane(_chooseUserComponent);

    // The first search runs during construction, so results can be loading before showDialog is
    // called.
    doStartSearch();

    // Closing through the window frame goes through doCancel, so it hides the dialog the same way
    // the cancel path does.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent e) {
        doCancel();
      }
    });
  }

  /**
   * A null component yields the JOptionPane root frame, a Frame is returned as it is, and any
   * other component is resolved with JOptionPane.getFrameForComponent.
   */
  private static Frame getFrameOfComponent(final Component c) {
    if(c == null) {
      return JOptionPane.getRootFrame();
    }
    if(c instanceof Frame) {
      return (Frame)c;
    }
    else {
      return JOptionPane.getFrameForComponent(c);
    }
  }

  /**
   * Size and position are set before the dialog becomes visible; this call then blocks until the
   * dialog is hidden.
   */
  public void showDialog() {
    adjustSizeAndPosition();
    setVisible(true);
  }

  public User getSelectedUser() {
    return _chooseUserComponent.getSelectedUser();
  }

  public User[] getSelectedUsers() {
    return _chooseUserComponent.getSelectedUsers();
  }

  public boolean isSearchEnabled() {
    return _chooseUserComponent.isSearchEnabled();
  }

  public void setSearchEnabled(final boolean enable) {

  }

  public String getSearchText() {
    return _chooseUserComponent.getSearchText();
  }

  public void setSearchText(final String text) {
    _chooseUserComponent.setSearchText(text);
  }

  public boolean isAscending() {
    return _chooseUserComponent.isAscending();
  }

  public void setAscending(final boolean ascending) {
    _chooseUserComponent.setAscending(ascending);
  }

  public UserStorage.Order getOrderBy() {
    return _chooseUserComponent.getOrderBy();
  }

  public void setOrderBy(final UserStorage.Order orderBy) {
    _chooseUserComponent.setOrderBy(orderBy);
  }

  public boolean isMultiSelect() {
    return _chooseUserComponent.isMultiSelect();
  }

  public void setMultiSelect(final boolean enabled) {
    _chooseUserComponent.setMultiSelect(enabled);
  }

  /**
   * Cancel and OK both only hide the dialog. The selection can still be read afterwards through
   * the component.
   */
  public void doCancel() {
    setVisible(false);
  }

  public void doOk() {
    setVisible(false);
  }

  /**
   * Synchronized on the dialog, like doAbortSearch, so a start and an abort issued through the
   * dialog do not overlap.
   */
  public synchronized final void doStartSearch() {
    _chooseUserComponent.doStartSearch();
  }

  public synchronized void doAbortSearch() {
    _chooseUserComponent.doAbortSearch();
  }

  public void finishSearch(final List<User> users, final List<Long> oldHashUsers) {

  }

  /**
   * The width is the table's preferred width plus a margin of 60, and the height is fixed at 300.
   * For example, a preferred width of 440 gives a 500 by 300 dialog, which is then passed to
   * GuiUtil.centerWindow together with the owner.
   */
  private void adjustSizeAndPosition() {
    // Reads the component's table field directly, so the table must already be built, as it is
    // after construction.
    final JTable userTable = _chooseUserComponent._userTable;
    Dimension orgDim = userTable.getPreferredSize();

    //calculate height and width for this dialog manually.
    int width = (int) orgDim.getWidth() + 60;
    int height = 300;

    final Dimension tmpDim;
    tmpDim = userTable.getPreferredSize();

    if(tmpDim.width > orgDim.width) {
      width = (int)tmpDim.getWidth() + 60;
    }

    setSize(width, height);
    GuiUtil.centerWindow(this, this.getOwner());
  }

  public JTable getUserTable() {
    return _chooseUserComponent.getUserTable();
  }

  public ChooseUserComponentImpl.UserListTableModel getUserModel() {
    return _chooseUserComponent.getUserModel();
  }
}
