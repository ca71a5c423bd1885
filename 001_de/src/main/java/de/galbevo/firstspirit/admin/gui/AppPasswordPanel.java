/*
 * Shows the server's app passwords in a sortable, read-only three-column table and holds add, edit
 * and delete actions in memory until saveValues writes them through the UserManager. initPanel
 * loads the list and builds the table and buttons. Button clicks and double clicks open
 * EditAppPasswordDialog, and each result is sorted into one of three shared collections:
 * deletions, changes without a new password, and changes with one. Selection changes switch the
 * edit and delete buttons on or off. The constructor reads the server property
 * enableDefaultAppPassword, which overrides the shown active state of the default password and is
 * passed on to the edit dialog.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.usermanagement.AppPassword;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * <p>
 * Settings panel concerning app passwords
 * </p>
 */
public class AppPasswordPanel extends PanelProvider implements ActionListener, ListSelectionListener {

  private final LocalizationAgent _loc;

  // used to load, store and delete the app passwords
  private final UserManager _userManager;

  // used for creating new app password ids
  private final IdManager _idManager;

  /**
   * Pending deletions and pending edits that carry no new password; an entry is never meant to sit
   * in _changed and _changedPass at once.
   */
  private final Set<AppPassword> _changed, _delete;
  /**
   * Pending edits that carry a new password, saved together with it.
   */
  private final Map<AppPassword, char[]> _changedPass;

  // server-side override for the active state of the default password; null if not configured
  private final Boolean _defaultPasswordEnabled;

  // app passwords shown in the table
  private List<AppPassword> _passwords;
  private PassTableModel _passModel;
  private FsButton _btnAdd, _btnEdit, _btnDelete;
  private JTable _passTable;
  private TableSorter _sorter;
  private Window _parent;

  public AppPasswordPanel(Window parent, GuiHost guiHost){
    _parent = parent;
    final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(guiHost);
    _loc = broker.requireSpecialist(LocalizationAgent.TYPE);
    final ServerConnection connection = (ServerConnection) guiHost.getConnection();
    assert connection != null;
    _userManager = connection.getManager(UserManager.class);
    _idManager = connection.getManager(IdManager.class);
    _changed = new HashSet<AppPassword>();
    _delete = new HashSet<AppPassword>();
    _changedPass = new HashMap<AppPassword, char[]>();

    ServerManager serverManager = connection.getManager(ServerManager.class);
    String prop = serverManager.getProperty("enableDefaultAppPassword");
    // For example "1" or "TRUE" gives true, "no" gives false, and a blank value leaves the
    // override null.
    if(!prop.trim().isEmpty()) {
      _defaultPasswordEnabled = "1".equals(prop) || "true".equalsIgnoreCase(prop);
    } else {
      _defaultPasswordEnabled = null;
    }
  }

  @Override
  protected void initPanel() {
    // The list is kept and changed in place by add and delete, so the table always reflects the
    // unsaved state.
    _passwords = _userManager.getAppPasswords();

    JPanel mainDialog = new JPanel();
    mainDialog.setLayout(new BorderLayout());
    mainDialog.setOpaque(false);

    _passModel = new PassTableModel();
    _passTable = new JTable() {
      @Override
      public void processMouseEvent(MouseEvent mouseEvent) {
        super.processMouseEvent(mouseEvent);
        // A double click acts like pressing Edit, which does nothing useful when no row is
        // selected.
        if(mouseEvent.getClickCount()==2 && mouseEvent.getID()==MouseEvent.MOUSE_CLICKED) {
          _btnEdit.doClick();
        }
      }
    };
    // The sorter wraps the model, so view rows must be mapped back to model indexes before
    // indexing _passwords.
    _sorter = new TableSorter(_passModel, _passTable.getTableHeader());
    _passTable.setModel(_sorter);
    _passTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _passTable.getSelectionModel().addListSelectionListener(this);
    _passTable.setOpaque(false);

    final TableColumnModel mp = _passTable.getColumnModel();
    mp.getColumn(0).setPreferredWidth(70);
    mp.getColumn(1).setPreferredWidth(240);
    mp.getColumn(2).setPreferredWidth(450);
    _passTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    WheelingScrollPane scrollPane = new WheelingScrollPane(_passTable);

    mainDialog.add(scrollPane, BorderLayout.CENTER);

    final JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    southPanel.setOpaque(false);

    _btnAdd = new FsButton(_loc.getMessage("global_add"));
    _btnEdit = new FsButton(_loc.getMessage("global_edit"));
    _btnDelete = new FsButton(_loc.getMessage("global_delete"));
    southPanel.add(_btnAdd);
    southPanel.add(_btnEdit);
    southPanel.add(_btnDelete);

    _btnAdd.addActionListener(this);
    _btnEdit.addActionListener(this);
    _btnDelete.addActionListener(this);

    _btnEdit.setEnabled(false);
    _btnDelete.setEnabled(false);

    mainDialog.add(southPanel, BorderLayout.SOUTH);
    _component = mainDialog;

    refresh();
  }

  @Override
  public boolean hasChanged() {
    return false;
  }

  @Override
  public void tearDown() {
  }

  /**
   * Deletions run first, then edits without a password, then edits with one, so a password entry
   * is written last.
   */
  public void saveValues() {
    for (final AppPassword appPassword : _delete) {
      _userManager.deleteAppPassword(appPassword);
    }
    for (final AppPassword appPassword : _changed) {
      _userManager.saveAppPassword(appPassword);
    }
    for (final Map.Entry<AppPassword, char[]> entry : _changedPass.entrySet()) {
      _userManager.saveAppPassword(entry.getKey(), entry.getValue());
    }
  }


  @Override
  public void actionPerformed(ActionEvent ae) {
    if(ae.getSource()==_btnAdd) {
      // The default description counts the existing entries, e.g. with 3 passwords the new one is
      // "App Password 4"; it joins the list only if the dialog is confirmed.
      final AppPassword appPassword = AppPassword.create(_idManager.getNextId(), "App Password " + (_passwords.size() + 1));
      if (editAppPassword(appPassword, true)) {
        _passwords.add(appPassword);
        refresh();
      }
    } else if (ae.getSource()==_btnEdit) {
      // With no selection editAppPassword returns false at once; the refresh runs either way.
      editAppPassword(getSelectedPassword(), false);
      refresh();
    } else if (ae.getSource()==_btnDelete) {
      final AppPassword appPassword = getSelectedPassword();
      if (appPassword != null) {
        final int answer = CMSDialog.showYesNoDialog(_parent,
            _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_DeletePass"),
            _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_ConfirmDelete",appPassword.getDescription()));
        // -2 is the "yes" answer of CMSDialog
        if (answer == CMSDialog.YES) {
          _delete.add(appPassword);
          // A deleted password must not be saved again, so it is dropped from both pending-save
          // collections.
          _changed.remove(appPassword); // we don't save it any more...
          _changedPass.remove(appPassword);
          _passwords.remove(appPassword);
          refresh();
        }
      }
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    final AppPassword appPassword = getSelectedPassword();
    _btnEdit.setEnabled(appPassword != null);
    // The default password can be edited but never deleted.
    _btnDelete.setEnabled(appPassword != null && !appPassword.isDefault());
  }

  private void refresh() {
    _passModel.fireTableDataChanged();
  }

  private AppPassword getSelectedPassword() {
    final int selectedRow = _passTable.getSelectedRow();
    if (selectedRow != -1) {
      // Translates the sorted view row into the index of the underlying list.
      final int appPassIndex = _sorter.modelIndex(selectedRow);
      return _passwords.get(appPassIndex);
    }
    return null;
  }

  private boolean editAppPassword(final AppPassword appPassword, final boolean isNew) {
    if (appPassword != null) {
      final EditAppPasswordDialog dialog = new EditAppPasswordDialog(_parent, _loc, appPassword, isNew, _defaultPasswordEnabled);
      final AppPassword result = dialog.getResult();
      if (result != null) {
        // check if a password has been set
        char[] password = dialog.getPassword();
        // When the dialog sets no new password, a password entered in an earlier unsaved edit is
        // kept, so re-editing the description does not lose it.
        if (password == null) {
          password = _changedPass.get(result);
        }
        if (password != null) {
          // The password save also stores the other fields, so keeping the entry in _changed would
          // let the plain save in saveValues run for the same object as well.
          _changed.remove(result); // will be saved by changedPass - prevent password overwrite
          _changedPass.put(result, password);
        } else {
          _changed.add(result);
        }
        return true;
      }
    }
    return false;
  }

  private class PassTableModel extends AbstractTableModel {

    public int getRowCount() {
      if (_passwords != null) {
        return _passwords.size();
      }
      return 0;
    }

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int columnIndex) {
      switch (columnIndex){
        case 0: return _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_Active");
        case 1: return _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_Description");
        case 2: return _loc.getMessage("fs-resource.fs.admin.gui.AppPasswords_IPAddresses");
      }
      return "";
    }

    public Class<?> getColumnClass(int columnIndex) {
      if (columnIndex == 0) {
        return Boolean.class;
      }
      return String.class;
    }

    public boolean isCellEditable(int row, int col) {
      return false;
    }

    public Object getValueAt(int row, int column) {
      if (_passwords != null) {
        final AppPassword pass = _passwords.get(row);
        switch (column) {
          case 0:
            //? TODO only allow to set active if valid -> with list of valid IPs
            if (pass.isDefault() && _defaultPasswordEnabled != null) {
              return _defaultPasswordEnabled;
            }
            return pass.isActive();
          case 1: {
            final String descr = pass.getDescription();
            // The check ignores case: a default entry named "Main" shows as "Main (default)",
            // while "Default key" is left unchanged.
            if (pass.isDefault() && !descr.toLowerCase(Locale.ENGLISH).contains("default")) {
              return descr + " (default)";
            }
            return descr;
          }
          case 2:
            // Allowed addresses are joined with ", " into a single cell.
            return StringUtil.implode(pass.getAllowedAddresses(), ", ");
          default:
            break;
        }
      }
      return null;
    }

  }

}
