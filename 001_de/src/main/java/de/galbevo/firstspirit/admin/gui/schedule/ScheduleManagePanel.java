/*
 * Shows the schedule entries of the host's project, or the system-wide entries when the host has
 * no project, in a table with buttons to add, edit, delete, copy and execute entries. initPanel
 * loads the entries into _entries and then builds the GUI over that list. Each button handler
 * changes _entries and then calls fireTableDataChanged on the model that sits beneath the table's
 * TableSorter. A selection listener enables the edit, execute and delete buttons for a single
 * selected row. Starting an entry registers an event listener that reports the run's final state
 * once and then removes itself.
 */
package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.FixedExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ChooseProjectDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ScheduleEntryControlEvent;
import de.galbevo.firstspirit.server.event.ScheduleEntryControlEventFilter;
import de.galbevo.firstspirit.server.scheduler.ScheduleWizard;
import de.galbevo.firstspirit.server.scheduler.ScheduleWizardFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A panel to manage schedule entries
 *
 */
public class ScheduleManagePanel extends PanelProvider {
	/**
	 * Logger
	 */
	private static final Class<ScheduleManagePanel> LOGGER = ScheduleManagePanel.class;

	/**
	 * Owner window for the dialogs opened by this panel.
	 */
	private JDialog _parent = null;
	private ScheduleEntryTable _entryTable;
	/**
	 * List handed to ScheduleEntryTable; handlers add or remove entries here and then fire a data
	 * change so the table refreshes.
	 */
	private List<ScheduleEntry> _entries;
	/**
	 * Assigned in getScheduleEntries, so it is null until initPanel has run; the add and copy
	 * handlers read it.
	 */
	private ScheduleStorage _scheduleStorage;
	private JButton _btnEdit;
	private JButton _btnDelete;
	/**
	 * Unsorted model beneath the table's TableSorter; change notifications are fired on it rather
	 * than on the sorter.
	 */
	private AbstractTableModel _entryTableModel;
	/**
	 * Null means the panel works on system-wide entries instead of one project's entries.
	 */
	private final Project _project;
	private final AdminService _adminService;
	private final GuiHost _host;

	/**
	 * Background for unselected rows whose entry is a system entry.
	 */
	private static final Color LIGHT_YELLOW = new Color(0xFF, 0xFF, 0xE1);


	/**
	 * Creates a new instance of the manage panel.
	 *
	 * @param host       The client's GuiHost
	 * @param parent     parent of the dialog
	 * @param adminService Admin service
	 * @param managerProvider provider of the server managers
	 */
	public ScheduleManagePanel(GuiHost host, JDialog parent, AdminService adminService,
	    ManagerProvider managerProvider) {
		// No Swing components are built here; initGui runs later from initPanel.
		super();
		_host = host;
		_managerProvider = managerProvider;
		_parent = parent;
		// Read once, so the panel stays bound to the project the host had when the panel was
		// constructed.
		_project = _host.getProject();
		_adminService = adminService;
	}

	@Override
	protected void initPanel() {
		// Must run before initGui, because the table is built from _entries and this call also
		// sets _scheduleStorage.
		_entries = getScheduleEntries();
		initGui();
	}

	/**
	 * Returns schedule entries saved in the storage.
	 * The project is taken from the host or null
	 * for system wide entries.
	 *
	 *
	 * @return the list of current schedule entries
	 */
	public List<ScheduleEntry> getScheduleEntries() {
		// Fetches the storage again on every call and keeps it in the field that the button
		// handlers use.
		_scheduleStorage = _adminService.getScheduleStorage();
		return _project == null ?
			_scheduleStorage.getScheduleEntries(false) : 
				_scheduleStorage.getScheduleEntries(_project);
	}

	private void initGui() {
		_component = new JPanel(new BorderLayout());
		_component.setOpaque(false);
		// A double click runs the edit button's doClick; while that button is disabled, for
		// example with no row selected, nothing happens.
		_entryTable = new ScheduleEntryTable(_host, _entries) {
			public void processMouseEvent(MouseEvent me) {
				super.processMouseEvent(me);
				if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
					_btnEdit.doClick();
				}
			}
		};
		// These casts require ScheduleEntryTable's model to be a TableSorter that wraps an
		// AbstractTableModel.
		TableSorter entryTableSorter = (TableSorter)_entryTable.getModel();
		_entryTableModel = (AbstractTableModel) entryTableSorter.getTableModel();


		// Single selection lets every handler below work on getSelectedRow alone.
		_entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		_entryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = _entryTable.getSelectedRow();
				int selectedRowCount = _entryTable.getSelectedRowCount();

				if (selectedRowCount == 1) {
					// Column -1 is used throughout to fetch the row's ScheduleEntry object instead
					// of a cell value.
					ScheduleEntry entry = (ScheduleEntry)_entryTable.getValueAt(selectedRow, -1);
					// System entries can be edited and executed but not deleted.
					_btnDelete.setEnabled(!entry.isSystem());
				} else {
					_btnDelete.setEnabled(false);
				}

				_btnEdit.setEnabled(selectedRowCount == 1);
				_btnExec.setEnabled(selectedRowCount == 1);
			}
		});

		// Gives system entries a light yellow background; a selected row keeps the selection
		// colour whatever its type.
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

				boolean isSystem =
						((ScheduleEntry)_entryTable.getValueAt(row, -1)).isSystem();

				if (isSelected) {
					setBackground(table.getSelectionBackground());
				} else {
					if (isSystem) {
						setBackground(LIGHT_YELLOW);
					} else {
						setBackground(Color.WHITE);
					}
				}

				return this;
			}
		};

		// Applies the same system-entry colouring as cellRenderer, on top of the checkbox
		// rendering of BooleanCellRenderer.
		BooleanCellRenderer boolCellRenderer = new BooleanCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
			    boolean isSelected, boolean hasFocus, int row, int col) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

				boolean isSystem =
						((ScheduleEntry)_entryTable.getValueAt(row, -1)).isSystem();

				if (isSelected) {
					setBackground(table.getSelectionBackground());
				} else {
					if (isSystem) {
						setBackground(LIGHT_YELLOW);
					} else {
						setBackground(Color.WHITE);
					}
				}

				return this;
			}
		};
		// Object, Date and Number columns share one renderer; Boolean columns get the checkbox
		// renderer.
		_entryTable.setDefaultRenderer(Object.class, cellRenderer);
		_entryTable.setDefaultRenderer(Boolean.class, boolCellRenderer);
		_entryTable.setDefaultRenderer(Date.class, cellRenderer);
		_entryTable.setDefaultRenderer(Number.class, cellRenderer);


		JScrollPane scrollPane = new JScrollPane(_entryTable);

		_component.setOpaque(false);
		_component.add(scrollPane, BorderLayout.CENTER);

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btnPanel.setOpaque(false);

		// Button: "add"
		JButton btnAdd = new FsButton(_host.getResourceBundle().getString("global_add"));
		btnAdd.setOpaque(false);
		btnAdd.setEnabled(true);
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Clearing the selection fires the selection listener, which disables edit, delete
				// and execute while the wizard runs.
				_entryTable.clearSelection();

				ScheduleWizardFactory factory = null;
				// Only factories that suit the current mode (with or without a project) are
				// offered.
				List<ScheduleWizardFactory> factories = getWizardFactories(_project != null);
				assert factories != null;
				// With several factories, the user picks one in a modal radio-button dialog; with
				// none, the handler does nothing.
				if (factories.size() > 1) {
					// Factories whose class simple name starts with "Default" come first, and the
					// rest are ordered by display name. Example: DefaultA "Gen", B "Backup", C
					// "Archive" becomes DefaultA, C, B.
					Collections.sort(factories, new Comparator<ScheduleWizardFactory>() {
						@Override
						public int compare(final ScheduleWizardFactory a, final ScheduleWizardFactory b) {
							final String name1 = a.getClass().getSimpleName(), name2 = b.getClass().getSimpleName();
							if (name1.startsWith("Default") && !name2.startsWith("Default")) {
								return -1;
							}
							if (!name1.startsWith("Default") && name2.startsWith("Default")) {
								return 1;
							}
							return a.getDisplayName().compareTo(b.getDisplayName());
						}
					});

					List<String> strings = new ArrayList<String>();
					for (ScheduleWizardFactory f : factories) {
						strings.add(f.getDisplayName());
					}
					PropertyDialog propertyDialog = new PropertyDialog(_parent, _host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.CreateScheduleEntryDialog_Title"));
					propertyDialog.setModal(true);
					propertyDialog.addEditor("label", _host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.CreateScheduleEntryDialog_Msg"), PropertyDialog.LABEL );
					PropertyDialog.RadioButtonInputComponent comp = (PropertyDialog.RadioButtonInputComponent) propertyDialog.addEditor("task",null, PropertyDialog.RADIO_BUTTON);

					comp.setValue(strings);

					boolean result = propertyDialog.getResult();
					if (result) {
						String value = comp.getValue().toString();
						// indexOf returns the first match, so when two factories share a display
						// name, the first one in sorted order is used.
						factory = factories.get(strings.indexOf(value));
					}
				} else if(factories.size() == 1) {
					// A single factory is used directly, without showing the choice dialog.
					factory = factories.get(0);
				}

				if (factory != null) {
					// The storage passed to the wizard is the one set in getScheduleEntries.
					ScheduleWizard wizard = factory.createDialog(_host, _parent, _scheduleStorage);

					// A null result adds nothing; each returned entry is appended and the table is
					// refreshed after each one.
					Collection<ScheduleEntry> entries = wizard.getResult();
					if(entries != null) {
						for(ScheduleEntry entry : entries){
							_entries.add(entry);
							_entryTableModel.fireTableDataChanged();
						}
					}
				}
			}
		});
		btnPanel.add(btnAdd);

		// Button: "edit"
		_btnEdit = new FsButton(_host.getResourceBundle().getString("global_edit"));
		_btnEdit.setOpaque(false);
		_btnEdit.setEnabled(false);
		_btnEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The entry is locked before the dialog opens; if locking fails, the LockException
				// handler below reports the login name of the user who holds the lock.
				ScheduleEntry entry = (ScheduleEntry) _entryTable.getValueAt(_entryTable.getSelectedRow(), -1);
				try {
					entry.lock();
					try {
						// The finally block runs after the dialog constructor returns, or if it
						// throws.
						new EditScheduleEntryDialog(_parent, entry, _adminService, _host);
					} finally {
						/* offer to execute an active one-time entry whose execution time lies in the past */
						boolean execute = false;
						// Only a changed entry is saved. An active, fixed, non-manual entry with
						// no next execution time gets a question: Yes runs it after unlocking, and
						// No sets its next execution time to Date(0) before saving.
						if(entry.isChanged()) {
							if (entry.isActive()
							        && entry.getExecutionSchedule().getType() == ExecutionSchedule.FIXED
							        && !((FixedExecutionSchedule) entry.getExecutionSchedule()).isManual()
							        && entry.getExecutionSchedule().getNextExecutionTime() == null) {
								final int res = CMSDialog.showYesNoDialog(_host.getMasterFrame(), _host.getResourceBundle().getString("global_Hint"), _host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleManagePanel_ExecutionTimeInPastMsg"), 1);
								if(res == CMSDialog.YES) {
									execute = true;
								} else {
									// set to default, overwrite time in past
									entry.getExecutionSchedule().setNextExecutionTime(new Date(0));
								}
							}
							// Saving happens while the lock is still held, and the table is then
							// refreshed to show the new values.
							entry.save();
							_entryTableModel.fireTableDataChanged();
						}
						entry.unlock();
						/* execute if requested */
						if(execute) {
							executeEntry(entry);
						}
					}

				} catch (LockException ex) {
					CMSDialog.showErrorDialog(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleManagePanel_EntryLockedException", ex.getUserLoginName()));
					Logging.logError("could not edit schedule entry - locked by '" + ex.getUserLoginName() + "'", LOGGER);
				}
			}
		});
		btnPanel.add(_btnEdit);

		// Button: "delete"
		_btnDelete = new FsButton(_host.getResourceBundle().getString("global_delete"));
		_btnDelete.setOpaque(false);
		_btnDelete.setEnabled(false);
		_btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Repeats the single-selection check, because the handler can run without going
				// through the selection listener.
				int selectedRowCount	= _entryTable.getSelectedRowCount();
				if (selectedRowCount == 1) {
					ScheduleEntry entry = (ScheduleEntry)_entryTable.getValueAt(_entryTable.getSelectedRow(), -1);
					int res = CMSDialog.showYesNoDialog(_parent,
							_host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_DeleteTitle"),
							_host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_DeleteMsg", entry.getName()));
					if(res == CMSDialog.YES) {
						// The entry is removed from the table list only after it was locked and
						// deleted; if the lock fails, an error dialog is shown and the entry stays.
						deleteScheduleEntry(entry);
						// Refreshes even when deleteScheduleEntry failed to lock; the list is then
						// unchanged, so the table shows the same rows.
						_entryTableModel.fireTableDataChanged();
					}
				}
			}
		});
		btnPanel.add(_btnDelete);

		// Button: "copy"
		JButton btnCopy = new FsButton(_host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_CopyBtn"));
		btnCopy.setOpaque(false);
		btnCopy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Entries can only be copied from projects in which the current user is an
				// administrator.
				List<Project> projects = getAdminProjects();
				ChooseProjectDialog projectDialog = new ChooseProjectDialog(_parent, projects, _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_CopyScheduleEntryFromProjectTitle"));
				Project selectedProject = projectDialog.getResult();
				if(selectedProject != null) {
					SelectScheduleEntryDialog entryDialog = new SelectScheduleEntryDialog(_host, _parent, _scheduleStorage.getScheduleEntries(selectedProject), _host.getResourceBundle().getString("fs.admin.gui.schedule.ScheduleManagePanel_CopyScheduleEntryTitle"), _host.getResourceBundle().getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ScheduleEntries"));
					List<ScheduleEntry> selectedEntries = entryDialog.getResult();
					// Cancelling or choosing nothing leaves the list unchanged; each chosen entry
					// is copied into this panel's project through the storage.
					if(!selectedEntries.isEmpty()) {
						for(ScheduleEntry entry : selectedEntries) {
							ScheduleEntry copiedEntry = _scheduleStorage.copyScheduleEntry(entry, _project);
							_entries.add(copiedEntry);
							_entryTableModel.fireTableDataChanged();
						}
					}
				}
			}
		});
		btnPanel.add(btnCopy);

		// Button: "execute"
		_btnExec = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleManagePanel_Execute"));
		_btnExec.setOpaque(false);
		_btnExec.setEnabled(false);
		_btnExec.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				// Like delete, it checks for exactly one selected row before executing.
				int selectedRowCount = _entryTable.getSelectedRowCount();
				if (selectedRowCount == 1) {
					ScheduleEntry entry = (ScheduleEntry)_entryTable.getValueAt(_entryTable.getSelectedRow(), -1);
					executeEntry(entry);
				}
			}
		});
		btnPanel.add(_btnExec);

		_component.add(btnPanel, BorderLayout.SOUTH);
	}

	/**
	 * Filters every project in project storage by isAdmin for the connected user, keeping the
	 * storage order.
	 */
	private List<Project> getAdminProjects() {
		List<Project> result = new LinkedList<Project>();
		Project[] projects = _adminService.getProjectStorage().getProjects();
		User user = _adminService.getConnection().getUser();
		for(Project project : projects) {
			if(project.isAdmin(user)) {
				result.add(project);
			}
		}
		return result;
	}

	/**
	 * Starts the entry, listens for its control events, then shows an info dialog. If the entry is
	 * already running, only an error dialog is shown and no listener is registered.
	 */
	private void executeEntry(final ScheduleEntry entry) {
		try {
			registerEntryControlEventListener(entry.execute());
			CMSDialog.showInfoDialog(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleManagePanel_Executing", entry.getName()));
		} catch (ScheduleEntryRunningException e) {
			CMSDialog.showErrorDialog(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_AlreadyRunningDeploymentMsg"));
		}
	}

	/**
	 * Deletes the selected schedule entry and
	 * removes it from the current table.
	 *
	 * @param entry The selected schedule entry.
	 */
	private void deleteScheduleEntry(ScheduleEntry entry) {
		// The entry leaves _entries only after lock and delete both succeed; a LockException shows
		// the locking user and keeps the entry.
		try {
			entry.lock();
			entry.delete();
			_entries.remove(entry);
		} catch (LockException e) {
			CMSDialog.showErrorDialog(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.schedule.ScheduleManagePanel_EntryLockedException", e.getUserLoginName()));
			Logging.logError("Schedule entry already locked by an other user.", e, LOGGER);
		}
	}

	/**
	 * The filter limits events to those carrying this control's id, so other runs do not trigger
	 * this listener.
	 */
	private void registerEntryControlEventListener(final ScheduleEntryControl control) {
		getEventManager().addEventListener(new ScheduleEntryControlEventFilter(control.getId()),
		        new EventListener<ScheduleEntryControlEvent>() {
			        @Override
			        public void onEvent(ScheduleEntryControlEvent event) {
				        // Stays -1 for any state other than the four handled ones, so no dialog or
				        // details view appears then.
				        int result = -1;
				        String title = _host.getResourceBundle().getString("fs.client.CMSExplorer_ScheduleEntryState");
				        String entryName = control.getScheduleEntry().getName();
				        // Option index 0 is OK and index 1 is details; CMSDialog.showDialog's
				        // return value is compared against 1 below.
				        String[] options = {_host.getResourceBundle().getString("global_OK"),
				            _host.getResourceBundle().getString("global_details")};
				        switch (event.getState()) {
					        case FINISHED_WITH_ERRORS:
						        result = CMSDialog.showDialog(_parent, title, _host.getResourceBundle().getString("fs.client.CMSExplorer_ScheduleEntryStateFinishedWithErrors", entryName), options);
						        break;
					        case SUCCESS:
						        result = CMSDialog.showDialog(_parent, title, _host.getResourceBundle().getString("fs.client.CMSExplorer_ScheduleEntryStateSuccess", entryName), options);
						        break;
					        case ABORTED:
						        result = CMSDialog.showDialog(_parent, title, _host.getResourceBundle().getString("fs.client.CMSExplorer_ScheduleEntryStateAborted", entryName), options);
						        break;
					        case ERROR:
						        result = CMSDialog.showDialog(_parent, title, _host.getResourceBundle().getString("fs.client.CMSExplorer_ScheduleEntryStateError", entryName), options);
						        break;
				        }
				        // The listener removes itself after the first event that passes the
				        // filter, whatever the state.
				        ScheduleManagePanel.this.getEventManager().removeEventListener(this);
				        // For details, the control is refreshed first so the detail dialog shows
				        // the current run data.
				        if (result == 1) {
					        control.refresh();
					        ScheduleEntryDetailDialog dlg = new ScheduleEntryDetailDialog(_parent, _host, control, _adminService,
					            _managerProvider.getManager(ServerManager.class));
					        dlg.setEditButtonVisible(true);
					        dlg.setVisible(true);
				        }
			        }
		        });
	}

	/**
	 * Looks the manager up through the provider on every call instead of caching it.
	 */
	private EventManager getEventManager() {
		return _managerProvider.getManager(EventManager.class);
	}
	
	private ModuleManager getModuleManager() {
	  return _managerProvider.getManager(ModuleManager.class);
  }

	/**
	 * Loads all available ScheduleWizardFactories.
	 *
	 * @param hasProject Whether a project is selected.
	 * @return A list of available ScheduleWizardFactories
	 */
	private List<ScheduleWizardFactory> getWizardFactories(final boolean hasProject) {
		// Instantiates every public class implementing ScheduleWizardFactory via its no-argument
		// constructor and keeps only licensed factories that fit the mode. A class that cannot be
		// instantiated is logged and skipped.
		List<ScheduleWizardFactory> result = new ArrayList<ScheduleWizardFactory>();
		final ModuleManager moduleManager = getModuleManager();

		for (Class<? extends ScheduleWizardFactory> factoryClass : moduleManager.getPublicClasses(ScheduleWizardFactory.class)) {
			try {
				final ScheduleWizardFactory factory = factoryClass.newInstance();
				if (factory.isLicensed(_host)) {
					// With a project, only mayExecuteWithProject counts; without one, only
					// mayExecuteWithoutProject.
					if (hasProject && factory.mayExecuteWithProject()) {
						result.add(factory);
					} else if (!hasProject && factory.mayExecuteWithoutProject()) {
						result.add(factory);
					}
				}
			} catch (final IllegalAccessException e) {
				Logging.logError("failure creating schedule entry factory '" + factoryClass.getName() + "' - " + e, e, EditScheduleEntryDialog.class);
			} catch (final InstantiationException e) {
				Logging.logError("failure creating schedule entry factory '" + factoryClass.getName() + "' - " + e, e, EditScheduleEntryDialog.class);
			}
		}

		return result;
	}

	/**
	 * Renders the schedule entry table boolean cells as checkboxes.
	 */
	private static class BooleanCellRenderer extends JCheckBox implements TableCellRenderer {
		/**
		 * Constructor.
		 */
		BooleanCellRenderer() {
			// center the box in the column.
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int col) {
			// Anything other than Boolean.TRUE, including null, renders as an unchecked box.
			setSelected(Boolean.TRUE.equals(value));
			// Always enabled, so the box is drawn in normal colours rather than greyed out.
			setEnabled(true);
			// Opacity is needed for the background colours set below to be painted.
			setOpaque(true);
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			return this;
		}
	}

	/**
	 * Assigned in the constructor and used to look up the event, module and server managers.
	 */
	private final ManagerProvider _managerProvider;
	/**
	 * Created in initGui; the selection listener uses it only after the table is shown and a row
	 * is selected.
	 */
	private JButton _btnExec;
}
