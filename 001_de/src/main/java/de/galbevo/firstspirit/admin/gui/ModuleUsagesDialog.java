/*
 * Opens a modal dialog that lists, for one module name, a tab per component that the module
 * manager reports as in use. WEB components get a table of web apps: each row is grouped by global
 * id or project id, and there is one installed-version column per web scope. PROJECT components
 * get a two-column table of project name and installed version. Each tab is an
 * AbstractUsageListPanel whose constructor fetches the usages, builds the model, and wraps it in a
 * TableSorter that sorts the first column case-insensitively. It then calls initTable. The panels
 * are inner classes so that they reach the server managers through this dialog's ServerConnection.
 * The dialog is sized wider when any web tab exists.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.VerticalTableHeaderCellRenderer;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebAppManager;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.module.WebAppType;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Dialog listing where the components of a module are in use.
 */
public class ModuleUsagesDialog extends SelfDisposingDialog implements ActionListener {
	private final GuiHost _host;
	private final ServerConnection _connection;
	private FsButton _close;

	private ModuleUsagesDialog(final Window parent, final GuiHost guiHost) throws HeadlessException {
		super(parent, true);
		_host = guiHost;
		_connection = (ServerConnection) _host.getConnection();
	}

	/**
	 * Resolves a manager from the ServerConnection taken from the host at construction. The inner
	 * panels use this method to fetch their usages and names.
	 */
	private <T> T getManager(final Class<T> mgrIntf) {
		return _connection.getManager(mgrIntf);
	}

	public ModuleUsagesDialog(final Window parent, final GuiHost guiHost, final String moduleName) throws HeadlessException {
		this(parent, guiHost);
		// The module name fills the placeholder in both the localized title and the description
		// text.
		setTitle(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleUsagesDialog_Title", moduleName));

		final BgrdPanel pane = new BgrdPanel();
		pane.setLayout(new BorderLayout());
		getContentPane().add(pane);

		final String text = guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleUsagesDialog_Description", moduleName);
		// Wrapping the text in html lets the JLabel render it as HTML.
		pane.add(new JLabel("<html>" + text + "</html>"), BorderLayout.NORTH);

		final JTabbedPane tabbedPane = new JTabbedPane();
		// If no module is found, the tabbed pane stays empty. Components whose scope is neither
		// WEB nor PROJECT, and components that are not in use, get no tab.
		final ModuleDescriptor module = getManager(ModuleManager.class).getModule(moduleName);
		boolean widescreen = false;
		if (module != null) {
			for (final ComponentDescriptor component : module.getComponents()) {
				if (component.getScope().equals(ComponentDescriptor.Scope.WEB)) {
					if (getManager(ModuleManager.class).isComponentInUse(moduleName, component.getName())) {
						widescreen = true;
						final WebAppUsageListPanel usageListPanel = new WebAppUsageListPanel(_host, moduleName, component.getName());
						tabbedPane.addTab(component.getName(), usageListPanel);
					}
				} else if (component.getScope().equals(ComponentDescriptor.Scope.PROJECT)) {
					if (getManager(ModuleManager.class).isComponentInUse(moduleName, component.getName())) {
						final ProjectAppUsageListPanel usageListPanel = new ProjectAppUsageListPanel(_host, moduleName, component.getName());
						tabbedPane.addTab(component.getName(), usageListPanel);
					}
				}
			}
		}

		pane.add(tabbedPane, BorderLayout.CENTER);

		final JPanel buttonContainer = new JPanel(new FlowLayout());
		buttonContainer.setOpaque(false);
		_close = new FsButton(_host.getResourceBundle().getString("global_Close"));
		_close.addActionListener(this);
		buttonContainer.add(_close);
		pane.add(buttonContainer, BorderLayout.SOUTH);

		// A single in-use web component is enough to switch to 740x500, which leaves room for the
		// per-scope version columns.
		if (widescreen) {
			setSize(740, 500);
		} else {
			setSize(400, 350);
		}
		GuiUtil.centerWindowOnScreen(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _close) {
			setVisible(false);
		}
	}


	/**
	 * Lists the web apps using a component of a module, one column per web scope.
	 */
	protected class WebAppUsageListPanel extends AbstractUsageListPanel<WebAppDTO> {


		/**
		 * _model must keep no field initializer. The superclass constructor calls getModel before
		 * this class's initializers run, so an explicit "= null" would wipe out the model it
		 * built.
		 */
		private WebAppUsageTableModel _model;

		protected WebAppUsageListPanel(final GuiHost host, final String moduleName, final String componentName) {
			super(host, moduleName, componentName);
		}

		@Override
		public List<WebAppDTO> getUsages() {
			final WebAppManager webAppManager = getManager(WebAppManager.class);
			return webAppManager.getWebAppUsages(getModuleName(), getComponentName());
		}

		@Override
		public TableModel getModel(List<WebAppDTO> usages) {
			// Builds the model only once and returns the same instance on later calls. Usages are
			// grouped under the web app type's id if the type is global, otherwise under its
			// project id. Each group maps a web scope to one DTO, so a later DTO with the same key
			// and scope replaces the earlier one. For example, project 42 used in two scopes
			// yields a single row holding two DTOs.
			if (_model == null) {
				Map<Object, Map<WebEnvironment.WebScope, WebAppDTO>> tmp = new HashMap<>();

				for (WebAppDTO dto : usages) {
					WebAppType webAppType = dto.getType();
					Object key = webAppType.isGlobal() ? webAppType.getId() : webAppType.getProjectId();
					if (!tmp.containsKey(key)) {
						tmp.put(key, new EnumMap<WebEnvironment.WebScope, WebAppDTO>(WebEnvironment.WebScope.class));
					}

					tmp.get(key).put(webAppType.getWebScope(), dto);
				}

				_model = new WebAppUsageTableModel(getHost(), new ArrayList<>(tmp.values()));
			}
			return _model;
		}

		@Override
		public void initTable(final JTable table) {
			// Builds a label strip above the table. It has one blank label for the name column
			// plus one label per web scope, so component i of the strip sits over table column i.
			final JPanel scopeHeader = new JPanel();
			scopeHeader.setOpaque(false);
			final TableLayout tableLayout = new TableLayout();
			tableLayout.setColumn(new double[]{TableLayout.PREFERRED});
			tableLayout.setRow(new double[]{TableLayout.FILL});
			scopeHeader.setLayout(tableLayout);

			final TableColumnModel columnModel = table.getColumnModel();
			// Column 0 holds the project or global name. Columns 1 to N follow WebScope.values()
			// in order, each with a preferred width of 130.
			columnModel.getColumn(0).setPreferredWidth(180);
			final JLabel project = new JLabel(" ");
			scopeHeader.add(project, "0, 0");

			final int columnVersionWidth = 130;
			int i = 0;
			for (final WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
				columnModel.getColumn(i + 1).setPreferredWidth(columnVersionWidth);
				final JLabel preview = new JLabel(scope.toString());
				tableLayout.insertColumn(i + 1, -2);
				scopeHeader.add(preview, (i + 1) + ", 0");
				i++;
			}

			// On every resize, each strip label is set to the current width of its table column,
			// so the scope labels stay aligned with the columns below them.
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(final ComponentEvent e) {
					for (int i = 0; i < columnModel.getColumnCount(); i++) {
						refreshSize(table, (JComponent) scopeHeader.getComponent(i), i);
					}
					repaint();
				}
			});

			add(scopeHeader, BorderLayout.NORTH);
		}

		/**
		 * Sums the widths of the given columns and applies the total, at a fixed height of 20, as
		 * both the size and the preferred size. For example, columns of width 130 and 130 give
		 * 260x20. The callers here pass a single column.
		 */
		private void refreshSize(JTable table, JComponent component, int... columns) {
			int width = 0;
			for (int column : columns) {
				width += table.getColumnModel().getColumn(column).getWidth();
			}
			component.setSize(new Dimension(width, 20));
			component.setPreferredSize(new Dimension(width, 20));
		}


		private class WebAppUsageTableModel extends AbstractUsageTableModel<Map<WebEnvironment.WebScope, WebAppDTO>> {

			private static final long serialVersionUID = 1L;

			protected WebAppUsageTableModel(GuiHost host, List<Map<WebEnvironment.WebScope, WebAppDTO>> data) {
				super(host, data);
			}

			@Override
			public Class<?> getColumnClassAt(final int column) {
				return String.class;
			}

			@Override
			public int getColumnCount() {
				// Adds one name column to one column per web scope. Every version column gets the
				// same localized heading, and the scope names are shown by the label strip
				// instead.
				return 1 + WebEnvironment.WebScope.values().length;
			}

			@Override
			public String getColumnNameAt(final int column) {
				if (column > 0) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Version");
				}
				return null;
			}

			@Override
			public String getProjectName(final Map<WebEnvironment.WebScope, WebAppDTO> dto) {
				final Connection connection = getHost().getConnection();
				if (connection != null) {
					// Names the row after the first DTO in its map. A map exists only once a DTO
					// has been put into it, so the map is never empty. A project id of -1 reads a
					// server property keyed by the type's name property key, passes the type id as
					// the second argument, and appends the id in parentheses. Otherwise the
					// project's name is used, or null if no such project exists.
					WebAppDTO webAppDTO = dto.values().iterator().next();
					if (webAppDTO.getProjectId() == -1) {
						return getManager(ServerManager.class).getProperty(webAppDTO.getType().getNamePropertyKey(), webAppDTO.getType().getId()) + " (" + webAppDTO.getType().getId() + ')';
					}
					final Project project = connection.getProjectById(webAppDTO.getProjectId());
					return project != null ? project.getName() : null;
				}
				return null;
			}

			@Override
			public Object getValueAt(final Map<WebEnvironment.WebScope, WebAppDTO> values, final int column) {
				// Column c reads the DTO for WebScope.values()[c - 1]. A scope the row does not
				// use gives an empty cell. Column 0 never arrives here, because the base model
				// answers it itself.
				WebAppDTO dto = getDTO(values, column);
				if (dto != null) {
					return dto.getInstalledVersion();
				}

				return null;
			}

			private WebEnvironment.WebScope getWebScope(final int column){
				return WebEnvironment.WebScope.values()[column - 1];
			}

			public WebAppDTO getDTO(final Map<WebEnvironment.WebScope, WebAppDTO> values, final int column){
				return values.get(getWebScope(column));
			}
		}
	}


	/**
	 * Lists the projects using a component of a module.
	 */
	protected class ProjectAppUsageListPanel extends AbstractUsageListPanel<ProjectAppDTO> {


		/**
		 * Like the web panel, this field must keep no initializer, since the superclass
		 * constructor assigns it through getModel. Its type is this panel's own private model
		 * class, not the web panel's.
		 */
		private WebAppUsageTableModel _model;

		protected ProjectAppUsageListPanel(final GuiHost host, final String moduleName, final String componentName) {
			super(host, moduleName, componentName);
		}

		@Override
		public List<ProjectAppDTO> getUsages() {
			final ProjectAppManager projectAppManager = getManager(ProjectAppManager.class);
			return projectAppManager.getProjectAppUsages(getModuleName(), getComponentName());
		}

		public TableModel getModel(List<ProjectAppDTO> usages) {
			// One row per usage, with no grouping. The model is built once and then reused.
			if (_model == null) {
				_model = new WebAppUsageTableModel(getHost(), usages);
			}
			return _model;
		}

		@Override
		public void initTable(final JTable table) {
			final TableColumnModel columnModel = table.getColumnModel();
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(1).setPreferredWidth(120);
		}


		private class WebAppUsageTableModel extends AbstractUsageTableModel<ProjectAppDTO> {

			private static final long serialVersionUID = 1L;

			protected WebAppUsageTableModel(final GuiHost host, final List<ProjectAppDTO> data) {
				super(host, data);
			}

			@Override
			public Class<?> getColumnClassAt(final int column) {
				return String.class;
			}

			@Override
			public int getColumnCount() {
				// Column 0 is the project name and column 1 is the installed version.
				return 2;
			}

			@Override
			public String getColumnNameAt(final int column) {
				if (column == 1) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Version");
				}
				return null;
			}

			@Override
			public String getProjectName(final ProjectAppDTO dto) {
				final Connection connection = getHost().getConnection();
				if (connection != null) {
					return connection.getProjectById(dto.getProjectId()).getName();
				}
				return null;
			}

			@Override
			public Object getValueAt(final ProjectAppDTO dto, final int column) {
				if (dto != null) {
					return dto.getInstalledVersion();
				}

				return null;
			}
		}
	}

	private static abstract class AbstractUsageListPanel<D> extends JPanel {

		private GuiHost _host;
		private String _moduleName;
		private String _componentName;

		AbstractUsageListPanel(final GuiHost host, final String moduleName, final String componentName) {
			setOpaque(false);
			setLayout(new BorderLayout());
			_host = host;
			_moduleName = moduleName;
			_componentName = componentName;

			// The usage fields are assigned above before these calls, because getUsages and
			// getModel in the subclasses read them while this constructor is still running.
			final TableModel tableModel = getModel(getUsages());
			final TableSorter tableSorter = new TableSorter(tableModel);
			// Sorts String columns ignoring case, by comparing both values lower-cased with the
			// German locale. Sorting starts ascending on column 0, the name.
			tableSorter.setColumnComparator(String.class, new Comparator<String>() {
				@Override
				public int compare(final String o1, final String o2) {
					return o1.toLowerCase(Locale.GERMAN).compareTo(o2.toLowerCase(Locale.GERMAN));
				}
			});
			tableSorter.setSortingStatus(0, TableSorter.ASCENDING);
			final JXTable table = new JXTable(tableSorter);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// define header as Vertical Text Renderer
			table.getTableHeader().setResizingAllowed(false);
			// With reordering disabled, view column i stays model column i. The web panel's label
			// strip relies on this to line its labels up by index.
			table.getTableHeader().setReorderingAllowed(false);
			final DefaultTableCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer();
			table.getTableHeader().setDefaultRenderer(headerRenderer);

			// initTable runs after the header is configured and before the table goes into the
			// scroll pane. Subclasses may add more components to this panel here, as the web panel
			// adds its label strip at the top.
			initTable(table);
			final JScrollPane scrollPane = new JScrollPane(table);
			scrollPane.setOpaque(false);
			add(scrollPane, BorderLayout.CENTER);
		}

		public GuiHost getHost() {
			return _host;
		}

		public String getModuleName() {
			return _moduleName;
		}

		public String getComponentName() {
			return _componentName;
		}

		public abstract List<D> getUsages();

		public abstract TableModel getModel(List<D> usages);

		public abstract void initTable(JTable table);


		public static abstract class AbstractUsageTableModel<D> extends DefaultTableModel {

			private static final long serialVersionUID = 1L;

			private GuiHost _host;
			private List<D> _data;
			private final Map<D, String> _projectNameCache = new HashMap<D, String>();

			protected AbstractUsageTableModel(final GuiHost host, final List<D> data) {
				_host = host;
				_data = data;
			}

			public List<D> getData() {
				// A null data list is treated as empty, so the row count is 0 instead of failing.
				if (_data != null) {
					return _data;
				}
				return new ArrayList<D>();
			}

			@Override
			public int getRowCount() {
				return getData().size();
			}

			@Override
			public Object getValueAt(final int row, final int column) {
				// Rows outside the valid range give null. Column 0 is computed once per row object
				// and kept in a HashMap keyed by that object, so equal rows share one entry.
				// containsKey is used so that a null name is cached too and not looked up again.
				// Every other column is delegated to the subclass.
				if (row > -1 && row < getRowCount()) {
					final D dto = getData().get(row);
					if (column == 0) {
						if (!_projectNameCache.containsKey(dto)) {
							_projectNameCache.put(dto, getProjectName(dto));
						}
						return _projectNameCache.get(dto);
					} else {
						return getValueAt(dto, column);
					}
				}
				return null;
			}

			@Override
			public String getColumnName(final int column) {
				// Column 0 always gets the shared project/global web app heading. Other headings
				// come from the subclass.
				if (column == 0) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_ProjectGlobalWebAppLabel");
				}
				return getColumnNameAt(column);
			}

			@Override
			public boolean isCellEditable(final int row, final int column) {
				// All cells are read-only, since the tables only report usages.
				return false;
			}

			@Override
			public Class<?> getColumnClass(final int columnIndex) {
				if (columnIndex == 0) {
					return String.class;
				}
				return getColumnClassAt(columnIndex);
			}

			public GuiHost getHost() {
				return _host;
			}

			public abstract int getColumnCount();

			public abstract String getColumnNameAt(final int column);

			public abstract Class<?> getColumnClassAt(final int column);

			public abstract Object getValueAt(D dto, final int column);

			public abstract String getProjectName(D dto);

		}
	}
}
