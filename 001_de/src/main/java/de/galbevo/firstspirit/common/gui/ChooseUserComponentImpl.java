/*
 * Shows a Swing panel for searching users and picking one or several of them from a sortable
 * table. A search copies the entered text into _searchText, and doStartSearch then starts a
 * background thread that runs Searcher. Searcher queries the UserSearcher and hands the result
 * back to the event thread. There finishSearch refills UserListTableModel, selects the previously
 * chosen user again by id and re-enables the search controls. _searchThread is the shared marker
 * of a running search, and clearing it drops late results. OK, cancel, search visibility and
 * finished searches are forwarded to an optional delegate.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.manager.UserManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Swing-Dialog-Component zur Auswahl von Benutzern.
 * <p>
 * Erm&ouml;glicht die Suche in einem &uuml;bergebenen
 * {@link ChooseUserComponent.UserSearcher}.
 *
 */
public class ChooseUserComponentImpl extends BgrdPanel implements ChooseUserComponent {

  /**
   * The table's model is the TableSorter, so row indices passed to the table are view rows. Column
   * -1 is used throughout to fetch the User of a row, which UserListTableModel answers with the
   * user object itself.
   */
  final JTable _userTable;
  private final FsTextField _searchField;
  private final JButton _searchButton;
  private final JButton _abortButton;
  private final JLabel _statusText;
  private final JPanel _searchPanel;
  /**
   * Non-null exactly while a search runs. It is also the identity token Searcher compares against,
   * so results from an aborted or replaced search are discarded. It is read and written in the
   * synchronized methods and on the event thread.
   */
  private Thread _searchThread;
  private final UserSearcher _searcher;
  /**
   * Read by Searcher on the background thread. The empty initial value makes both shown searchers
   * list all users.
   */
  private String _searchText;
  /**
   * Only stored and returned by this class and never passed to the searcher. UserStorageSearcher
   * always queries by ID in ascending order.
   */
  private UserStorage.Order _searchOrder;
  private boolean _ascending;
  private UserListTableModel _userModel;
  /**
   * May be null, in which case OK does nothing and the other forwarded calls only act locally.
   */
  private final ChooseUserComponent _delegate;

  /**
   * Constructor with components and layout.
   */
  public ChooseUserComponentImpl(final UserSearcher userSearcher, final boolean multiSelect) {
    // Builds the panel without a delegate, so OK has no effect unless a subclass or caller reacts
    // otherwise.
    this(userSearcher, multiSelect, null);
  }

  /**
   * Constructor with given delegate.
   */
  public ChooseUserComponentImpl(final UserSearcher userSearcher, final boolean multiSelect, final ChooseUserComponent delegate) {
    super(new BorderLayout());

    // The defaults are an empty search text, order by ID and ascending, matching what the storage
    // searcher queries.
    _delegate = delegate;
    _ascending = true;
    _searchText = "";
    _searchOrder = UserStorage.Order.ID;
    _searcher = userSearcher;

    // create gbc
    GridBagConstraints constraints = new GridBagConstraints();
    final GBCFactory gbcFactory = new GBCFactory(constraints);

    constraints = gbcFactory.create(0, 0);

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // searchPanel
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    _searchPanel = new JPanel(new GridBagLayout());
    _searchPanel.setOpaque(false);
    _searchField = new FsTextField();
    _searchField.setOpaque(true);
    _searchPanel.add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.client_Search")), constraints);
    constraints = gbcFactory.create(1, 0, new Insets(6, 6, 6, 6));
    constraints.fill = (GridBagConstraints.HORIZONTAL);
    constraints.weightx = 1;
    _searchPanel.add(_searchField, constraints);
    // Copies the field text before starting, because Searcher reads _searchText and not the field.
    _searchField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        setSearchText(_searchField.getText());
        doStartSearch();
      }
    });
    // Escape on non-empty search text resets it to empty and searches again, which lists all
    // users. Escape with empty text cancels like the Cancel button.
    _searchField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(final KeyEvent e) {
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
          if (!getSearchText().isEmpty()) {
            setSearchText("");
            doStartSearch();
          } else {
            doCancel();
          }
        }
      }
    });

    constraints = gbcFactory.create(2, 0);
    final JPanel searchButtonsPanel = new JPanel(new FlowLayout());
    searchButtonsPanel.setOpaque(false);
    _searchButton = new StoreHoverButton(IconLibrary.ARROW_RIGHT);
    _searchButton.setToolTipText(
        CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.common.gui.ChooseUserDialog_startSearchTooltip"));
    _searchButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        setSearchText(_searchField.getText());
        doStartSearch();
      }
    });
    searchButtonsPanel.add(_searchButton);
    _abortButton = new StoreHoverButton(IconLibrary.clearField);
    _abortButton.setToolTipText(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.common.gui.ChooseUserDialog_abortSearchTooltip"));
    _abortButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        doAbortSearch();
      }
    });
    // Abort stays disabled until doStartSearch enables it.
    _abortButton.setEnabled(false);
    searchButtonsPanel.add(_abortButton);

    _searchPanel.add(searchButtonsPanel, constraints);


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // userList
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    final JPanel usersPanel = new JPanel(new BorderLayout());
    // Starts with an empty list, so the table shows no rows until the first search finishes.
    _userModel = new UserListTableModel(new ArrayList<User>());
    final TableSorter tableSorter = new TableSorter(_userModel);
    _userTable = new JTable(tableSorter);
    tableSorter.setTableHeader(_userTable.getTableHeader());
    tableSorter.setSortingStatus(1, 1);
    // With auto-resize off, columns keep their widths and the scroll pane scrolls horizontally
    // when they are wider than the view.
    _userTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    _userTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // A double click anywhere in the table confirms, acting on whatever row the click
        // selected.
        if (e.getClickCount() > 1) {
          // Doppelklick -> OK
          doOk();
        }
      }
    });
    _userTable.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        switch (e.getKeyCode()) {
          case KeyEvent.VK_ENTER:
            // Consuming Enter stops JTable's default action of moving the selection to the next
            // row, so OK sees the row the user chose.
            e.consume();
            doOk();
            break;
          default:
            break;
        }
      }
    });
    // The inner renderer bolds users the searcher reports as preselected. The outer
    // OldHashUserRenderer then sets the background. Both font branches are needed because the
    // renderer label is reused for every cell and would otherwise keep the previous font.
    _userTable.setDefaultRenderer(Object.class, new OldHashUserRenderer(new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
          final int column) {
        final JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        final User user = (User) _userTable.getValueAt(row, -1);
        if (userSearcher.isSelected(user)) {
          setFont(getFont().deriveFont(Font.BOLD));
        } else {
          setFont(getFont().deriveFont(Font.PLAIN));
        }
        return renderer;
      }
    }, _userModel, tableSorter));
    // Columns 5 and 6 report Boolean.class and get this renderer. It is wrapped for the same
    // background marking but does not apply the bold font.
    _userTable.setDefaultRenderer(Boolean.class, new OldHashUserRenderer(Renderer.getDefaultRenderer(Boolean.class), _userModel, tableSorter));

    usersPanel.add(BorderLayout.CENTER, new JScrollPane(_userTable));

    final ListSelectionModel selection = new DefaultListSelectionModel();
    // The selection mode comes from the constructor flag and can be changed later through
    // setMultiSelect.
    selection.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    _userTable.setSelectionModel(selection);

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // southPanel
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    final JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setOpaque(false);
    final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonsPanel.setOpaque(false);
    JButton button = new JButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
    button.setOpaque(false);
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        doOk();
      }
    });
    buttonsPanel.add(button);
    button = new JButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
    button.setOpaque(false);
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        doCancel();
      }
    });
    buttonsPanel.add(button);
    bottomPanel.add(BorderLayout.EAST, buttonsPanel);
    _statusText = new JLabel();
    bottomPanel.add(BorderLayout.CENTER, _statusText);

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // content pane
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    add(BorderLayout.NORTH, _searchPanel);
    add(BorderLayout.CENTER, usersPanel);
    add(BorderLayout.SOUTH, bottomPanel);
  }

  @Override
  public JTable getUserTable() {
    return _userTable;
  }

  @Override
  public UserListTableModel getUserModel() {
    return _userModel;
  }

  @Override
  public User getSelectedUser() {
    final int selected = _userTable.getSelectedRow();
    // getSelectedRow returns -1 when nothing is selected, which yields null. Otherwise the view
    // row is resolved through the table to its User.
    return selected >= 0 ? (User) _userTable.getValueAt(selected, -1) : null;
  }

  @Override
  public User[] getSelectedUsers() {
    // Users come back in ascending view-row order. With no selection the array is empty, not null.
    int i = 0;
    final int[] selectedRows = _userTable.getSelectedRows();
    final User[] users = new User[selectedRows.length];
    for (int selectedRow : selectedRows) {
      users[i] = (User) _userTable.getValueAt(selectedRow, -1);
      i++;
    }
    return users;
  }

  @Override
  public boolean isSearchEnabled() {
    return _searchPanel.isEnabled();
  }

  @Override
  public void setSearchEnabled(final boolean enable) {
    // Only hides or shows the search row. The search can still be started programmatically.
    _searchPanel.setVisible(enable);
    if (_delegate != null) {
      _delegate.setSearchEnabled(enable);
    }
  }

  @Override
  public String getSearchText() {
    return _searchText;
  }

  @Override
  public void setSearchText(final String text) {
    _searchText = text;
  }

  @Override
  public boolean isAscending() {
    return _ascending;
  }

  @Override
  public void setAscending(final boolean ascending) {
    _ascending = ascending;
  }

  @Override
  public UserStorage.Order getOrderBy() {
    return _searchOrder;
  }

  @Override
  public void setOrderBy(final UserStorage.Order orderBy) {
    _searchOrder = orderBy;
  }

  @Override
  public boolean isMultiSelect() {
    // Only MULTIPLE_INTERVAL_SELECTION counts as multi-select. A SINGLE_INTERVAL_SELECTION mode
    // set directly on the table would report false.
    return _userTable.getSelectionModel().getSelectionMode() == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
  }

  @Override
  public void setMultiSelect(final boolean enabled) {
    _userTable.getSelectionModel().setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
  }

  @Override
  public void doCancel() {
    // Clears the selection first, so code reading the selection after a cancel gets null or an
    // empty array.
    _userTable.clearSelection();
    if (_delegate != null) {
      _delegate.doCancel();
    }
  }

  @Override
  public void doOk() {
    if (_delegate != null) {
      _delegate.doOk();
    }
  }

  @Override
  public synchronized void doStartSearch() {
    // A start while a search is running is ignored, so repeated Enter or button presses do not
    // spawn extra threads. The controls are switched to the searching state before the thread
    // starts.
    if (_searchThread == null) {
      _searchButton.setEnabled(false);
      _searchField.setEnabled(false);
      _abortButton.setEnabled(true);
      _searchThread = new Thread(new Searcher(_searcher));
      _searchThread.start();
      _statusText.setText(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_Search.searchBegins"));
    }
  }

  @Override
  public synchronized void doAbortSearch() {
    if (_searchThread != null) {
      // The shown Searcher never checks the interrupt flag. Nulling _searchThread is what makes
      // its pending result be ignored, since the identity check in Searcher then fails.
      _searchThread.interrupt();
      _searchThread = null;
      _abortButton.setEnabled(false);
      _searchButton.setEnabled(true);
      _searchField.setEnabled(true);
      _searchField.requestFocus();
      _statusText.setText("");
    }
  }

  @Override
  public synchronized void finishSearch(final List<User> users, final List<Long> oldHashUsers) {
    // Results arriving when no search is marked as running are dropped. Clearing the marker first
    // allows the next doStartSearch.
    if (_searchThread != null) {
      _searchThread = null;

      final UserListTableModel userModel = getUserModel();
      // The selected user is read before the rows are replaced, because afterwards the view rows
      // refer to the new list.
      final User selectedUser = getSelectedUser();
      userModel.setUsers(users);
      userModel.setOldHashUsers(oldHashUsers);
      // For example, if the user with id 42 was at view row 3 and the new sorted result puts it at
      // row 0, row 0 is selected and scrolled into view. If the id is absent, nothing is selected.
      if (selectedUser != null) {
        // The view rows of the table are searched, so the sorted position is used as the row index.
        // The first user with the same id wins.
        for (int i = 0; i < _userTable.getRowCount(); i++) {
          final User user = (User) _userTable.getValueAt(i, -1);
          if (selectedUser.getId() == user.getId()) {
            _userTable.setRowSelectionInterval(i, i);
            _userTable.scrollRectToVisible(_userTable.getCellRect(i, 0, true));
            break;
          }
        }
      }

      // The status line shows only the number of users found.
      _statusText.setText(String.valueOf(users.size()));
      _abortButton.setEnabled(false);
      _searchButton.setEnabled(true);
      _searchField.setEnabled(true);
      _searchField.requestFocus();

      if (_delegate != null) {
        _delegate.finishSearch(users, oldHashUsers);
      }
    }
  }

  /**
   * Searches a UserStorage and optionally narrows the result with a Filter. The preselected
   * collection only drives the bold font.
   */
  public static class UserStorageSearcher implements UserSearcher {
    private final UserStorage _userStorage;
    private final Collection<User> _selected;
    private final Filter<User> _filter;

    public UserStorageSearcher(final UserStorage userStorage) {
      this(userStorage, null);
    }

    public UserStorageSearcher(final UserStorage userStorage, final Collection<User> selected) {
      this(userStorage, selected, null);
    }

    public UserStorageSearcher(final UserStorage userStorage, final Collection<User> selected, final Filter<User> filter) {
      _userStorage = userStorage;
      _selected = selected;
      _filter = filter;
    }

    @Override
    public List<User> search(final String text) {
      // Non-empty text uses the storage's findUsers, and empty text lists all users. Both are by
      // ID ascending.
      final List<User> users = !text.isEmpty() ? _userStorage.findUsers(text, UserStorage.Order.ID, true) : _userStorage.getUsers(UserStorage.Order.ID, true);
      if (_filter != null) {
        // Only accepted users are copied, keeping the storage order, and the copy is returned
        // read-only. Without a filter, the storage's list is returned as is.
        final ArrayList<User> filteredUsers = new ArrayList<User>(users.size());
        for (final User user : users) {
          if (_filter.accept(user)) {
            filteredUsers.add(user);
          }
        }
        return Collections.unmodifiableList(filteredUsers);
      }
      return users;
    }

    @Override
    public List<Long> getOldHashUsers() {
      // Users with old password hashes are only available when the storage is an AdminImpl.
      // Otherwise null is returned, which the table model treats as nothing to highlight.
      if (_userStorage instanceof AdminImpl) {
        final AdminImpl admin = (AdminImpl) _userStorage;
        final UserManager userManager = admin.getManagerProvider().getManager(UserManager.class);
        return userManager.getOldPasswordHashUsers();
      }
      return null;
    }

    @Override
    public boolean isSelected(final User user) {
      // A null collection means nothing is preselected. Membership relies on User equality.
      return _selected != null && _selected.contains(user);
    }
  }

  /**
   * Searches an in-memory list with a case-insensitive substring match on name or login name.
   * There is no old-hash information for these users.
   */
  public static class UserListSearcher implements UserSearcher {

    private final List<User> _userList;
    private final Collection<User> _selected;

    public UserListSearcher(final List<User> userList) {
      this(userList, null);
    }

    public UserListSearcher(final List<User> userList, final Collection<User> selected) {
      _userList = userList;
      _selected = selected;
    }

    @Override
    public List<User> search(final String text) {
      // Empty text maps to a null pattern, which returns every user in the list.
      return !text.isEmpty() ? findUsers(text) : findUsers(null);
    }

    @Override
    public boolean isSelected(User user) {
      return _selected != null && _selected.contains(user);
    }

    @Override
    public List<Long> getOldHashUsers() {
      return null;
    }

    private List<User> findUsers(String pattern) {
      final List<User> users;
      if (pattern != null) {
        // Lowercasing both sides with Locale.ENGLISH keeps matching independent of the default
        // locale. For example, pattern "Mei" becomes "mei" and matches login name "jmeier".
        pattern = pattern.toLowerCase(Locale.ENGLISH);
        users = new ArrayList<User>();
        for (final User user : _userList) {
          if (user.getName().toLowerCase(Locale.ENGLISH).contains(pattern) || user.getLoginName().toLowerCase(Locale.ENGLISH).contains(pattern)) {
            users.add(user);
          }
        }
      } else {
        // The copy keeps the returned list independent of later changes to the source list.
        users = new ArrayList<User>(_userList);
      }
      return Collections.unmodifiableList(users);
    }
  }

  /**
   * Startet den Suchprozess.
   */
  public class Searcher implements Runnable {

    /**
     * Runs one search on the background thread started by doStartSearch.
     */
    private final UserSearcher _searcher;

    public Searcher(final UserSearcher searcher) {
      _searcher = searcher;
    }

    @Override
    public void run() {
      try {
        final List<User> users = _searcher.search(_searchText);
        // The running thread is captured as the token compared against _searchThread once the
        // result reaches the event thread.
        final Thread searchThread = Thread.currentThread();

        // finishSearch changes Swing components, so the result is handed to the event thread
        // instead of being applied here.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Old-hash users are fetched on the event thread, after the search has returned.
            // Results of a thread that is no longer the current search are dropped.
            if (_searchThread == searchThread) {
              finishSearch(users, _searcher.getOldHashUsers());
            }
          }
        });
      } catch (final Exception e) {
        // Fehler bei der Suche werden ignoriert
      }
    }
  }

  /**
   * Tabellenmodell f&uuml;r die Benutzerliste.
   */
  public static class UserListTableModel extends AbstractTableModel {
    /**
     * Holds the list passed by setUsers without copying it. _oldHashUsers is null when no old-hash
     * information is available.
     */
    private List<User> _users;
    private Set<Long> _oldHashUsers;

    private UserListTableModel(final List<User> users) {
      _users = users;
    }

    /**
     * Replaces the whole row list and tells listeners that all data changed.
     */
    public void setUsers(final List<User> users) {
      _users = users;
      fireTableDataChanged();
    }

    public void setOldHashUsers(final Collection<Long> oldHashUsers) {
      if (oldHashUsers != null) {
        // Copied into a HashSet so each row lookup in hasOldHash is a hash lookup by user id.
        _oldHashUsers = new HashSet<Long>(oldHashUsers);
      } else {
        _oldHashUsers = null;
      }
      fireTableDataChanged();
    }

    /**
     * Expects a model index, not a view row. OldHashUserRenderer converts through the sorter
     * first.
     */
    public boolean hasOldHash(final int row) {
      final User user = _users.get(row);
      return _oldHashUsers != null && _oldHashUsers.contains(user.getId());
    }

    @Override
    public int getRowCount() {
      return _users.size();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
      switch (columnIndex) {
        case 0:
          return Long.class;
        case 5:
          return Boolean.class;
        case 6:
          return Boolean.class;
        default:
          return String.class;
      }
    }

    @Override
    public String getColumnName(final int column) {
      switch (column) {
        case 0:
          return CMSResourceBundle.getResourceBundle().getString("global_Id");
        case 1:
          return CMSResourceBundle.getResourceBundle().getString("fs.admin_NameMsg");
        case 2:
          return CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_LoginMsg");
        case 3:
          return CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_InitialsMsg");
        case 4:
          return CMSResourceBundle.getResourceBundle().getString("fs.admin.EditUserDialog_EMailMsg");
        case 5:
          return CMSResourceBundle.getString("fs-resource.fs.admin.gui.ServerAdmin_Lbl");
        case 6:
          return CMSResourceBundle.getString("fs-resource.fs.common.gui.UserIsActiveLbl");
        default:
          return "?";
      }
    }

    @Override
    public int getColumnCount() {
      // Seven columns, matching cases 0 to 6 in getColumnName and getValueAt.
      return 7;
    }

    public List<User> getUsers() {
      return _users;
    }

    @Override
    public Object getValueAt(final int row, final int col) {
      final User user = _users.get(row);
      switch (col) {
        // Column -1 is not a visible column. It returns the row's User so the table code can fetch
        // whole users by row.
        case -1:
          return user;
        case 0:
          return user.getId();
        case 1:
          return user.getRealname();
        case 2:
          return user.getLoginName();
        case 3:
          return user.getAbbreviation();
        case 4:
          return user.getEMail();
        case 5:
          return user.isAdmin();
        case 6:
          return user.isActive();
        default:
          return "?";
      }
    }
  }

  /**
   * Decorates another cell renderer and colours the background of users listed with old password
   * hashes.
   */
  private static class OldHashUserRenderer implements TableCellRenderer {

    private final TableCellRenderer _parent;
    private final UserListTableModel _userModel;
    private final TableSorter _tableSorter;

    OldHashUserRenderer(final TableCellRenderer parent, final UserListTableModel userModel, final TableSorter tableSorter) {
      _parent = parent;
      _userModel = userModel;
      _tableSorter = tableSorter;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
        final int column) {
      final Component component = _parent.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The background is only set for unselected cells, so the selection colour stays visible.
      // White is set explicitly because the reused renderer component would otherwise keep yellow
      // from an earlier cell.
      if (!isSelected) {
        // The view row is converted to the model index before asking the model, because the sorter
        // may reorder rows.
        if (_userModel.hasOldHash(_tableSorter.modelIndex(row))) {
          component.setBackground(Color.yellow);
        } else {
          component.setBackground(Color.white);
        }
      }
      return component;
    }
  }
}
