/*
 * Builds the Swing panel that lists a project's schedule task templates, with Add, Edit, Delete
 * and Usages buttons and a popup item that moves a project template into the central pool.
 * initPanel loads the templates from the AdminService's ScheduleStorage into one list, and the
 * table shows that list. Handlers change a template through lock, save and unlock, or delete it.
 * They then update the shared list and fire events on the model inside the TableSorter so the view
 * refreshes. Task editors come from ScheduleTaskAgent factories, chosen by task type and licence.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTaskTemplate;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.ScheduleTaskAgent;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * This class implements the center-panel (table) within the schedule template overview dialog
 */
public class ScheduleTemplatesManagePanel extends PanelProvider {
	/**
	 * The class object itself is handed to Logging as the log category, not a logger instance.
	 */
	private static final Class<ScheduleTemplatesManagePanel> LOGGER = ScheduleTemplatesManagePanel.class;

	/**
	 * Built from the host once; it resolves the ScheduleTaskAgent and is passed to each factory's
	 * licence check.
	 */
	private final GuiHostDelegatingSpecialistsBroker _specialistsBroker;
	private Project _project;
	private JButton _btnEdit;
	private JTable _table;
	private GuiHost _host;
	private Window _parent;
	private AdminService _adminService;
	/**
	 * The same list backs the table, so Add and Delete mutate it directly and then fire model
	 * events to redraw.
	 */
	private List<ScheduleTaskTemplate> _taskTemplates;
	private JButton _btnDelete;
	private JButton _btnUsages;
	/**
	 * This is the unsorted model wrapped by the TableSorter; change events are fired on it rather
	 * than on the sorter.
	 */
	private AbstractTableModel _tableModel;
	private JPopupMenu _popupMenu;
	private JMenuItem _moveTemplate;
	private ExtendedResourceBundle _resourceBundle;

	/**
	 * creates a new ScheduleTemplateManagePanel in the given context of an owner window and GuiHost-element
	 * @param parent the owner of this panel. This is used for all dialogs opened from this panel.
	 * @param host the GuiHost on which this panel is built upon
	 * @param adminService a reference to the AdminService of the FirstSpirit Server system
	 */
	public ScheduleTemplatesManagePanel(Window parent, GuiHost host, AdminService adminService) {
		_host = host;
		_parent = parent;
		_project = _host.getProject();
		_adminService = adminService;
		_specialistsBroker = GuiHostDelegatingSpecialistsBroker.from(host);
	}

	/** {@inheritDoc} */
	protected void initPanel() {
		// Templates are read once when the panel is built; later changes by other clients are not
		// reloaded here.
		_taskTemplates = _adminService.getScheduleStorage().getScheduleTaskTemplates(_project);
		_component = new JPanel(new BorderLayout()); // table with entries
		_component.setOpaque(false);
		_popupMenu = new JPopupMenu();
		_moveTemplate = _popupMenu.add(new JMenuItem(getResourceBundle().
				getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_CentralizeTemplate")));

		_moveTemplate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The popup only opens after a row was selected under the pointer, so the selected
				// row is the one the menu refers to.
				int row = _table.getSelectedRow();
				// Column index -1 is the table's way of returning the whole template object for a
				// row rather than a cell value.
				ScheduleTaskTemplate template = (ScheduleTaskTemplate) _table.getValueAt(row, -1);
				// A template with a null project is already central, so only project-bound
				// templates are moved.
				if (template.getProject() != null) {
					// move template
					try {
						// Making it public and clearing its project turns it into a central
						// template; the lock must be held before these setters and the save.
						template.lock();
						template.setPublic(true);
						template.setProject(null);
						template.save();
					} catch (LockException le) {
						Logging.logError("Unable to lock template - " + le, LOGGER);
					} finally {
						template.unlock();
					}
					_tableModel.fireTableRowsDeleted(row, row);
				}
			}
		});

		// Double-clicking with the left button triggers the Edit button. A popup trigger selects
		// the row under the pointer and enables the move item only for a template of the current
		// project when the user is an admin.
		_table = new ScheduleTaskTemplateTable(_taskTemplates, _project) {
			public void processMouseEvent(MouseEvent me) {
				super.processMouseEvent(me);
				//			 double-click, left mouse button
				if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED
						&& me.getButton() == MouseEvent.BUTTON1) {
					// edit selected schedule entry
					_btnEdit.doClick();
				} else if (me.isPopupTrigger() && _project != null) {
					int index = _table.rowAtPoint(me.getPoint());
					_table.setRowSelectionInterval(index, index);
					ScheduleTaskTemplate template = (ScheduleTaskTemplate) _table.getValueAt(_table.getSelectedRow(), -1);
					_moveTemplate.setEnabled(_project != null &&
							_project.equals(template.getProject()) &&
							_project.getUserService().getUser().isAdmin());
					_popupMenu.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		};
		_table.setOpaque(false);
		// The table installs a TableSorter as its model, and the cast reaches the real model
		// beneath it.
		TableSorter tableSorter = (TableSorter) _table.getModel();
		_tableModel = (AbstractTableModel) tableSorter.getTableModel();
		// Single selection lets every handler act on exactly one row from getSelectedRow.
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS); // resizes the column
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				int row = _table.getSelectedRow();
				_btnEdit.setEnabled(row != -1);
				// Delete is allowed in the server-wide view (no project) or for templates whose
				// project is this very project object, compared by reference.
				_btnDelete.setEnabled(row != -1 && (_project == null ||
						((ScheduleTaskTemplate) _table.getValueAt(row, -1)).getProject() == _project));
				_btnUsages.setEnabled(row != -1);
			}

		});
		_table.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

		JScrollPane scrollPane = new JScrollPane(_table);
		scrollPane.setOpaque(false);
		// Catches clicks on the empty area below the rows. All three events are routed because the
		// platform decides whether press, release or click is the popup trigger.
		scrollPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				showPopup(me);
			}

			public void mousePressed(MouseEvent me) {
				showPopup(me);
			}

			public void mouseReleased(MouseEvent me) {
				showPopup(me);
			}
		});
		_component.add(scrollPane, BorderLayout.CENTER);

		JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btnLine.setOpaque(false);

		JButton btnAdd = new FsButton(getResourceBundle().getString("global_add"));
		btnAdd.setOpaque(false);
		btnAdd.setEnabled(true);
		btnAdd.addActionListener(new ActionListener() {// add new entry to schedule service

			public void actionPerformed(ActionEvent e) {
				// create task (ask for type first)
				final String execDeployment = getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteDeployment");
				final String execScript = getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteScript");
				final String sendMail = getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_SendMail");
				// A modal radio-button dialog asks which task kind to create; getResult blocks
				// until the user closes it.
				PropertyDialog propertyDialog = new PropertyDialog(_parent, getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CreateTitle"));
				propertyDialog.setModal(true);
				propertyDialog.addEditor("label", getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CreateMsg"), PropertyDialog.LABEL);
				PropertyDialog.InputComponent comp = propertyDialog.addEditor("task", null, PropertyDialog.RADIO_BUTTON);
				List<String> strings = new ArrayList<String>();
				strings.add(execDeployment);
				strings.add(execScript);
				strings.add(sendMail);
				comp.setValue(strings);
				boolean result = propertyDialog.getResult();
				if (result) {
					Object value = comp.getValue();
					Class scheduleClass = null;
					// The chosen value is matched against the same localized labels offered as
					// options; if none matches, scheduleClass stays null and nothing is created.
					if (value.equals(execDeployment)) {
						scheduleClass = DeployTask.class;
					} else if (value.equals(execScript)) {
						scheduleClass = ScriptTask.class;
					} else if (value.equals(sendMail)) {
						scheduleClass = MailTask.class;
					}

					if (scheduleClass != null) {
						ScheduleStorage scheduleStorage = _adminService.getScheduleStorage();
						ScheduleTaskTemplate template = scheduleStorage.createScheduleTaskTemplate();
						// The new template takes the panel's project, which may be null.
						template.setProject(_project);
						ScheduleTask task = template.createTask(scheduleClass);
						// show gui to enter task data
						final ScheduleTaskDialog taskDialog = getScheduleTaskDialog(task);

						// The template is stored and shown only if the user confirmed the task
						// dialog and something was actually changed; otherwise it is dropped
						// unsaved.
						if (taskDialog != null && taskDialog.getResult() && template.isChanged()) {
							template.save();
							template.unlock();
							_taskTemplates.add(template);
							_tableModel.fireTableDataChanged();
						}
					}
				}
			}
		});
		btnLine.add(btnAdd);

		_btnEdit = new FsButton(getResourceBundle().getString("global_edit"));
		_btnEdit.setOpaque(false);
		_btnEdit.setEnabled(false);
		_btnEdit.addActionListener(new ActionListener() {// edit selected scheduled entry

			public void actionPerformed(ActionEvent e) {
				int selectedRow = _table.getSelectedRow();
				ScheduleTaskTemplate template = (ScheduleTaskTemplate) _table.getValueAt(selectedRow, -1);
				try {
					template.lock();
					ScheduleTask task = template.getTask();
					final ScheduleTaskDialog taskDialog = getScheduleTaskDialog(task);
					// A template that does not belong to the current project opens read-only: the
					// dialog, cast to JDialog, has its whole content pane disabled.
					if (template.getProject() != _project) {
						GuiUtil.setEnabled(((JDialog) taskDialog).getContentPane(), false);
					}
					if (taskDialog != null && taskDialog.getResult()) {
						template.save();
						// Only the edited row is repainted; the list itself is unchanged because
						// the same template object was modified in place.
						_tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
					}
				} catch (LockException ex) {
					Logging.logError("schedule task template is already locked by another user" + ex, ex, LOGGER);
				} finally {
					template.unlock();
				}
			}
		});
		btnLine.add(_btnEdit);

		_btnDelete = new FsButton(getResourceBundle().getString("global_delete"));
		_btnDelete.setOpaque(false);
		_btnDelete.setEnabled(false);
		_btnDelete.addActionListener(new ActionListener() {// delete selected entry from schedule

			public void actionPerformed(ActionEvent e) {
				if (_table.getSelectedRowCount() == 1) {
					int selectedRow = _table.getSelectedRow();
					ScheduleTaskTemplate template = (ScheduleTaskTemplate) _table.getValueAt(selectedRow, -1);
					// Deletion is refused while any schedule entry uses the template. For example,
					// 3 usages picks the plural message, filled with the task name and "3"; 1
					// usage picks the singular text.
					int usages = template.getUsageCount();
					if (usages == 0) {
						int res = CMSDialog.showYesNoDialog(
								_parent,
								getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_DeleteTitle"),
								getResourceBundle().
										getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_DeleteMsg",
												template.getTask().getName()));
						if (res == CMSDialog.YES) { // user confirmed
							// The list entry is removed before the server-side delete, and
							// fireTableDataChanged then redraws the whole table.
							deleteScheduleTaskTemplate(template);
							_tableModel.fireTableDataChanged();
						}
					} else {
						String message;
						if (usages == 1) {
							message = getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_CannotDeleteMsgOne",
									template.getTask().getName());
						} else {
							message = getResourceBundle().getString("fs.admin.gui.schedule.ScheduleTemplatesManagePanel_CannotDeleteMsgMultiple",
									new String[]{template.getTask()
											.getName(), "" + usages});
						}
						CMSDialog.showDialog(
								_parent,
								UIManager.getIcon("OptionPane.errorIcon"),
								getResourceBundle().getString("global_Error"),
								message,
								new String[]{getResourceBundle().
										getString("global_OK")});
					}
				}
			}
		});
		btnLine.add(_btnDelete);

		_btnUsages = new FsButton(getResourceBundle().getString("global_Usages"));
		_btnUsages.setOpaque(false);
		_btnUsages.setEnabled(false);
		_btnUsages.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (_table.getSelectedRowCount() == 1) {
					int selectedRow = _table.getSelectedRow();
					ScheduleTaskTemplate template = (ScheduleTaskTemplate) _table.getValueAt(selectedRow, -1);
					new ShowTaskTemplateUsageDialog(_parent, template);
				}
			}
		});
		btnLine.add(_btnUsages);
		_component.add(btnLine, BorderLayout.SOUTH);
	}

	/**
	 * The bundle is looked up on first use and cached for all later labels.
	 */
	private ExtendedResourceBundle getResourceBundle() {
		if (_resourceBundle == null) {
			_resourceBundle = LookUp.get(ExtendedResourceBundle.class);
		}
		return _resourceBundle;
	}


	/**
	 * With no row under the pointer (index -1), the selection is cleared and the move item is
	 * disabled. Otherwise the row is selected, and the move item is enabled for templates of the
	 * current project. Unlike the table's own handler, this path does not test the admin flag.
	 */
	private void showPopup(MouseEvent me) {
		if (me.isPopupTrigger()) {
			int index = _table.rowAtPoint(me.getPoint());
			if (index == -1) {
				_table.clearSelection();
				_moveTemplate.setEnabled(false);
			} else {
				_table.setRowSelectionInterval(index, index);
				ScheduleTaskTemplate template = (ScheduleTaskTemplate) _table.getValueAt(_table.getSelectedRow(), -1);
				boolean isProjectLocal = _project != null && template.getProject() == _project;
				_moveTemplate.setEnabled(isProjectLocal);
			}
			_popupMenu.show(me.getComponent(), me.getX(), me.getY());
		}
	}

	private void deleteScheduleTaskTemplate(ScheduleTaskTemplate template) {
		// Removing from the list first keeps the table from showing the template while the lock
		// and delete run.
		_taskTemplates.remove(template);
		try {
			template.lock();
			template.delete();
		} catch (LockException e) {
			Logging.logError("ScheduleTemplatesManagePanel.deleteScheduleTaskTemplate() - " + e, e, LOGGER);
		}
	}

	/**
	 * retrieves a Gui-Dialog-Factory for a given ScheduleTask and creates a ScheduleTaskDialog with it.
	 * @param task the ScheduleTask for which the ScheduleTaskDialogFactory should be created
	 * @return the ScheduleTaskDialog used for displaying and editing the given ScheduleTask
	 */
	@SuppressWarnings( "unchecked" )
	public ScheduleTaskDialog getScheduleTaskDialog(ScheduleTask task) {
		// The agent's factories are tried in order. The first that handles this task, is licensed
		// and yields a non-null editor factory produces the dialog. If none does, an
		// IllegalStateException is thrown.
		final ScheduleTaskAgent scheduleTaskAgent = _specialistsBroker.requireSpecialist(ScheduleTaskAgent.TYPE);
		for (ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask> factory : scheduleTaskAgent
				.getTaskFactories()) {
			if (factory.isFactoryFor(task) && factory.isLicensed(_specialistsBroker)) {
				final ScheduleTaskDialogFactory taskDialogFactory = createEditorFactory(
						(ScheduleTaskFactory) factory,
						task);
				if (taskDialogFactory != null) {
					return taskDialogFactory.createDialog(_host);
				}
			}
		}
		throw new IllegalStateException("no valid gui for " + task.getClass());
	}

	private <T extends ScheduleTask>
	ScheduleTaskDialogFactory createEditorFactory(final ScheduleTaskFactory< ? extends ScheduleTaskFactory.TaskDto, T> factory, final ScheduleTask task) {
		// The task is cast to the factory's API type so its generic parameter matches;
		// getScheduleTaskDialog only calls this after isFactoryFor accepted the task.
		return factory.createEditorFactory(ScheduleTaskDialogFactory.class, factory.getApiType().cast(task));
	}

}
