/*
 * Builds a Swing admin panel that lists a project's remote project configurations in a sortable,
 * single-selection table, with Add, Edit and Delete buttons below it. initPanel loads the
 * configuration list from the host's project once, and every later change works on that same list,
 * which getRemoteProjectConfigs returns. The inner table model reads rows straight from the list,
 * so each change ends with fireTableDataChanged. Add and Edit open RemoteProjectConfigDialog and
 * pass it the symbolic names already taken. A custom renderer paints project and URL creator cells
 * red when their target cannot be found, caching each lookup by name.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UrlCreatorAgent;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class RemoteProjectsPanel extends PanelProvider {
	private final Project _project;
	/**
	 * Starts as an empty list so getRemoteProjectConfigs returns a list even before initPanel
	 * runs; initPanel then replaces it.
	 */
	private List<RemoteProjectConfiguration> _remoteProjectConfigs = new ArrayList<RemoteProjectConfiguration>();
	private JPanel _panel;

	private JTable _table;
	private RemoteProjectsTableModel _tableModel;
	private TableSorter _sorter;
	private JButton _edit;
	private JButton _delete;

	private final ManagerProvider _managerProvider;
	private final AdminService _adminService;

	private Window _parent;
	private final GuiHost _host;
	private final SpecialistsBroker _broker;


	public RemoteProjectsPanel(final Window parent, final GuiHost host, final ManagerProvider managerProvider,
							   final AdminService adminService, final SpecialistsBroker broker) {
		_parent = parent;
		_host = host;
		// Fails at construction with a NullPointerException if the host has no project, so later
		// code never checks _project for null.
		_project = Objects.requireNonNull(_host.getProject());
		_managerProvider = managerProvider;
		_adminService = adminService;
		_broker = broker;
	}


	@Override
	protected void initPanel() {
		_remoteProjectConfigs = _project.getRemoteProjectConfigurations();

		_panel = new JPanel(new BorderLayout());
		_panel.setOpaque(false);

		_tableModel = new RemoteProjectsTableModel();
		_sorter = new TableSorter (_tableModel);

		// Sorts String columns without regard to case, so "alpha" sorts before "Beta" instead of
		// after it as plain compareTo would order them.
		_sorter.setColumnComparator(String.class, new Comparator() {
			@Override
			public int compare(final Object o1, final Object o2) {
				return o1.toString().compareToIgnoreCase(o2.toString());
			}
		});

		// The first view is sorted by column 0, the symbolic name, in ascending order.
		_sorter.setSortingStatus(0, TableSorter.ASCENDING);

		// A double click triggers the Edit button. _edit is assigned later in this method, before
		// the table can be shown, and the edit action returns early when no row is selected.
		_table = new JTable(_sorter) {
			@Override
			public void processMouseEvent(final MouseEvent me) {
				super.processMouseEvent(me);

				if ((me.getClickCount() == 2) && (me.getID() == MouseEvent.MOUSE_CLICKED))
					_edit.doClick();
			}
		};

		// Single selection ensures Edit and Delete always act on exactly one row.
		final ListSelectionModel selModel = new DefaultListSelectionModel();
		selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setSelectionModel(selModel);

		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// getSelectedRow returns -1 when nothing is selected, so both buttons are enabled
				// only while a row is selected.
				final int index = _table.getSelectedRow();
				_delete.setEnabled(index != -1);
				_edit.setEnabled(index != -1);

			}

		});

		_table.getTableHeader().setReorderingAllowed(false);
		// Boolean columns (2, 3 and 8 to 10, per getColumnClass) use the shared Renderer default.
		// String columns get the validation renderer set below.
		_table.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

		// Connects the sorter to the header so that header clicks can change the sort.
		_sorter.setTableHeader(_table.getTableHeader());

		_table.setDefaultRenderer(String.class, new CellValidationRenderer());

		final JScrollPane scroll = new JScrollPane(_table);
		scroll.createHorizontalScrollBar();
		scroll.setOpaque(false);
		scroll.setBorder(BorderFactory.createEtchedBorder());
		_panel.add(scroll, BorderLayout.CENTER);

		final JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btnLine.setOpaque(false);

		final JButton _add = new FsButton(_host.getResourceBundle().getString(
				"firstspirit.gui.client.admin.RemoteProjectsPanel.Add"));
		_add.setOpaque(false);
		_add.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Every existing symbolic name is passed as forbidden. The new configuration is
				// appended only when getResult returns true.
				final RemoteProjectConfigDialog dlg = new RemoteProjectConfigDialog(_parent, _host, _managerProvider, _adminService, getForbiddenSymNames(), _broker);
				final boolean dlgRes = dlg.getResult();

				if (dlgRes) {
					final RemoteProjectConfiguration newConfig = dlg.getConfig();
					_remoteProjectConfigs.add(newConfig);
					_tableModel.fireTableDataChanged();
				}
			}

		});
		btnLine.add(_add);

		_edit = new FsButton(_host.getResourceBundle().getString(
				"firstspirit.gui.client.admin.RemoteProjectsPanel.Edit"));

		_edit.setOpaque(false);
		_edit.setEnabled(false);
		_edit.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final int index = _table.getSelectedRow();

				if (index == -1)
					return;

				// The view row differs from the list position while the table is sorted; for
				// example, view row 0 may be list element 2. modelIndex maps the row back to the
				// list position.
				final int modelIndex = _sorter.modelIndex(index);
				final RemoteProjectConfiguration toEdit = _remoteProjectConfigs.get(modelIndex);

				// getForbiddenSymNames builds a fresh list, so removing the edited entry's own
				// name here lets it keep that name while all other names stay forbidden.
				final List<String> forbiddenSymNames = getForbiddenSymNames();
				forbiddenSymNames.remove(toEdit.getSymbolicName());

				final RemoteProjectConfigDialog dlg = new RemoteProjectConfigDialog(_parent, _host, _managerProvider, _adminService, forbiddenSymNames, _broker);
				dlg.setConfig(toEdit);
				// The dialog's result is not used; the table is redrawn either way.
				dlg.getResult();

				_tableModel.fireTableDataChanged();
			}

		});
		btnLine.add(_edit);

		_delete = new FsButton(_host.getResourceBundle().getString(
				"firstspirit.gui.client.admin.RemoteProjectsPanel.Delete"));
		_delete.setOpaque(false);
		_delete.setEnabled(false);
		_delete.addActionListener(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final int index = _table.getSelectedRow();

				if (index == -1)
					return;

				final int modelIndex = _sorter.modelIndex(index);
				final RemoteProjectConfiguration toDelete = _remoteProjectConfigs.get(modelIndex);

				// Asks for confirmation, with the symbolic name inserted into the message.
				int res = CMSDialog.showYesNoDialog(_parent, _host.getResourceBundle().getString(
						"firstspirit.gui.client.admin.RemoteProjectsPanel.DeleteTitle"), _host.getResourceBundle()
						.getString("firstspirit.gui.client.admin.RemoteProjectsPanel.DeleteMessage", toDelete.getSymbolicName()));

				if (res == CMSDialog.YES) {
					// Removes by object rather than by index, using the entry resolved through the
					// sorter above.
					_remoteProjectConfigs.remove(toDelete);
					_tableModel.fireTableDataChanged();
				}
			}

		});

		btnLine.add(_delete);

		_panel.add(btnLine, BorderLayout.SOUTH);

		// Publishes the finished panel through the inherited _component field.
		_component = _panel;
	}

	/**
	 * Collects the symbolic names of all current configurations into a new list, so callers can
	 * change the result without touching _remoteProjectConfigs.
	 */
	private List<String> getForbiddenSymNames() {
		final List<String> forbidden = new ArrayList<String>();

		for (final RemoteProjectConfiguration config : _remoteProjectConfigs) {
			forbidden.add(config.getSymbolicName());
		}

		return forbidden;
	}

	/**
	 * Returns the field itself, so the caller sees every add and delete made in the panel.
	 */
	public List<RemoteProjectConfiguration> getRemoteProjectConfigs() {
		return _remoteProjectConfigs;
	}

	private class RemoteProjectsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			// There are eleven columns, indexes 0 to 10, matching the cases in getValueAt and
			// getColumnName.
			return 11;
		}

		@Override
		public int getRowCount() {
			return _remoteProjectConfigs.size();
		}

		@Override
		public Class<?> getColumnClass(final int index) {
			// Columns 2, 3, 8, 9 and 10 hold booleans. All others are strings, so the validation
			// renderer covers columns 0, 1 and 4 to 7.
			if ((index == 2) || (index == 3) || (index > 7))
				return Boolean.class;

			return String.class;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			final RemoteProjectConfiguration config = _remoteProjectConfigs.get(rowIndex);

			switch (columnIndex) {
				case 0:
					return config.getSymbolicName();
				case 1:
					return config.getProjectName();
				case 2:
					return config.useRelease();
				case 3:
					return config.useCurrentUser() ? Boolean.TRUE : Boolean.FALSE;
				case 4:
					return config.getLoginName();
				case 5:
					return config.getUrlCreator();
				case 6:
					return config.getPrefix();
				case 7:
					return config.getProjectCategory();
				case 8:
					return config.useRemoteMedia();
				case 9:
					return config.useRelatedProjects();
				case 10:
					return config.useRemoteSchemata();
			}
			// This fallback is reached only for a column index outside 0 to 10.
			return "???";
		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
				case 0:
					return _host.getResourceBundle().getString(
							"firstspirit.gui.client.admin.RemoteProjectsPanel.SymName");
				case 1:
					return _host.getResourceBundle().getString(
							"firstspirit.gui.client.admin.RemoteProjectsPanel.Project");
				case 2:
					return _host.getResourceBundle().getString(
							"fs-resource.fs.integration.FirstIntegrationConfiguration_Release");
				case 3:
					return _host.getResourceBundle().getString(
							"fs.admin.gui.RemoteProjectsPanel.EditRemoteProjectConfigDialog.UseCurrentUser");
				case 4:
					return _host.getResourceBundle().getString(
							"firstspirit.gui.client.admin.RemoteProjectsPanel.User");
				case 5:
					return _host.getResourceBundle().getString(
							"firstspirit.gui.client.admin.RemoteProjectsPanel.UrlCreator");
				case 6:
					return _host.getResourceBundle().getString(
							"firstspirit.gui.client.admin.RemoteProjectsPanel.Prefix");
				case 7:
					return _host.getResourceBundle().getString(
							"fs-resource.fs.admin.gui.projectpanels.RemoteProjectsPanel.EditRemoteProjectConfigDialog_RemoteCategory");
				case 8:
					return _host.getResourceBundle().getString(
							"fs-resource.fs.admin.gui.projectpanels.RemoteProjectsPanel.EditRemoteProjectConfigDialog_RemoteMedia");
				case 9:
					return _host.getResourceBundle().getString(
							"fs-resource.fs.admin.gui.projectpanels.RemoteProjectsPanel.EditRemoteProjectConfigDialog_RelatedProjects");
				case 10:
					return _host.getResourceBundle().getString(
							"fs-resource.fs.admin.gui.projectpanels.RemoteProjectsPanel.EditRemoteProjectConfigDialog_RemoteSchemata");
			}
			return "???";
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// No cell is editable in place; changes go through the dialogs.
			return false;
		}
	}

	/**
	 * Marks a cell red when the project in column 1 or the URL creator in column 5 cannot be
	 * resolved.
	 */
	private class CellValidationRenderer extends DefaultTableCellRenderer {
		/**
		 * Both caches are keyed by name and are never cleared, so a name's result stays fixed for
		 * as long as this renderer exists. For example, a project activated later stays red until
		 * the panel is rebuilt.
		 */
		private final Map<String,Boolean> _nameIsInvalid = new HashMap<String,Boolean>();
		private final Map<String,Boolean> _referencedProjectIsValid = new HashMap<String, Boolean>();

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
													   final boolean isSelected, final boolean hasFocus,
													   final int row, final int column) {
			final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// One component is reused for every cell, so the colour is reset here first; otherwise
			// red from an earlier invalid cell would carry over.
			component.setForeground(Color.BLACK);

			boolean valid = true;

			switch (column) {
				case 1:
					// Values that are not strings, including null, count as valid and keep the
					// black foreground.
					valid = !(value instanceof String) || isValidProject((String) value);
					break;
				case 5:
					valid = !(value instanceof String) || isValidUrlCreator((String) value);
					break;
				default:
					break;
			}

			if (!valid) {
				component.setForeground(Color.RED);
			}

			return component;
		}

		/**
		 * A project is valid only if the project storage finds it by name and it is active; a
		 * missing or inactive project yields false.
		 */
		private boolean isValidProject(final String projectName) {
			if (!_referencedProjectIsValid.containsKey(projectName)) {
				boolean valid = true;

				final Project remoteProject = _adminService.getProjectStorage().getProject(projectName);
				if (remoteProject == null || !remoteProject.isActive()) {
					valid = false;
				}

				_referencedProjectIsValid.put(projectName, valid);
			}

			return _referencedProjectIsValid.get(projectName);
		}

		private boolean isValidUrlCreator(final String urlCreatorName) {
			if (!_nameIsInvalid.containsKey(urlCreatorName)) {
				// The specialist is looked up only on a cache miss, so each name costs at most one
				// lookup.
				final UrlCreatorAgent urlCreatorAgent = _broker.requireSpecialist(UrlCreatorAgent.TYPE);
				boolean isInvalid = urlCreatorAgent.getSpecificationByName(urlCreatorName) == null;

				_nameIsInvalid.put(urlCreatorName, isInvalid);
			}

			// The cache stores the inverted flag, so this negation turns a stored true
			// (specification not found) into invalid.
			return !_nameIsInvalid.get(urlCreatorName);
		}
	}
}
