/*
 * Builds a modal dialog that lists, for each web or project component of a module that is in use,
 * the projects or global web apps using it, lets the user tick what to update or redeploy, and
 * runs those actions on a background thread while a log dialog reports each result. The
 * constructor asks the module manager for the module's components and adds one usage panel per
 * in-use component as a tab. Each panel's base constructor fetches usages, builds its table model
 * and a sorted table. On Update, UpdateProcess first sums every panel's step count to size the
 * progress bar, then lets each panel perform its ticked actions and write results to one shared
 * UpdateProcessLog. Tick states live in the models' selection maps and are filled with defaults
 * the first time a cell is read.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Pair;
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
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.module.WebAppDTO;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.WebServerHandler;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.module.WebAppUtil;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdesktop.swingx.JXTable;

/**
 * Top-level dialog: owns the tabs of usage panels and the Update and Cancel buttons, and hands its
 * panel list to UpdateProcess when Update is pressed.
 */
@SuppressWarnings("serial")
public class ModuleComponentsUpdateDialog extends SelfDisposingDialog implements ActionListener
{
	private final GuiHost _host;
	private final ServerConnection _connection;
	private FsButton _update;
	/**
	 * Holds only the panels of components that are in use, in tab order; UpdateProcess gets this
	 * same list and walks it twice.
	 */
	private List<AbstractUsageListPanel> _panelList = new ArrayList<>();
	private FsButton _cancel;

	/**
	 * Owner is whichever window is active, and the dialog is modal; the cast means the host's
	 * connection must be a ServerConnection or construction fails.
	 */
	private ModuleComponentsUpdateDialog(GuiHost guiHost) throws HeadlessException {
		super( GuiUtil.getActiveWindow(null), true);
		_host = guiHost;
		_connection = (ServerConnection) guiHost.getConnection();
	}

	private <T> T getManager(Class<T> mgrIntf) {
		return _connection.getManager(mgrIntf);
	}

	/**
	 * A project id of -1 marks a global web app, whose context path depends only on its type; any
	 * other id is resolved through that project and the type's web scope.
	 */
	private static String getContextPath(final WebServerManager manager, final WebAppDTO dto) {
		return dto.getProjectId() == -1L
				? manager.getContextPath(dto.getType())
				: manager.getContextPath(dto.getProjectId(), dto.getType().getWebScope());
	}

	/**
	 * Passing a null component name makes the main constructor consider every component of the
	 * module.
	 */
	public ModuleComponentsUpdateDialog(GuiHost guiHost, String moduleName, String displayname) throws HeadlessException {
		this(guiHost, moduleName, null, displayname);
	}

	/**
	 * Only WEB and PROJECT scoped components can get a tab, and only when the module manager
	 * reports them in use; if none qualify, the tabbed pane stays empty and Update runs with zero
	 * steps.
	 */
	public ModuleComponentsUpdateDialog(GuiHost guiHost, String moduleName, String componentName, String displayname) throws HeadlessException {
		this(guiHost);

		setTitle(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_Title", displayname));

		final BgrdPanel pane = new BgrdPanel();
		pane.setLayout(new BorderLayout());
		getContentPane().add(pane);

		final JTabbedPane tabbedPane = new JTabbedPane();
		final ModuleDescriptor module = getManager(ModuleManager.class).getModule(moduleName);
		boolean widescreen = false;
		for (ComponentDescriptor component : module.getComponents()) {
			if (componentName == null || component.getName().equals(componentName)) {
				if (component.getScope().equals(ComponentDescriptor.Scope.WEB)) {
					if (getManager(ModuleManager.class).isComponentInUse(moduleName, component.getName())) {
						WebAppUsageListPanel usageListPanel = new WebAppUsageListPanel(_host, moduleName, component.getName());
						tabbedPane.addTab(component.getDisplayName() + " (" + component.getVersion() + ")", usageListPanel);
						_panelList.add(usageListPanel);
						// A web panel has one project column plus four per web scope, so any web
						// tab switches the dialog to the wide size.
						widescreen = true;
					}
				} else if (component.getScope().equals(ComponentDescriptor.Scope.PROJECT)) {
					if (getManager(ModuleManager.class).isComponentInUse(moduleName, component.getName())) {
						ProjectAppUsageListPanel usageListPanel = new ProjectAppUsageListPanel(_host, moduleName, component.getName());
						tabbedPane.addTab(component.getDisplayName() + " (" + component.getVersion() + ")", usageListPanel);
						_panelList.add(usageListPanel);
					}
				}
			}
		}
		pane.add(tabbedPane, BorderLayout.CENTER);

		final JPanel buttonContainer = new JPanel(new FlowLayout());
		buttonContainer.setOpaque(false);

		_update = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Update"));
		_update.addActionListener(this);
		buttonContainer.add(_update);

		_cancel = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
		_cancel.addActionListener(this);
		buttonContainer.add(_cancel);

		pane.add(buttonContainer, BorderLayout.SOUTH);

		if (widescreen) {
			setSize(980, 500);
		} else {
			setSize(400, 350);
		}
		GuiUtil.centerWindowOnScreen(this);
	}

	/**
	 * Update does not close this dialog: the log dialog's Close button hides both windows. Cancel
	 * only hides it.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _update) {
			UpdateProcess process = new UpdateProcess(_host, _panelList, this);
			process.start();
		} else if (e.getSource() == _cancel) {
			setVisible(false);
		}
	}

	/**
	 * Renders Boolean cells as a centred checkbox, or as a blank label when the value is null. The
	 * web model returns null for scopes a row lacks and for cells that are not editable, so those
	 * cells show no checkbox at all.
	 */
	@SuppressWarnings("serial")
	static class BooleanRenderer extends JPanel implements TableCellRenderer, UIResource
	{
		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		private JLabel _empty;
		private JCheckBox _check;

		BooleanRenderer()
		{
			super();
			_empty = new JLabel();
			_check = new JCheckBox();
			_check.setHorizontalAlignment( SwingConstants.CENTER );
			_check.setBorderPainted( true );
		}

		public Component getTableCellRendererComponent( JTable table, Object value,
		                                                boolean isSelected, boolean hasFocus, int row, int column )
		{
			JComponent component;
			if( value == null )
				component = _empty;
			else
			{
				component = _check;
				// The cast assumes every non-null value is a Boolean, which holds because the
				// table installs this renderer only for Boolean.class columns.
				_check.setSelected( ((Boolean) value).booleanValue() );
			}
			component.setBorder( noFocusBorder );
			component.setOpaque( true );
			if( isSelected )
			{
				component.setForeground( table.getSelectionForeground() );
				component.setBackground( table.getSelectionBackground() );
			}
			else
			{
				component.setForeground( table.getForeground() );
				component.setBackground( table.getBackground() );
			}
			return component;
		}
	}

	/**
	 * Shows one row per project or per global web app, with a group of four columns (update,
	 * web.xml, web server, version) for each web scope, and a label strip above the table naming
	 * each group's scope.
	 */
	protected class WebAppUsageListPanel extends AbstractUsageListPanel<WebAppDTO>
	{
		/**
		 * Assigned by getModel while the base constructor runs; because the field has no
		 * initializer, Java does not reset it to null once that constructor returns.
		 */
		private WebAppUsageTableModel _model;

		protected WebAppUsageListPanel(GuiHost host, String moduleName, String componentName) {
			super(host, moduleName, componentName);
		}

		@Override
		public List<WebAppDTO> getUsages() {
			return ModuleComponentsUpdateDialog.this.getManager(WebAppManager.class).getWebAppUsages(getModuleName(), getComponentName());
		}

		@Override
		public TableModel getModel(List<WebAppDTO> usages) {
			// Groups usages into rows: global web apps by their type id, others by project id,
			// each row mapping web scope to DTO. For example, usages for project 5 in two scopes
			// plus one global app give two rows, the first holding both scopes. A later DTO with
			// the same key and scope replaces the earlier one. HashMap order is unspecified; the
			// sorter orders the rows.
			if (_model == null) {
				final Map<Object, Map<WebEnvironment.WebScope, WebAppDTO>> tmp = new HashMap<>();
				for (WebAppDTO dto : usages) {
					final WebAppType webAppType = dto.getType();
					final Object key = webAppType.isGlobal() ? webAppType.getId() : webAppType.getProjectId();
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
			final JPanel scopeHeader = new JPanel();
			scopeHeader.setOpaque(false);

			final TableLayout tableLayout = new TableLayout();
			tableLayout.setColumn(new double[] {TableLayout.PREFERRED});
			tableLayout.setRow(new double[] {TableLayout.FILL});
			scopeHeader.setLayout(tableLayout);


			table.getColumnModel().getColumn(0).setPreferredWidth(180);

			final JLabel project = new JLabel(" ");
			scopeHeader.add(project, "0, 0");

			int columnCheckboxWidth = 16;
			int columnVersionWidth = 130;

			final WebEnvironment.WebScope[] webScopes = WebEnvironment.WebScope.values();
			final Map<WebEnvironment.WebScope, JComponent> headerLables = new EnumMap<>(WebEnvironment.WebScope.class);
			// The column counter starts at 1 and moves on by 4 per scope, the same mapping getDTO
			// uses when it computes (column - 1) / 4.
			for (int i = 0, column = 1; i < webScopes.length; i++) {
				final WebEnvironment.WebScope scope = webScopes[i];

				table.getColumnModel().getColumn(column++).setPreferredWidth(columnCheckboxWidth);
				table.getColumnModel().getColumn(column++).setPreferredWidth(columnCheckboxWidth);
				table.getColumnModel().getColumn(column++).setPreferredWidth(columnCheckboxWidth);
				table.getColumnModel().getColumn(column++).setPreferredWidth(columnVersionWidth);

				final JLabel preview = new JLabel(scope.toString());
				// Layout column 0 holds the blank label over the project column, so scope i takes
				// layout column i + 1.
				tableLayout.insertColumn(i + 1, TableLayout.PREFERRED);
				scopeHeader.add(preview, (i + 1) + ",0");
				headerLables.put(scope, preview);
			}

			// Recomputes the label widths whenever the panel is resized. Scope i covers table
			// columns 4i+1 to 4i+4; for i = 1 that is columns 5 to 8. Using model indexes as
			// column-model indexes relies on column reordering being disabled in the base
			// constructor.
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					refreshSize(table, project, 0);
					for (int i = 0; i < webScopes.length; i++) {
						final WebEnvironment.WebScope scope = webScopes[i];
						final JComponent label = headerLables.get(scope);
						final int offset = i * 4;
						refreshSize(table, label, offset + 1, offset + 2, offset + 3, offset + 4);
					}
					repaint();
				}
			});

			add(scopeHeader, BorderLayout.NORTH);
		}

		/**
		 * Sums the current widths of the given columns and fixes the label to that width at a
		 * height of 20.
		 */
		private void refreshSize(JTable table, JComponent component, int... columns) {
			int width = 0;
			for (int columnIndex : columns) {
				width += table.getColumnModel().getColumn(columnIndex).getWidth();
			}
			final Dimension tmpSize = new Dimension(width, 20);
			component.setSize(tmpSize);
			component.setPreferredSize(tmpSize);
		}

		/**
		 * For every row and scope, performs the update if flag 0 is ticked, passing flag 1 as the
		 * web.xml overwrite choice, then deploys if flag 2 is ticked. Update comes before deploy
		 * for the same DTO. Each attempt writes one result to the log, which is the count
		 * getUpdateProcessSteps returns.
		 */
		@Override
		public void updateInstalledComponents(UpdateProcessLog updateProcessLog) {
			final List<Map<WebEnvironment.WebScope, WebAppDTO>> data = _model.getData();

			for (Map<WebEnvironment.WebScope, WebAppDTO> bundle : data) {
				for (Map.Entry<WebEnvironment.WebScope, WebAppDTO> entry : bundle.entrySet()) {
					final WebAppDTO dto = entry.getValue();
					final WebAppType type = dto.getType();

					// Update web-app
					if (_model.isSelected(dto, 0)) {
						// Reads false when web.xml is not editable for this DTO, because
						// getValueAt then returns null.
						final boolean overwriteWebXml = _model.isSelected(dto, 1);
						final WebAppDescriptor descriptor = dto.getDescriptor();

						String prependable = getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_LogDialogUpdatePrefix");
						String text = type.getWebScope().toString() + (overwriteWebXml ? ", " + getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_LogWebXmlOverwrite") : "");

						try {
							getManager(WebAppManager.class).updateWebApp(descriptor.getModuleName(), descriptor.getName(), type, overwriteWebXml);
							updateProcessLog.addResultSuccess(descriptor, getMessage(dto, prependable, text));
						} catch (Exception e) {
							Logging.logError("WebApp Update failed for " + descriptor.getModuleName() + '.' + descriptor.getName() + " on project " + dto.getProjectId() + " and scope " + type.getWebScope(), e, getClass());
							updateProcessLog.addResultFailed(descriptor, getMessage(dto, prependable, text), e);
						} catch (Error e) {
							Logging.logError("WebApp Update failed for " + descriptor.getModuleName() + '.' + descriptor.getName() + " on project " + dto.getProjectId() + " and scope " + type.getWebScope(), e, getClass());
							updateProcessLog.addResultFailed(descriptor, getMessage(dto, prependable, text), e);
						}
					}

					// Deploy web-app to the active web server
					if (_model.isSelected(dto, 2)) {
						// Flag 2 can only read true once isCellEditableAt found a handler for this
						// DTO, so the same lookup is repeated here to obtain it.
						final WebServerHandler serverHandler = _model.getWebServerHandler(dto);

						String text = type.getWebScope().toString() + ", " + getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeWebServer") + "=" + serverHandler.getInstanceName();
						String prependable = getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_LogDialogDeployPrefix");

						try {
							final WebServerManager manager = getManager(WebServerManager.class);
							final String appName = WebAppUtil.getWebAppName(type);
							final String contextName = manager.getWebAppContextName(type);
							final String contextPath = getContextPath(manager, dto);

							manager.deployWar(type, serverHandler, appName, contextName, contextPath, true);
							updateProcessLog.addResultSuccess(dto.getDescriptor(), getMessage(dto, prependable, text));
						} catch (Exception e) {
							Logging.logError("Deploy failed for project " + dto.getProjectId() + " and scope " + type.getWebScope(), e, getClass());
							updateProcessLog.addResultFailed(dto.getDescriptor(), getMessage(dto, prependable, text), e);
						} catch (Error e) {
							Logging.logError("Deploy failed for project " + dto.getProjectId() + " and scope " + type.getWebScope(), e, getClass());
							updateProcessLog.addResultFailed(dto.getDescriptor(), getMessage(dto, prependable, text), e);
						}
					}
				}
			}
		}

		/**
		 * Builds the log line as prefix, project, then the extra text in brackets. For a project
		 * called Demo with id 12 this gives "<prefix> Demo (12) [<extra>]". A global app (id -1)
		 * uses the server property named by its type, with the type id as default, followed by the
		 * type id.
		 */
		private String getMessage(WebAppDTO dto, String prefixText, String additionalText) {
			final Connection connection = ModuleComponentsUpdateDialog.this._host.getConnection();

			final String project;
			if (dto.getProjectId() == -1L) {
				project = getManager(ServerManager.class).getProperty(dto.getType().getNamePropertyKey(), dto.getType().getId()) + " (" + dto.getType().getId() + ')';
			} else if (connection != null) {
				project = connection.getProjectById(dto.getProjectId()).getName() + " (" + dto.getProjectId() + ")";
			} else {
				project = String.valueOf(dto.getProjectId());
			}
			String prependable = prefixText != null ? prefixText + ' ' : "";
			String appendable = additionalText != null ? " [" + additionalText + "]" : "";
			return prependable + project + appendable;
		}

		/**
		 * Has to count exactly the checks that updateInstalledComponents acts on; otherwise the
		 * progress bar would never reach its total or would pass it.
		 */
		@Override
		public int getUpdateProcessSteps() {
			int loggerCount = 0;

			final List<Map<WebEnvironment.WebScope, WebAppDTO>> data = _model.getData();

			for (Map<WebEnvironment.WebScope, WebAppDTO> bundle : data) {
				for (Map.Entry<WebEnvironment.WebScope, WebAppDTO> entry : bundle.entrySet()) {
					final WebAppDTO dto = entry.getValue();

					// Update web-app
					if (_model.isSelected(dto, 0)) {
						loggerCount++;
					}

					// Deploy web-app
					if (_model.isSelected(dto, 2)) {
						loggerCount++;
					}
				}
			}

			return loggerCount;
		}


		/**
		 * Table model whose rows are scope-to-DTO maps. Values are read per DTO and flag type,
		 * which is why the DTO-level getValueAt and isCellEditableAt overloads sit beside the
		 * row-and-column ones.
		 */
		@SuppressWarnings("serial")
		private class WebAppUsageTableModel extends AbstractUsageListPanel.AbstractUsageTableModel<Map<WebEnvironment.WebScope, WebAppDTO>>
		{
			private static final long serialVersionUID = 2167767147108384860L;
			/**
			 * Tick state keyed by (DTO, flag type). Defaults are stored on first read: update
			 * true, web.xml false, deploy true.
			 */
			private final Map<Pair<WebAppDTO, Integer>, Boolean> _selection = new HashMap<>();
			/**
			 * Filled once per DTO, because finding out whether a custom web.xml exists means
			 * querying the web app handler on the server.
			 */
			private final Map<WebAppDTO, Boolean> _customWebXmlCache = new HashMap<>();
			/**
			 * Filled once per DTO, because deciding whether to redeploy can ask the web server
			 * whether the app is deployed.
			 */
			private final Map<WebAppDTO, Boolean> _canRedeployCache = new HashMap<>();
			/**
			 * All web server handlers are loaded on the first lookup and reused for every later
			 * DTO.
			 */
			private List<WebServerHandler> _serverHandler;

			protected WebAppUsageTableModel(GuiHost host, List<Map<WebEnvironment.WebScope,WebAppDTO>> data) {
				super(host, data);
			}

			@Override
			public Class<?> getColumnClassAt(int column) {
				if (getType(column) == 3) {
					return String.class;
				}
				return Boolean.class;
			}

			@Override
			public int getColumnCount() {
				return 1 + 4 * WebEnvironment.WebScope.values().length;
			}

			@Override
			public String getColumnNameAt(int column) {
				// The same four names repeat in every scope group; only the header strip shows
				// which scope a group belongs to.
				if (getType(column) == 0) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Update");
				} else if (getType(column) == 1) {
					return "web.xml";
				} else if (getType(column) == 2) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleConfigurationPanel_TypeWebServer");
				} else if (getType(column) == 3) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Version");
				}
				return null;
			}

			@Override
			public String getProjectName(Map<WebEnvironment.WebScope, WebAppDTO> dto) {
				final Connection connection = getHost().getConnection();
				if (connection != null) {
					final WebAppDTO webAppDTO = dto.values().iterator().next();
					if (webAppDTO.getProjectId() == -1) {
						return ModuleComponentsUpdateDialog.this.getManager(ServerManager.class).getProperty(webAppDTO.getType().getNamePropertyKey(), webAppDTO.getType().getId()) + " (" + webAppDTO.getType().getId() + ')';
					} else {
						final Project project = connection.getProjectById(webAppDTO.getProjectId());
						return project != null ? project.getName() : null;
					}
				}
				return null;
			}

			/**
			 * String.valueOf followed by Boolean.valueOf turns a Boolean true into true; null,
			 * which non-editable cells return, gives false.
			 */
			public boolean isSelected(WebAppDTO dto, int type) {
				final Object value = getValueAt(dto, type);
				return value != null && (Boolean.valueOf(String.valueOf(value)));
			}

			/**
			 * Reading a flag stores its default, so just rendering the table fixes the initial
			 * ticks. Flags 1 and 2 return null when the cell is not editable, which leaves them
			 * blank and unticked.
			 */
			public Object getValueAt(WebAppDTO dto, int type) {
				final Pair<WebAppDTO, Integer> selectionKey = Pair.create(dto, type);
				if (type == 0) {
					if (!_selection.containsKey(selectionKey)) {
						_selection.put(selectionKey, true);
					}
					return _selection.get(selectionKey);
				} else if (type == 1) {
					if (isCellEditableAt(dto, type)) {
						if (!_selection.containsKey(selectionKey)) {
							_selection.put(selectionKey, false);
						}
						return _selection.get(selectionKey);
					}
				} else if (type == 2) {
					if (isCellEditableAt(dto, type)) {
						if (!_selection.containsKey(selectionKey)) {
							_selection.put(selectionKey, true);
						}
						return _selection.get(selectionKey);
					}
				} else if (type == 3) {
					return dto.getInstalledVersion();
				}
				return null;
			}

			@Override
			public Object getValueAt(Map<WebEnvironment.WebScope, WebAppDTO> values, int column) {
				final WebAppDTO dto = getDTO(values, column);
				if (dto != null) {
					return getValueAt(dto, getType(column));
				}
				return null;
			}

			// Each web scope spans four columns: update, web.xml, web server, version
			private int getType(int column) {
				// Column 6 gives (6 - 1) % 4 = 1, the web.xml flag of the second scope. Column 0
				// gives -1, which matches no flag type, but the base model handles column 0
				// itself.
				return (column - 1) % 4;
			}


			@Override
			public void setValueAt(Object value, Map<WebEnvironment.WebScope, WebAppDTO> values, int column) {
				final WebAppDTO dto = getDTO(values, column);
				if (dto != null && value instanceof Boolean) {
					_selection.put(Pair.create(dto, getType(column)), (Boolean) value);
				}
			}

			/**
			 * Update is always editable. web.xml is editable only when the handler's environment
			 * has a custom web.xml. Deploy is editable only when an active web server handler is
			 * found, it supports deploy, and it either cannot report deploy state or reports the
			 * app as already deployed.
			 */
			public boolean isCellEditableAt(WebAppDTO dto, int type) {
				if (type == 0) {
					return true;
				} else if (type == 1) {
					if (!_customWebXmlCache.containsKey(dto)) {
						final WebAppDescriptor descriptor = dto.getDescriptor();
						final ComponentHandler<WebAppDescriptor, WebEnvironment> handler = ModuleComponentsUpdateDialog.this.getManager(WebAppManager.class).getWebAppHandlers(descriptor.getModuleName(), descriptor.getName(), dto.getType(), getHost().getConnection());
						_customWebXmlCache.put(dto, handler.getEnvironment().hasCustomWebXml());
					}
					return _customWebXmlCache.get(dto);
				} else if(type == 2) {
					if (!_canRedeployCache.containsKey(dto)) {
						final WebServerHandler handler = getWebServerHandler(dto);
						boolean value;
						if (handler != null) {
							if (handler.supportsDeploy()) {
								if (!handler.supportsDeployState()) {
									value = true;
								} else {
									// Cuts the last four characters of the WAR file name, its
									// extension, to get the app name passed to isDeployed.
									final String fileName = WebAppUtil.getWarFileName(dto.getType());
									final String appName = fileName.substring(0, fileName.length() - 4);
									final WebServerManager manager = ModuleComponentsUpdateDialog.this.getManager(WebServerManager.class);
									final String contextName = manager.getWebAppContextName(dto.getType());
									final String contextPath = getContextPath(manager, dto);
									value = handler.isDeployed(appName, contextName, contextPath);
								}
							} else {
								value = false;
							}
						} else {
							value = false;
						}
						_canRedeployCache.put(dto, value);
					}
					return _canRedeployCache.get(dto);
				}
				return false;
			}

			/**
			 * A project web app uses the web server the project marks active for the scope's name;
			 * a global one reads a server property, with null as default. The handler whose
			 * instance name equals that server is returned. The result is null when there is no
			 * connection, the project is not found, no server is configured or no handler matches.
			 */
			public WebServerHandler getWebServerHandler(WebAppDTO dto) {
				final Connection connection = getHost().getConnection();
				if (connection != null) {
					String webServer;
					if (dto.getProjectId() != -1L) {
						final Project project = connection.getProjectById(dto.getProjectId());
						webServer = project != null ? project.getActiveWebServer(dto.getType().getWebScope().toString()) : null;
					} else {
						webServer = ModuleComponentsUpdateDialog.this.getManager(ServerManager.class).getProperty(dto.getType().getActiveWebServerPropertyKey(), null);
					}

					if (webServer != null) {
						if (_serverHandler == null) {
							_serverHandler = ModuleComponentsUpdateDialog.this.getManager(WebServerManager.class).getWebServerHandlers(connection);
						}

						for (WebServerHandler handler : _serverHandler) {
							if (handler.getInstanceName().equals(webServer)) {
								return handler;
							}
						}
					}
				}
				return null;
			}

			@Override
			public boolean isCellEditableAt(Map<WebEnvironment.WebScope, WebAppDTO> values, int column) {
				final WebAppDTO dto = getDTO(values, column);
				return dto != null && isCellEditableAt(dto, getType(column));
			}


			/**
			 * Maps a column to its scope by ordinal: column 5 gives (5 - 1) / 4 = 1, the second
			 * scope. In Java, column 0 gives ordinal 0 through integer division, but the base
			 * model never asks for column 0.
			 */
			public WebAppDTO getDTO(Map<WebEnvironment.WebScope, WebAppDTO> values, int column) {
				final WebEnvironment.WebScope[] scopes = WebEnvironment.WebScope.values();
				final int ordinal = (column - 1) / 4;

				final WebEnvironment.WebScope scope = scopes[ordinal];
				return values.get(scope);
			}
		}
	}

	/**
	 * Shows one row per project app usage, with three columns: project, update tick and installed
	 * version.
	 */
	protected class ProjectAppUsageListPanel extends AbstractUsageListPanel<ProjectAppDTO>
	{
		/**
		 * Set during the base constructor through getModel; having no initializer keeps Java from
		 * clearing it after that.
		 */
		private WebAppUsageTableModel _model;

		protected ProjectAppUsageListPanel(GuiHost host, String moduleName, String componentName) {
			super(host, moduleName, componentName);
		}

		@Override
		public List<ProjectAppDTO> getUsages() {
			return ModuleComponentsUpdateDialog.this.getManager(ProjectAppManager.class).getProjectAppUsages(getModuleName(), getComponentName());
		}

		/**
		 * Each usage becomes one row as it is, without any grouping.
		 */
		@Override
		public TableModel getModel(List<ProjectAppDTO> usages) {
			if (_model == null) {
				_model = new WebAppUsageTableModel(getHost(), usages);
			}
			return _model;
		}

		@Override
		public void initTable(final JTable table) {
			table.getColumnModel().getColumn(0).setPreferredWidth(200);
			table.getColumnModel().getColumn(1).setPreferredWidth(20);
			table.getColumnModel().getColumn(2).setPreferredWidth(120);
		}

		/**
		 * Updates each ticked project app and writes one log result for it, whether it succeeded
		 * or failed, so the count matches getUpdateProcessSteps.
		 */
		@Override
		public void updateInstalledComponents(UpdateProcessLog updateProcessLog) {
			for (ProjectAppDTO dto : _model.getData()) {
				if (_model.isSelected(dto)) {
					final ProjectAppDescriptor descriptor = dto.getDescriptor();
					String prependable = getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_LogDialogUpdatePrefix");
					try {
						getManager(ProjectAppManager.class).updateProjectApp(descriptor.getModuleName(), descriptor.getName(), dto.getProjectId());
						updateProcessLog.addResultSuccess(descriptor, getMessage(dto.getProjectId(), prependable, null));
					} catch (Exception e) {
						Logging.logError("ProjectApp Update failed for " + descriptor.getModuleName() + '.' + descriptor.getName() + " on project " + dto.getProjectId(), e, getClass());
						updateProcessLog.addResultFailed(descriptor, getMessage(dto.getProjectId(), prependable, null), e);
					} catch (Error e) {
						Logging.logError("ProjectApp Update failed for " + descriptor.getModuleName() + '.' + descriptor.getName() + " on project " + dto.getProjectId(), e, getClass());
						updateProcessLog.addResultFailed(descriptor, getMessage(dto.getProjectId(), prependable, null), e);
					}
				}
			}
		}

		/**
		 * Callers here pass null extra text, so the message ends after "name (id)" with no
		 * bracketed part.
		 */
		private String getMessage(long projectId, String prefixText, String additionalText) {
			final Connection connection = ModuleComponentsUpdateDialog.this._host.getConnection();

			final String project;
			if (connection != null) {
				project = connection.getProjectById(projectId).getName() + " (" + projectId + ")";
			} else {
				project = String.valueOf(projectId);
			}
			String prependable = prefixText != null ? prefixText + ' ' : "";
			String appendable = additionalText != null ? " [" + additionalText + "]" : "";
			return prependable + project + appendable;
		}

		@Override
		public int getUpdateProcessSteps() {
			int loggerCount = 0;

			for (ProjectAppDTO dto : _model.getData()) {
				if (_model.isSelected(dto)) {
					loggerCount++;
				}
			}

			return loggerCount;
		}


		/**
		 * Three-column model whose only state is the update tick per DTO, defaulting to true on
		 * first read.
		 */
		@SuppressWarnings("serial")
		private class WebAppUsageTableModel extends AbstractUsageListPanel.AbstractUsageTableModel<ProjectAppDTO>
		{
			private static final long serialVersionUID = 249525098455436356L;
			private final Map<ProjectAppDTO, Boolean> _selection = new HashMap<>();

			protected WebAppUsageTableModel(GuiHost host, List<ProjectAppDTO> data) {
				super(host, data);
			}

			@Override
			public Class<?> getColumnClassAt(int column) {
				if (column == 2) return String.class;
				return Boolean.class;
			}

			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public String getColumnNameAt(int column) {
				if (column == 1) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Update");
				} else if (column == 2) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_Version");
				}
				return null;
			}

			@Override
			public String getProjectName(ProjectAppDTO dto) {
				final Connection connection = getHost().getConnection();
				if (connection != null) {
					return connection.getProjectById(dto.getProjectId()).getName();
				}
				return null;
			}

			public boolean isSelected(ProjectAppDTO dto) {
				final Object value = getValueAt(dto, 1);
				return value != null && (Boolean.valueOf(String.valueOf(value)));
			}

			@Override
			public Object getValueAt(ProjectAppDTO dto, int column) {
				if (column == 1) {
					if (!_selection.containsKey(dto)) {
						_selection.put(dto, true);
					}
					return _selection.get(dto);
				} else if (column == 2) {
					return dto.getInstalledVersion();
				}
				return null;
			}

			@Override
			public boolean isCellEditableAt(ProjectAppDTO dto, int column) {
				return column == 1;
			}

			@Override
			public void setValueAt(Object value, ProjectAppDTO dto, int column) {
				if (column == 1 && value instanceof Boolean) {
					_selection.put(dto, (Boolean) value);
				}
			}
		}
	}

	/**
	 * Base panel: its constructor calls getUsages, getModel and initTable, which subclasses
	 * override. Those overrides therefore run before the subclass constructor body does, and may
	 * rely only on the outer dialog and the fields set here.
	 */
	private static abstract class AbstractUsageListPanel<D> extends JPanel
	{
		private GuiHost _host;
		private String _moduleName;
		private String _componentName;

		AbstractUsageListPanel(GuiHost host, String moduleName, String componentName) {
			setOpaque(false);
			setLayout(new BorderLayout());

			_host = host;
			_moduleName = moduleName;
			_componentName = componentName;

			// The host and names must be assigned first, because getUsages reads the module and
			// component names.
			final TableModel tableModel = getModel(getUsages());

			final TableSorter tableSorter = new TableSorter(tableModel);
			// String columns (project names, versions) sort case-insensitively, with lower-casing
			// done under German locale rules.
			tableSorter.setColumnComparator(String.class, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.toLowerCase(Locale.GERMAN).compareTo(o2.toLowerCase(Locale.GERMAN));
				}
			});
			// Rows start sorted by project name, whatever order the model returns them in.
			tableSorter.setSortingStatus(0, TableSorter.ASCENDING);

			final JXTable table = new JXTable(tableSorter);
			// configure renderer
			table.setDefaultRenderer(Boolean.class, new BooleanRenderer());
			table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			// With reordering disabled, model column indexes stay equal to view positions, which
			// the web panel's header strip and width code depend on.
			table.getTableHeader().setResizingAllowed(false);
			table.getTableHeader().setReorderingAllowed(false);

			DefaultTableCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer();
			table.getTableHeader().setDefaultRenderer(headerRenderer);

			// Runs after the renderers are installed, so subclasses get a fully configured table
			// before it goes into the scroll pane.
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

		public abstract void updateInstalledComponents(UpdateProcessLog updateProcessLog);

		public abstract int getUpdateProcessSteps();

		/**
		 * Table model whose rows come from a list of D objects rather than DefaultTableModel's own
		 * storage. Column 0 always shows the project name; every other column is delegated, with
		 * the model column index, to the abstract per-DTO methods.
		 */
		@SuppressWarnings("serial")
		public static abstract class AbstractUsageTableModel<D> extends DefaultTableModel
		{
			private static final long serialVersionUID = -5751930423868507907L;
			private GuiHost _host;
			private List<D> _data;
			private final Map<D, String> _projectNameCache = new HashMap<>();

			protected AbstractUsageTableModel(GuiHost host, List<D> data) {
				this._host = host;
				_data = data;
			}

			private <T> T getManager(Class<T> mgrIntf) {
				return ((ServerConnection) _host.getConnection()).getManager(mgrIntf);
			}

			/**
			 * A null list behaves as an empty table; the replacement list is new on each call and
			 * is not stored.
			 */
			public List<D> getData() {
				return _data != null ? _data : new ArrayList<D>();
			}

			@Override
			public int getRowCount() {
				return getData().size();
			}

			@Override
			public Object getValueAt(int row, int column) {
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
			public void setValueAt(Object aValue, int row, int column) {
				if (row > -1 && row < getRowCount()) {
					final D dto = getData().get(row);
					
					setValueAt(aValue, dto, column);
				}
			}

			@Override
			public String getColumnName(int column) {
				if (column == 0) {
					return getHost().getResourceBundle().getString("fs-resource.fs.admin.gui.projectpanels.webApplications_ProjectGlobalWebAppLabel");
				}
				return getColumnNameAt(column);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column > 0 && row > -1 && row < getRowCount() && isCellEditableAt(getData().get(row), column);
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == 0) {
					return String.class;
				} else {
					return getColumnClassAt(columnIndex);
				}
			}

			public GuiHost getHost() {
				return _host;
			}

			public abstract int getColumnCount();

			public abstract String getColumnNameAt(int column);

			public abstract Class<?> getColumnClassAt(int column);

			public abstract boolean isCellEditableAt(D dto, int column);

			public abstract Object getValueAt(D dto, int column);

			public abstract void setValueAt(Object value, D dto, int column);

			public abstract String getProjectName(D dto);
		}
	}


	/**
	 * Background thread for the update run: it sums every panel's step count, passes that total to
	 * the log, lets each panel perform its actions in tab order, then finishes the log.
	 */
	private static class UpdateProcess extends Thread
	{
		private List<AbstractUsageListPanel> _panels;
		private UpdateProcessLog _updateProcessLog;

		UpdateProcess(GuiHost host, List<AbstractUsageListPanel> panels, JDialog windowToCloseOnClose) {
			_panels = panels;
			_updateProcessLog = new UpdateProcessLog(host, windowToCloseOnClose);
		}

		@Override
		public void run() {

			int count = 0;
			for (AbstractUsageListPanel<?> panel : _panels) {
				count += panel.getUpdateProcessSteps();
			}

			_updateProcessLog.setTotalSteps(count);

			for (AbstractUsageListPanel<?> panel : _panels) {
				panel.updateInstalledComponents(_updateProcessLog);
			}

			_updateProcessLog.finish();
		}

		/**
		 * The thread starts before the log is shown because the log is modal, so setVisible blocks
		 * the caller until the log closes.
		 */
		@Override
		public synchronized void start() {
			super.start();
			_updateProcessLog.setVisible(true);
		}
	}

	/**
	 * Modal log dialog with coloured result lines, a "current / total" progress bar and a Close
	 * button that stays disabled until finish runs.
	 */
	@SuppressWarnings("serial")
	private static class UpdateProcessLog extends SelfDisposingDialog
	{
		private SimpleAttributeSet _successfully;
		private SimpleAttributeSet _failed;
		private SimpleAttributeSet _default;
		private StyledDocument _document;
		private GuiHost _host;
		/**
		 * Stores the original close operation so finish can restore it; until then, closing the
		 * window does nothing.
		 */
		private int _defaultCloseOperation;
		private JProgressBar _progressBar;
		private int _steps;
		private int _current;
		private JScrollPane _scrollPane;
		private JTextPane _textPane;
		private FsButton _ok;
		/**
		 * Used to write a section header only when the component changes, which groups the lines
		 * because each panel covers one component and panels run one after another.
		 */
		private ComponentDescriptor _lastProcessedComponent;

		UpdateProcessLog(GuiHost host, JDialog windowToCloseOnClose) throws HeadlessException {
			super(GuiUtil.getActiveWindow(null), host.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_LogDialogTitle"), true);
			_host = host;
			_defaultCloseOperation = getDefaultCloseOperation();
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setLayout(new BorderLayout());

			_textPane = new JTextPane();
			_textPane.setEditable(false);
			_textPane.setPreferredSize(new Dimension(750, 450));
			_document = _textPane.getStyledDocument();

			_successfully = new SimpleAttributeSet();
			_successfully.addAttribute(StyleConstants.ColorConstants.Foreground, Color.GREEN.darker());

			_failed = new SimpleAttributeSet();
			_failed.addAttribute(StyleConstants.ColorConstants.Foreground, Color.RED.darker());

			_default = new SimpleAttributeSet();
			_default.addAttribute(StyleConstants.ColorConstants.Foreground, Color.BLACK);

			_scrollPane = new JScrollPane(_textPane);
			add(_scrollPane, BorderLayout.CENTER);

			final JPanel bottomBar = new JPanel(new BorderLayout());
			bottomBar.setOpaque(false);
			_progressBar = new JProgressBar();
			_progressBar.setPreferredSize(new Dimension(750, 20));
			_progressBar.setValue(0);
			_progressBar.setStringPainted(true);
			bottomBar.add(_progressBar, BorderLayout.NORTH);

			final JPanel buttonContainer = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonContainer.setOpaque(false);
			_ok = new FsButton(_host.getResourceBundle().getString("global_Close"));
			_ok.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Close hides the log and the dialog that started the update.
					windowToCloseOnClose.setVisible(false);
					UpdateProcessLog.this.setVisible(false);
				}
			});
			_ok.setEnabled(false);
			buttonContainer.add(_ok);
			bottomBar.add(buttonContainer, BorderLayout.SOUTH);

			add(bottomBar, BorderLayout.SOUTH);

			setSize(getPreferredSize());
			GuiUtil.centerWindowOnScreen(this);

			// Closing the window only does something once finish restores the close operation; at
			// that point the starting dialog is hidden too.
			if (windowToCloseOnClose != null) {
				addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						windowToCloseOnClose.setVisible(false);
					}
				});
			}
		}


		public void setTotalSteps(int steps) {
			_steps = steps;
			_progressBar.setString(_current + " / " + _steps);
		}

		public void addResultSuccess(ComponentDescriptor component, String text) {
			addTitle(component);
			try {
				SimpleAttributeSet attributeSet = _successfully;
				add(text, attributeSet);
			} catch (BadLocationException e) {
				Logging.logError(e.toString(), e, getClass());
			}
		}

		/**
		 * The cause's stack trace follows the message text directly, with no separator, and is
		 * shown in the failure colour.
		 */
		public void addResultFailed(ComponentDescriptor component, String text, Throwable cause) {
			addTitle(component);
			final StringWriter sw = new StringWriter();
			cause.printStackTrace(new PrintWriter(sw));
			try {
				SimpleAttributeSet attributeSet = _failed;
				add(text + sw.toString(), attributeSet);
			} catch (BadLocationException e) {
				Logging.logError(e.toString(), e, getClass());
			}
		}

		/**
		 * Compares components with equals, so repeated results for the same component share one
		 * header.
		 */
		private void addTitle(ComponentDescriptor component) {
			if (!component.equals(_lastProcessedComponent)) {
				addTitle(component.getModuleName() + '.' + component.getName());
				_lastProcessedComponent = component;
			}
		}

		private void addTitle(String message) {
			try {
				_document.insertString(_document.getLength(), "--------------------------------------------------------------------------------\n" + message + "\n--------------------------------------------------------------------------------\n", _default);
			} catch (BadLocationException e) {
				Logging.logError(e.toString(), e, getClass());
			}
		}

		/**
		 * Each result counts as one step. With 4 steps, the first result sets the bar to (100 / 4)
		 * * 1 = 25. Setting the scrollbar to the text pane's height keeps the newest line in view.
		 */
		private void add(String text, SimpleAttributeSet attributeSet) throws BadLocationException {
			_current++;
			_progressBar.setString(_current + " / " + _steps);
			_progressBar.setValue((int) ((100D / _steps) * _current));

			_document.insertString(_document.getLength(), text + '\n', attributeSet);
			_scrollPane.getVerticalScrollBar().setValue((int) _textPane.getSize().getHeight());
		}

		private String getMessage(long projectId, String prefixText, String additionalText) {
			final Connection connection = _host.getConnection();

			final String project;
			if (connection != null) {
				project = connection.getProjectById(projectId).getName() + " (" + projectId + ")";
			} else {
				project = String.valueOf(projectId);
			}
			String prependable = prefixText != null ? prefixText + ' ' : "";
			String appendable = additionalText != null ? " [" + additionalText + "]" : "";
			return prependable + project + appendable;
		}

		/**
		 * Adds the closing header, enables Close and restores the saved close operation, so the
		 * log can be dismissed only after every panel has run.
		 */
		public void finish() {
			addTitle(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ModuleComponentsUpdateDialog_LogDialogMessageFinish"));
			_ok.setEnabled(true);
			setDefaultCloseOperation(_defaultCloseOperation);
		}
	}
}
