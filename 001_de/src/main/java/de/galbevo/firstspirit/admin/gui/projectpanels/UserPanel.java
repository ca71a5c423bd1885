/*
 * Builds a sortable three-column table of the project's users inside a scroll pane, with a
 * right-click menu to add or remove users. initPanel must run first: it creates every component,
 * copies the project's users into _projectUsers and finally hands the scroll pane to the inherited
 * _component field. The table model counts rows from that copy but reads cell values from
 * _project.getUsers(), so the add and remove actions change both lists together. Mouse events from
 * both the table and the scroll pane go to showPopup, which decides whether the delete item is
 * enabled before showing the menu.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.ChooseUserDialog;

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

/**
 * The Panel to show/assign users.
 */
public class UserPanel extends PanelProvider implements MouseListener {

	private final Window      _parent;
	private final GuiHost     _host;
	private final Project     _project;
	private final AdminService _adminService;

	private JPopupMenu _popupUser;
	private JTable _userTbl;
	private JMenuItem _delUserMi;
	private JScrollPane _userPanel;
	/**
	 * Working copy of the project's users; it gives the table's row count, the membership test for
	 * the add dialog's filter and the duplicate check when adding.
	 */
	private List<User> _projectUsers;

	public UserPanel(final Window parent, final GuiHost host, final Project project, final AdminService adminService) {
		_parent = parent;
		_host = host;
		_project = project;
		_adminService = adminService;
	}

	protected void initPanel() {
		_projectUsers = new ArrayList<User>(_project.getUsers());

		final UserTableModel userTblModel = new UserTableModel();
		final TableSorter sorter = new TableSorter(userTblModel);
		_userTbl = new JTable(sorter);
		sorter.setTableHeader(_userTbl.getTableHeader());
		// The sorter sits between model and table, so view rows can differ from model rows; the
		// table starts sorted ascending on column 0, the user name.
		sorter.setSortingStatus(0, TableSorter.ASCENDING);
		final ListSelectionModel userSelModel = new DefaultListSelectionModel();

		userSelModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		_userTbl.setSelectionModel(userSelModel);
		_userTbl.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

		_userPanel = new JScrollPane(_userTbl);
		_userPanel.getViewport().setOpaque(false);
		_userPanel.setOpaque(false);
		// Listening on the scroll pane as well lets a right-click in the empty area below the rows
		// still open the menu, with delete disabled.
		_userPanel.addMouseListener(this);
		_popupUser = new JPopupMenu();
		_delUserMi = new JMenuItem(_host.getResourceBundle().getString("global_Erase"));
		_delUserMi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int[] rows = _userTbl.getSelectedRows();
				// Rows are sorted and removed from the highest index down, so each deletion only
				// shifts rows already handled; e.g. selected rows 2 and 5 delete 5 first, leaving
				// row 2 where it was.
				Arrays.sort(rows);

				for(int i = rows.length - 1; i > -1; i--) {
					// Column -1 passes through JTable and the sorter unchanged and makes the model
					// return the User object itself rather than a cell value.
					final User user = (User)_userTbl.getValueAt(rows[i], -1);

					_project.removeUser(user);
					_projectUsers.remove(user);
					userTblModel.fireTableRowsDeleted(rows[i], rows[i]);
				}
			}
		});

		_popupUser.add(_delUserMi);

		final JMenuItem addUserMI = new JMenuItem(_host.getResourceBundle().getString("fs.admin.ProjectDialog_Add"));
		addUserMI.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					final TypedFilter<User> filter = new TypedFilter<User>(User.class) {
						@Override
						public boolean accept(final User element) {
							// Users already in the project are hidden from the chooser.
							return !_projectUsers.contains(element);
						}
					};
					final ChooseUserDialog cud = new ChooseUserDialog(_parent, _adminService.getUserStorage(), filter, true);

					cud.showDialog();

					for(final User u : cud.getSelectedUsers()) {
						// Checked again so a user is never added twice to either list.
						if(!_projectUsers.contains(u)) {
							_projectUsers.add(u);
							_project.addUser(u);
							userTblModel.fireTableRowsInserted(0, userTblModel.getRowCount() + 1);
						}
					}
				} catch (final Exception ex) {
					// Any failure from the dialog or the project is logged under this class and
					// not passed on.
					final Class<UserPanel> LOGGER = UserPanel.class;
					Logging.logError("Could not add user to project!", ex, LOGGER);
				}
			}
		});

		_popupUser.add(addUserMI);

		_userTbl.add(_popupUser);
		_userTbl.addMouseListener(this);

		_component = _userPanel;
	}

	/**
	 * Clicks, presses and releases all go to showPopup, which ignores any event that GuiUtil does
	 * not report as a right button.
	 */
	public void mouseClicked(final MouseEvent e) {
		showPopup(e);
	}

	public void mousePressed(final MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(final MouseEvent e) {
		showPopup(e);
	}

	public void mouseEntered(final MouseEvent e) {
		// intentionally empty
	}

	public void mouseExited(final MouseEvent e) {
		// intentionally empty
	}

	/**
	 * A right-click on a table row shows the menu with delete enabled unless the selection holds a
	 * missing user or the "Admin" login; a right-click on the table outside any row shows nothing;
	 * one on the bare scroll pane shows the menu with only adding possible.
	 */
	protected void showPopup(final MouseEvent e) {
		if(GuiUtil.isRightMouseButton(e)) {
			final Component comp = e.getComponent();

			if(comp instanceof JTable) {
				final JTable table = (JTable)e.getComponent();
				final int index = table.rowAtPoint(e.getPoint());

				if(index > -1) {
					if(table == _userTbl) {
						_delUserMi.setEnabled(true);

						for(final int i : _userTbl.getSelectedRows()) {
							final User u = (User)_userTbl.getValueAt(i, -1);

							// One such row disables delete for the whole selection, e.g. selecting
							// two users where one logs in as "Admin".
							if(u == null || "Admin".equals(u.getLoginName())) {
								_delUserMi.setEnabled(false);
								break;
							}
						}

						// Packing first gives the popup its real height, so it opens just above
						// the cursor.
						_popupUser.pack();
						_popupUser.show(table, e.getX(), e.getY() - _popupUser.getHeight());
						_popupUser.show(table, e.getX(), e.getY() - _popupUser.getHeight());
					}
				}
			} else if(comp instanceof JScrollPane) {
				final JScrollPane pane = (JScrollPane)comp;

				if(comp == _userPanel) {
					_delUserMi.setEnabled(false);
					_popupUser.pack();
					_popupUser.show(pane, e.getX(), e.getY() - _popupUser.getHeight());
					_popupUser.show(pane, e.getX(), e.getY() - _popupUser.getHeight());
				}
			}
		}
	}

	/**
	 * Row values come from the project's own user list, indexed in model order.
	 */
	private class UserTableModel extends AbstractTableModel {

		public int getRowCount() {
			return _projectUsers.size();
		}

		public String getColumnName(final int column) {
			switch (column) {
				case 0: return _host.getResourceBundle().getString("de.galbevo.firstspirit.client_UserNameMsg");
				case 1: return _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_UserIDMsg");
				case 2: return _host.getResourceBundle().getString("fs-resource.fs.common.gui.UserIsActiveLbl");
				default:
					throw new IllegalStateException("Illegal column: " + column);
			}
		}

		public int getColumnCount() {
			return 3;
		}

		public Class getColumnClass(final int column) {
			switch (column) {
				case 0: return String.class;
				case 1: return Long.class;
				case 2: return Boolean.class;
				default:
					throw new IllegalStateException("Illegal column: " + column);
			}
		}

		public Object getValueAt(final int row, final int column) {
			final User user = _project.getUsers().get(row);

			// Column -1 returns the User for the delete action and for showPopup; a null user
			// falls through to placeholders null, "?", -1 and false, and columns outside -1 to 2
			// throw.
			if (user != null) {
				switch (column) {
					case -1: return user;
					case 0: return user.getName();
					case 1: return user.getId();
					case 2: return user.isActive();
					default:
						// intentionally empty
				}
			}

			switch (column) {
				case -1: return null;
				case 0: return "?";
				case 1: return -1L;
				case 2: return Boolean.FALSE;
				default:
					throw new IllegalStateException("Illegal column: " + column);
			}
		}
	}
}
