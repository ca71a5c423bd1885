/*
 * Builds a sortable Swing table of a project's groups (name with admin marker, id, member count or
 * external marker, email) inside a scroll pane, plus one shared context menu for deleting,
 * creating, renaming, editing email, showing, and removing or adding members. initPanel must run
 * before any other method that touches the table, since it creates the table, the cached group
 * list and the menu items. Mouse events route to showPopup, which enables menu items by the
 * clicked group's kind, while double clicks route to showGroup. Rows are translated between sorted
 * view order and model order through TableSorter's modelIndex and viewIndex.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.CreateGroupDialog;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.dialog.TextInputDialog;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseUserDialog;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupImpl;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Provides the group panel in the administration GUI.
 *
 */
public class GroupPanel extends PanelProvider implements MouseListener {
  /**
   * A Class object, not a logger; it is passed to the Logging calls as the logging category.
   */
  private static final Class<GroupPanel> LOGGER = GroupPanel.class;
  private final Window _parent;
  private final SpecialistsBroker _broker;
  private final Project _project;
  /**
   * Read only once, in initPanel, to decide whether the table gets the popup menu and mouse
   * listener.
   */
  private boolean _editable;
  // Group panel (name, id, size)
  private JScrollPane _groupScrollPane;
  private JTable _groupTbl;
  /**
   * Copy of the project's groups that the menu actions index by model row, while GroupTableModel
   * reads _project.getGroups() directly, so this copy has to keep the same order as the project's
   * list.
   */
  private List<Group> _projectGroups;
  /**
   * A single popup shared by the table and the scroll pane; showPopup re-enables its items before
   * each display.
   */
  private JPopupMenu _popupGroup;
  /**
   * These items are fields because showPopup toggles their enabled state per group kind; the
   * create item stays local because it is never disabled.
   */
  private JMenuItem _delGroupMI;
  private JMenuItem _renameGroupMI;
  private JMenuItem _editGroupEmailMI;
  private JMenuItem _showGroupMI;
  private JMenuItem _delUserGroupMI;
  private JMenuItem _addUserGroupMI;


  /**
   * Creates a new <code>de.galbevo.firstspirit.admin.gui.projectpanels.GroupPanel</code>-Instance.
   *
   *
   */
  public GroupPanel(final Window parent, GuiHost host, final Project project) {
    // Wraps the host in a broker so localization goes through the same SpecialistsBroker path.
    this(parent, GuiHostDelegatingSpecialistsBroker.from(host), project);
  }


  /**
   * Creates a new <code>de.galbevo.firstspirit.admin.gui.projectpanels.GroupPanel</code>-Instance.
   *
   *
   */
  public GroupPanel(final Window parent, final SpecialistsBroker broker, final Project project) {
    // Panels built without an explicit flag are editable.
    this(parent, broker, project, true);
  }

  /**
   * Creates a new <code>de.galbevo.firstspirit.admin.gui.projectpanels.GroupPanel</code>-Instance.
   *
   */
  public GroupPanel(final Window parent, final SpecialistsBroker broker, final Project project, final boolean editable) {
    // Only stores the arguments; the table and menus are built later in initPanel.
    _parent = parent;
    _broker = broker;
    _project = project;
    _editable = editable;
  }

  /**
   * Looks up the LocalizationAgent on every call and formats the key with the given parameters.
   */
  private String getMessage(final String key, final String... params) {
    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(key, params);
  }


  /**
   * Returns the current selected group.
   *
   */
  public Group getSelectedGroup() {
    // Maps the selected view row through the sorter to a model row, then reads that position from
    // the project's live group list, the same list the table model shows.
    final int index = ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
    return _project.getGroups().get(index);
  }

  /**
   * Selects the group with the given id.
   */
  public void select(Long groupId) {
    // Finds the group in the cached list, takes its position in the project's list, and converts
    // it to a sorted view row; e.g. model row 2 shown at view row 0 selects row 0. Callers must
    // pass a non-null id, since it is unboxed to long here.
    Group groupById = getGroupById(_projectGroups, groupId);
    if (groupById != null) {
      int indexOf = _project.getGroups().indexOf(groupById);
      int index = ((TableSorter) _groupTbl.getModel()).viewIndex(indexOf);
      _groupTbl.setRowSelectionInterval(index, index); //sets the active row in the table.
    } else {
      // An unknown id leaves the current selection unchanged and is only logged.
      Logging.logInfo("GroupId=" + groupId + " not found in project.", LOGGER);
    }
  }

  /**
   * Returns the respective Group for the given id, or null if not found.
   */
  private static Group getGroupById(List<Group> groups, long groupId) {
    // Linear scan that returns the first group whose id equals the given one.
    for (Group group : groups) {
      if (group.getId() == groupId) return group;
    }
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void initPanel() {
    // The cache is copied before the model is built so that row indexes in both refer to the same
    // groups.
    _projectGroups = new ArrayList<Group>(_project.getGroups());
    // Group table
    final GroupTableModel groupTblModel = new GroupTableModel();
    // The sorter wraps the model, and hooking the header further down lets header clicks reorder
    // the view without changing model order.
    final TableSorter sorter = new TableSorter(groupTblModel);
    _groupTbl = new JTable(sorter); // JTable for group-display
    final ListSelectionModel groupSelModel = new DefaultListSelectionModel();
    // Single selection guarantees that getSelectedRow names exactly one group for the actions.
    groupSelModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _groupTbl.setSelectionModel(groupSelModel);
    sorter.setTableHeader(_groupTbl.getTableHeader());
    _groupScrollPane = new JScrollPane(_groupTbl);
    _groupScrollPane.getViewport().setOpaque(false);
    // This listener is attached even when the panel is not editable; clicks in the empty area
    // below the rows arrive here with the scroll pane as their component.
    _groupScrollPane.addMouseListener(this);
    _groupScrollPane.setOpaque(false);
    // Popup menus
    _popupGroup = new JPopupMenu();
    _delGroupMI = new JMenuItem(getMessage("de.galbevo.firstspirit.client_DeleteGroupMsg"));
    _delGroupMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Delete group
        final int index =
            ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
        // A negative index means no row is selected, so nothing is deleted.
        if (index > -1) {
          final int res = CMSDialog.showYesNoDialog(_parent,
              getMessage("de.galbevo.firstspirit.client_WarningMsg"),
              getMessage("de.galbevo.firstspirit.admin_DeleteGroupConfMsg"));
          if (res == CMSDialog.YES) {
            // The group is removed from the project, then from the cache at the same index, and
            // only then is the deleted row announced, so the model and the cache stay aligned.
            _project.removeGroup(_projectGroups.get(index));
            _projectGroups.remove(index);
            groupTblModel.fireTableRowsDeleted(index, index);
          }
        }
      }
    });
    _popupGroup.add(_delGroupMI);
    final JMenuItem addGroupMI =
        new JMenuItem(getMessage("de.galbevo.firstspirit.client_CreateNewGroupMsg"));
    addGroupMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final CreateGroupDialog dialog = new CreateGroupDialog(_broker);
        // The group is created only when the dialog reports a confirmed result.
        if (dialog.getResult()) {
          try {
            Group group;
            if (dialog.isExternal()) {
              // Only external groups take the admin flag from the dialog; internal groups are
              // created by name alone.
              group = _project.createExternalGroup(dialog.getGroupName(), dialog.getExternalName());
              group.setAdmin(dialog.isAdmin());
            } else {
              group = _project.createGroup(dialog.getGroupName());
            }
            group.setEmail(dialog.getEmail());
            // The cache is re-copied from the project so that the new group sits at the same
            // position as in the model.
            _projectGroups = new ArrayList<Group>(_project.getGroups());
          } catch (final IllegalArgumentException ex) {
            CMSDialog.showErrorDialog(_parent,
                getMessage("fs.admin_DuplicateGroupMsg"));
          }
          groupTblModel.fireTableDataChanged();
        }
      }
    });
    _popupGroup.add(addGroupMI);
    _renameGroupMI =
        new JMenuItem(getMessage("de.galbevo.firstspirit.client_RenameGroupMsg"));
    _renameGroupMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Rename group
        final int index =
            ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
        if (index > -1) {
          final Group g = _projectGroups.get(index);
          // Renaming applies to external groups and to internal groups that are neither admin nor
          // everyone, which matches the items showPopup enables; any other selection does nothing.
          if (g.isExternal() || (!g.isAdmin() && !g.isEveryone())) {
            final TextInputDialog inputDialog = new TextInputDialog(_parent, 35,
                getMessage("de.galbevo.firstspirit.client_RenameGroupMsg"),
                g.getName());
            inputDialog.setDefault(g.getName());
            final String result = inputDialog.getResult();
            // A null result means the dialog was cancelled.
            if (result != null) {
              g.setName(result);
              groupTblModel.fireTableDataChanged();
            }
          }
        }
      }
    });
    _popupGroup.add(_renameGroupMI);
    _editGroupEmailMI = new JMenuItem(
        getMessage("fs-resource.fs.admin_EditGroupEmail"));
    _editGroupEmailMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final int index =
            ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
        if (index > -1) {
          final Group g = _projectGroups.get(index);
          final TextInputDialog inputDialog = new TextInputDialog(_parent, 35,
              getMessage("fs-resource.fs.admin_GroupEmail"),
              g.getName());
          // Empty input is allowed so the email can be cleared, and isOk separates confirming from
          // cancelling.
          inputDialog.setAllowEmpty(true);
          inputDialog.setDefault(g.getEmail());
          final String result = inputDialog.getResult();
          if (inputDialog.isOk()) {
            // Blank input clears the email: "  " trims to length 0 and stores null.
            if (result != null && result.trim().length() > 0) {
              g.setEmail(result);
            } else {
              g.setEmail(null);
            }
            groupTblModel.fireTableDataChanged();
          }
        }
      }
    });
    _popupGroup.add(_editGroupEmailMI);
    _showGroupMI = new JMenuItem(
        getMessage("fs.admin.ProjectDialog_ShowGroup"));
    _showGroupMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Does the same as a double click on a row.
        showGroup();
      }
    });
    _popupGroup.add(_showGroupMI);
    _delUserGroupMI = new JMenuItem(
        getMessage("fs.admin_DeleteUser"));
    _delUserGroupMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Delete user from group
        int index = ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
        // g is null when no row is selected, and external groups have no member list to edit, so
        // both cases do nothing.
        final Group g = index >= 0 ? _projectGroups.get(index) : null;
        if (g != null && !g.isExternal()) {
          final ChooseUserDialog cud =
              new ChooseUserDialog(_parent, Arrays.asList(g.getUsers()), true);
          cud.showDialog();
          g.removeUsers(cud.getSelectedUsers());
          ((AbstractTableModel) _groupTbl.getModel()).fireTableDataChanged();
        }
      }
    });
    _popupGroup.add(_delUserGroupMI);
    _addUserGroupMI =
        new JMenuItem(getMessage("de.galbevo.firstspirit.client_AddUserMsg"));
    _addUserGroupMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Add user to group
        final int index = ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
        final Group g = index >= 0 ? _projectGroups.get(index) : null;
        if (g != null && !g.isExternal()) {
          // Candidates are the project's users minus the current members; e.g. 5 project users who
          // are all in the group leave an empty list, and an info dialog is shown instead.
          List<User> users = new ArrayList<User>(_project.getUsers());
          users.removeAll(Arrays.asList(g.getUsers()));
          if (!users.isEmpty()) {
            final ChooseUserDialog cud = new ChooseUserDialog(_parent, users, true);
            cud.showDialog();
            try {
              g.addUsers(cud.getSelectedUsers());
            } catch (IllegalArgumentException ex) {
              // A rejected addition is logged and reported, and the finally block refreshes the
              // table on both paths.
              Logging.logError("Could not add user to group!", ex, LOGGER);
              CMSDialog.showErrorDialog(_parent, getMessage("de.galbevo.firstspirit.admin_AddUserToGroupFailedMsg"));
            } finally {
              ((AbstractTableModel) _groupTbl.getModel()).fireTableDataChanged();
            }
          } else {
            CMSDialog.showInfoDialog(_parent, getMessage("de.galbevo.firstspirit.admin_AlreadyAllInGroupMsg"));
          }
        }
      }
    });
    _popupGroup.add(_addUserGroupMI);
    // Without editing rights the table gets neither the popup nor the mouse listener, so double
    // clicks on it do nothing.
    if (_editable) {
      _groupTbl.add(_popupGroup);
      _groupTbl.addMouseListener(this);
    }
    // The scroll pane is the component this provider exposes.
    _component = _groupScrollPane;
  }

  private void showGroup() {
    // Show group
    int index = ((TableSorter) _groupTbl.getModel()).modelIndex(_groupTbl.getSelectedRow());
    if (index > -1) {
      final Group g = _projectGroups.get(index);
      // External groups show an editable external name instead of members; the cast requires the
      // group to be an ExternalGroupImpl.
      if (g.isExternal()) {
        final TextInputDialog inputDialog = new TextInputDialog(_parent, 35,
            getMessage("fs.admin_GroupExternalNameMsg"),
            g.getName());
        inputDialog.setDefault(((ExternalGroupImpl) g).getExternalName());
        final String result = inputDialog.getResult();
        if (result != null) {
          ((ExternalGroupImpl) g).setExternalName(result);
        }
      } else {
        final ChooseUserDialog cud;
        // The everyone group lists all project users, other groups their members; both open the
        // chooser with false, unlike the removal action, which passes true.
        if (g.isEveryone()) {
          cud = new ChooseUserDialog(_parent, _project.getUsers(), false);
        } else {
          cud = new ChooseUserDialog(_parent, Arrays.asList(g.getUsers()), false);
        }
        cud.showDialog();
      }
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    // Double mouse-click -> edits the selected value
    if (e.getClickCount() == 2) {
      // Only a double click on an actual row of the group table opens showGroup; other click
      // counts fall through to showPopup.
      final Component comp = e.getComponent();
      if (comp instanceof JTable) {
        final JTable table = (JTable) e.getComponent();
        final int index = table.rowAtPoint(e.getPoint());
        if (index > -1) {
          if (table == _groupTbl) {
            showGroup();
          }
        }
      }
    } // Right mouse-click -> show popup menu
    else {
      showPopup(e);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void mousePressed(MouseEvent e) {
    // Press, release and single clicks all call showPopup, which itself reacts only to the right
    // mouse button.
    showPopup(e);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    showPopup(e);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    // unused.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void mouseExited(MouseEvent e) {
    // unused.
  }

  /**
   * Handles right clicks both on table rows and on the empty scroll-pane area.
   */
  private void showPopup(MouseEvent e) {
    // Display context menus
    if (GuiUtil.isRightMouseButton(e)) {
      final Component comp = e.getComponent();
      if (comp instanceof JTable) {
        final JTable table = (JTable) e.getComponent();
        // rowAtPoint returns -1 below the last row, and then no menu is shown from the table.
        int index = table.rowAtPoint(e.getPoint());
        final TableModel model = table.getModel();
        if (index > -1) {
          // The clicked row is selected first because the menu actions later read the target group
          // from getSelectedRow.
          table.setRowSelectionInterval(index, index);
          if (model instanceof TableSorter) {
            // The view row is converted to a model row before it is used to index the cache.
            index = ((TableSorter) model).modelIndex(index);
          }
          if (table == _groupTbl) {
            final Group g = _projectGroups.get(index);
            // External groups cannot have members added or removed; admin groups cannot be deleted
            // or renamed; the everyone group only allows editing the email and showing it; other
            // groups allow every action.
            if (g.isExternal()) {
              _delGroupMI.setEnabled(true);
              _addUserGroupMI.setEnabled(false);
              _renameGroupMI.setEnabled(true);
              _editGroupEmailMI.setEnabled(true);
              _delUserGroupMI.setEnabled(false);
              _showGroupMI.setEnabled(true);
            } else if (g.isAdmin()) {
              _delGroupMI.setEnabled(false);
              _addUserGroupMI.setEnabled(true);
              _renameGroupMI.setEnabled(false);
              _editGroupEmailMI.setEnabled(true);
              _delUserGroupMI.setEnabled(true);
              _showGroupMI.setEnabled(true);
            } else if (g.isEveryone()) {
              _delGroupMI.setEnabled(false);
              _addUserGroupMI.setEnabled(false);
              _renameGroupMI.setEnabled(false);
              _editGroupEmailMI.setEnabled(true);
              _delUserGroupMI.setEnabled(false);
              _showGroupMI.setEnabled(true);
            } else {
              _delGroupMI.setEnabled(true);
              _addUserGroupMI.setEnabled(true);
              _renameGroupMI.setEnabled(true);
              _editGroupEmailMI.setEnabled(true);
              _delUserGroupMI.setEnabled(true);
              _showGroupMI.setEnabled(true);
            }
            // Packing first gives the menu its real height, which is subtracted so the menu opens
            // above the cursor.
            _popupGroup.pack();
            _popupGroup.show(table, e.getX(), e.getY() - _popupGroup.getHeight());
            _popupGroup.show(table, e.getX(), e.getY() - _popupGroup.getHeight());
          }
        }
      } else if (comp instanceof JScrollPane) {
        final JScrollPane pane = (JScrollPane) comp;
        if (comp == _groupScrollPane) {
          // Without a row, every group-specific item is disabled, leaving only the create item
          // usable.
          _delGroupMI.setEnabled(false);
          _renameGroupMI.setEnabled(false);
          _editGroupEmailMI.setEnabled(false);
          _addUserGroupMI.setEnabled(false);
          _delUserGroupMI.setEnabled(false);
          _showGroupMI.setEnabled(false);
          _popupGroup.pack();
          _popupGroup.show(pane, e.getX(), e.getY() - _popupGroup.getHeight());
          _popupGroup.show(pane, e.getX(), e.getY() - _popupGroup.getHeight());
        }
      }
    }
  }


  /**
   * Table model to display the groups.
   *
   */
  private class GroupTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 0L;


    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
      // The row count comes from the live project list rather than the cache.
      return _project.getGroups().size();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName(final int col) {
      // Column order here must match the cases in getValueAt.
      switch (col) {
        case 0:
          return getMessage("fs.admin_GroupNameMsg");
        case 1:
          return getMessage("fs.admin_GroupIDMsg");
        case 2:
          return getMessage("fs.admin_GroupSizeMsg");
        case 3:
          return getMessage("fs-resource.fs.admin_GroupEmail");
        default:
          return "???";
      }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
      return 4;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getColumnClass(final int c) {
      // The class is taken from the row-0 value, so column 1 reports the boxed id type and the
      // other columns String.
      return getValueAt(0, c).getClass();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(final int row, final int column) {
      final Group g = _project.getGroups().get(row);
      switch (column) {
        case 0:
          // Admin groups get the localized admin label appended in parentheses after the name.
          return g.getName() + (g.isAdmin() ? (" (" + getMessage("fs.admin_GroupAdminMsg") + ')') : "");
        case 1:
          return g.getId();
        case 2:
          // External groups show a localized marker instead of a member count.
          return g.isExternal() ? getMessage("fs.admin_GroupExternalMsg") : String.valueOf(g.getUsers().length);
        case 3:
          final String email = g.getEmail();
          // A missing email is shown as an empty string.
          return email != null ? email : "";
        default:
          return "???";
      }
    }
  }
}
