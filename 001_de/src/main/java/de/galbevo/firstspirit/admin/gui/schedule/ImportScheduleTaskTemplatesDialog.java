/*
 * Lets the user map each exported schedule task template either to a template already on the
 * server or to -1, meaning it is imported as a new one. The constructor first runs init, which
 * guesses a mapping by ID or task name and builds name lookup tables, and then initGui, which
 * builds a three-column table, packs and shows the dialog. Column 2 is edited through a combo box
 * offering only server templates of the same task kind. setValueAt turns the chosen name back into
 * a server ID and stores it in the shared mapping that getImportMapping returns.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDTO;
import de.galbevo.firstspirit.server.scheduler.DeployTaskDTO;
import de.galbevo.firstspirit.server.scheduler.FileTargetDTO;
import de.galbevo.firstspirit.server.scheduler.FtpTargetDTO;
import de.galbevo.firstspirit.server.scheduler.MailTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskTemplateDTO;
import de.galbevo.firstspirit.server.scheduler.ScriptTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ServletTargetDTO;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A dialog that allows the user to map previously exported schedule task templates to
 * existing templates on the server.
 */
public class ImportScheduleTaskTemplatesDialog extends SelfDisposingDialog {

	private Frame						  _parent;
	private List<ScheduleTaskTemplateDTO> _templates;
	/**
	 * Exported template ID to server template ID, with -1 for import as new. It is filled by init,
	 * updated by setValueAt and returned directly by getImportMapping.
	 */
	private Map<Long, Long>				  _mapping;
	/**
	 * Server template ID to task name, plus -1 mapped to IMPORT_TEMPLATE. It is read forwards for
	 * display and backwards in getServerTemplateId.
	 */
	private Map<Long, String>			  _serverTemplateMapping;
	private List<ScheduleTaskTemplateDTO> _serverTemplates;
	/**
	 * Names of server templates grouped by task kind; together with the two lists below it
	 * supplies the combo choices per row.
	 */
	private List<String>				  _deployTasks;
	private List<String>				  _mailTasks;
	private List<String>				  _scriptTasks;
	/**
	 * Resolved once when the class loads. It serves both as the display text for -1 and as a combo
	 * entry.
	 */
	private static final String IMPORT_TEMPLATE = "- " + CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ImportScheduleTaskTemplatesDialog_ImportTemplate") + " -";

	/**
	 * Creates a new template importer dialog.
	 *
	 * @param parent          the parent of this dialog
	 * @param templates       the templates to map
	 * @param serverTemplates the templates on the server
	 */
	public ImportScheduleTaskTemplatesDialog(Frame parent, List<ScheduleTaskTemplateDTO> templates, List<ScheduleTaskTemplateDTO> serverTemplates) {
		super(parent, true);
		_parent = parent;
		_templates = templates;
		_serverTemplates = serverTemplates;
		init();
		initGui();
	}

	/**
	 * Performs initial mapping of templates
	 */
	private void init() {
		_mapping = new HashMap<Long, Long>(_templates.size());
		for (ScheduleTaskTemplateDTO template : _templates) {
			// Stays -1 when no server template matches, which marks the template for import as
			// new.
			long newId = -1L;
			for (ScheduleTaskTemplateDTO serverTemplate : _serverTemplates) {
				// The first server template in list order that matches by ID or by task name wins,
				// and a name match ignores the task kind. For example, exported ID 7 named
				// "Deploy" against server templates [3 "Deploy", 7 "X"] maps to 3, because
				// template 3 is checked first and matches by name.
				if (template.getId() == serverTemplate.getId()) {
					newId = serverTemplate.getId();
					break;
				}
				if (template.getTask().getName().equals(serverTemplate.getTask().getName())) {
					newId = serverTemplate.getId();
					break;
				}
			}
			// A repeated exported ID overwrites the earlier entry.
			_mapping.put(template.getId(), newId);
		}
		// Sized one larger to hold the extra -1 entry.
		_serverTemplateMapping = new HashMap<Long, String>(_serverTemplates.size() + 1);
		_serverTemplateMapping.put(-1L, IMPORT_TEMPLATE);
		for (ScheduleTaskTemplateDTO template : _serverTemplates) {
			_serverTemplateMapping.put(template.getId(), template.getTask().getName());
		}
		_deployTasks = new ArrayList<String>();
		_mailTasks = new ArrayList<String>();
		_scriptTasks = new ArrayList<String>();
		for (ScheduleTaskTemplateDTO serverTemplate : _serverTemplates) {
			ScheduleTaskDTO taskDTO = serverTemplate.getTask();
			// Templates of any other task kind land in no list, so their rows offer only the
			// import entry.
			if (taskDTO instanceof DeployTaskDTO) {
				_deployTasks.add(taskDTO.getName());
			} else if (taskDTO instanceof MailTaskDTO) {
				_mailTasks.add(taskDTO.getName());
			} else if (taskDTO instanceof ScriptTaskDTO) {
				_scriptTasks.add(taskDTO.getName());
			}
		}
	}

	/**
	 * Returns the mapping of exported templates to templates on the server.
	 * An exported template can either be mapped to an existing template ID,
	 * or to -1 if it should be imported as a new template.
	 *
	 * @return the mapping
	 */
	public Map<Long, Long> getImportMapping() {
		return _mapping;
	}

	/**
	 * Initializes the components of this dialog
	 */
	private void initGui() {
		setTitle(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ImportScheduleTaskTemplatesDialog_Title"));

		setContentPane(new BgrdPanel());
		getContentPane().setLayout(new BorderLayout());

		AbstractTableModel tableModel = new TemplatesTableModel();
		JTable table = new JTable(tableModel);

		/*
		 *  the combo box that allows for a selection for each
		 *  exported template
		 */
		final JComboBox comboBox = new JComboBox();
		// Column 2 holds the new-template choice, the only editable column.
		TableColumn comboCol = table.getColumnModel().getColumn(2);
		comboCol.setCellEditor(new DefaultCellEditor(comboBox) {
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
				// Row -1 is this model's own convention: getValueAt returns the template DTO
				// itself for it.
				ScheduleTaskTemplateDTO template = (ScheduleTaskTemplateDTO) table.getValueAt(row, -1);
				ScheduleTaskDTO task = template.getTask();
				// The import entry is added first, but the sort below orders it among the names by
				// natural String order, so it does not necessarily stay first.
				ArrayList<String> strings = new ArrayList<String>(1);
				strings.add(IMPORT_TEMPLATE);
				if (task instanceof DeployTaskDTO) {
					strings.addAll(_deployTasks);
				} else if (task instanceof MailTaskDTO) {
					strings.addAll(_mailTasks);
				} else if (task instanceof ScriptTaskDTO) {
					strings.addAll(_scriptTasks);
				}

				Object[] names = strings.toArray();
				Arrays.sort(names);
				// The model is rebuilt each time editing starts, so the choices follow the task
				// kind of the edited row.
				comboBox.setModel(new DefaultComboBoxModel(names));
				return super.getTableCellEditorComponent(table, value, isSelected, row, col);
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setOpaque(false);
		scrollPane.setPreferredSize(new Dimension(500, 150));
		add(scrollPane, BorderLayout.CENTER);

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btnPanel.setOpaque(false);
		JButton btnOk = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_OK"));
		btnOk.setOpaque(false);
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK only hides the dialog; the mapping already holds each committed cell edit.
				setVisible(false);
			}
		});
		btnPanel.add(btnOk);
		add(btnPanel, BorderLayout.SOUTH);
		pack();
		GuiUtil.centerComponentOnScreenFromParentComponent(this, _parent);
		// Shown from within the constructor, after packing and centring on the parent.
		setVisible(true);
	}

	/**
	 * Returns the mapped server template id from the name of the
	 * template on the server.
	 *
	 * @param value the name of a template on the server
	 * @return      the ID of the template
	 */
	private Long getServerTemplateId(String value) {
		// Reverse lookup by linear search. An unknown name gives -1, and IMPORT_TEMPLATE gives -1
		// through its stored entry. If two server templates share a name, the hash map's iteration
		// order decides which ID is returned.
		for (Map.Entry<Long, String> entry : _serverTemplateMapping.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return -1L;
	}


	/**
	 * One row per exported template, in the order of _templates: column 0 is the task name, column
	 * 1 the type label and column 2 the mapped server template name.
	 */
	private class TemplatesTableModel extends AbstractTableModel {
		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ImportScheduleTaskTemplatesDialog_ExportedTemplate");
				case 1:
					return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateType");
				case 2:
					return CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ImportScheduleTaskTemplatesDialog_NewTemplate");
				default:
					return "???";
			}
		}

		@Override
		public int getRowCount() {
			return _templates.size();
		}


		@Override
		public Object getValueAt(int row, int col) {
			ScheduleTaskTemplateDTO template = _templates.get(row);
			ScheduleTaskDTO task = template.getTask();
			// Stays "???" for a task of none of the three known kinds.
			String type = "???";
			if (task instanceof DeployTaskDTO) {
				DeployTargetDTO target = ((DeployTaskDTO) task).getTarget();
				// Deployments get the target kind appended, for example the deployment label
				// followed by ": " and the file label. An unknown target leaves just the label and
				// ": ".
				type = CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateTypeDeployment") + ": ";
				if (target instanceof FileTargetDTO) {
					type += CMSResourceBundle.getResourceBundle().getString("global_File");
				} else if (target instanceof FtpTargetDTO) {

					type += CMSResourceBundle.getResourceBundle().getString("global_Ftp");
				} else if (target instanceof ServletTargetDTO) {
					type += CMSResourceBundle.getResourceBundle().getString("global_Servlet");
				}
			} else if (task instanceof ScriptTaskDTO) {
				type = CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateTypeScript");
			} else if (task instanceof MailTaskDTO) {
				type = CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_TemplateTypeMail");
			}

			switch (col) {
				case -1:
					return template;
				case 0:
					return task.getName();
				case 1:
					return type;
				case 2:
					// Two-step lookup from exported ID to server ID to name. For example, mapping
					// 7 to 3 with server template 3 named "Deploy" shows "Deploy", and -1 shows
					// IMPORT_TEMPLATE.
					return _serverTemplateMapping.get(_mapping.get(template.getId()));

				default:
					return "???";
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// Only the choice column is stored; writes to other columns are ignored.
			if (col == 2) {
				// Takes the exported template's ID through the row -1 convention of getValueAt.
				Long templateId = ((ScheduleTaskTemplateDTO) getValueAt(row, -1)).getId();
				Long serverTemplateId = getServerTemplateId((String) value);
				_mapping.put(templateId, serverTemplateId);
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// only the replacement column may be edited
			return col == 2;
		}
	}

}
