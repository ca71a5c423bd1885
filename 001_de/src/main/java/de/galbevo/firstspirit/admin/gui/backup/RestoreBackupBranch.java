/*
 * Drives the restore part of a backup wizard. A first page asks whether to restore a backup as a
 * new project or over an existing one, and getWizardForStep then hands over to one of two
 * sub-wizards built in advance. Both sub-wizards end by picking a source backup project and a
 * backup file from the lists the caller passed in, and the revert path first picks the target
 * project. Pages share state only through the wizard data map, under keys such as "DoRestoreNew",
 * "Project", "BackupProject" and "SelectedBackup", so a later page reads what an earlier one
 * stored.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.ChooseBackupDialog;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.server.export.BackupFileInfo;
import de.galbevo.firstspirit.store.access.ProjectNameComparator;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import net.java.dev.designgridlayout.DesignGridLayout;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Branch controller whose base page is SelectNewProjectOrRevert. The backup project list and the
 * per-project backup file map are kept as given and read by the inner pages when those are built
 * or shown.
 */
public class RestoreBackupBranch extends WizardBranchController {

	/**
	 * Date and time formats are joined with a space to display a backup's date. These are shared
	 * static DateFormat instances, which are not synchronized, and here they are used only from
	 * page rendering and event handlers.
	 */
	private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

	private static final DateFormat TIME_FORMAT = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

	private final AdminService _adminService;
	private final List<ProjectInfo> _backupProjects;
	/**
	 * Maps a project ID to its backup files. The last entry of each list is the one the "last
	 * backup" option selects.
	 */
	private final Map<Long, List<BackupFileInfo>> _backupFiles;

	/**
	 * Both sub-wizards are built once in the constructor, so their pages, and the server project
	 * list shown on the revert path, are created then and not when the branch is taken.
	 */
	private Wizard _newProject;
	private Wizard _revertProject;


	public RestoreBackupBranch(GuiHost guiHost, final List<ProjectInfo> backupProjects, final Map<Long, List<BackupFileInfo>> backupFiles) {
		super(new SelectNewProjectOrRevert(guiHost.getResourceBundle()));

		_backupFiles = backupFiles;
		_backupProjects = backupProjects;

		// Must be assigned before the sub-wizards are built, because the SelectRevertProject
		// constructor calls _adminService to list projects.
		_adminService = guiHost.getConnection().getService(AdminService.class);

		final String title = guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Title");
		// The new-project path has the source backup project page, then the version page. The
		// revert path puts the target-project page first, and that page stores the choice under
		// "Project".
		_newProject    = WizardPage.createWizard(title, new WizardPage[]{new SelectBackupProject(guiHost.getResourceBundle()), new SelectBackupVersion(guiHost)});
		_revertProject = WizardPage.createWizard(title, new WizardPage[]{new SelectRevertProject(guiHost), new SelectBackupProject(guiHost.getResourceBundle()), new SelectBackupVersion(guiHost)});
	}

	@Override
	protected Wizard getWizardForStep(final String step, final Map map) {
		if ("SelectNewProjectOrRevert".equals(step)) {
			map.remove("Project");
			map.remove("InstalledBackups");

			// Boolean.TRUE.equals treats a missing or null value as false, so that case goes to
			// the revert wizard.
			if (Boolean.TRUE.equals(map.get("DoRestoreNew"))) {
				return _newProject;
			} else {
				return _revertProject;
			}
		}

		return null;
	}

	/**
	 * The two radio buttons are in one group. Their names let the framework record each button's
	 * selected state under "DoRestoreNew" and "DoRestoreProject".
	 */
	private static class SelectNewProjectOrRevert extends WizardPage {

		SelectNewProjectOrRevert(final ExtendedResourceBundle resourceBundle) {
			super("SelectNewProjectOrRevert", resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane4Title"));

			final JRadioButton newBtn   = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_RestoreNew"));
			newBtn.setName("DoRestoreNew");

			final JRadioButton revertBtn = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_RestoreProject"));
			revertBtn.setName("DoRestoreProject");

			final ButtonGroup buttons = new ButtonGroup();
			buttons.add(newBtn);
			buttons.add(revertBtn);

			final DesignGridLayout layout = new DesignGridLayout(this);
			layout.row().grid().add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane4Description")));
			layout.row().grid().add(newBtn);
			layout.row().grid().add(revertBtn);
			layout.row().grid().add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_RestoreProject_Warn")));

			// Because of this preselection, getWizardForStep sees "DoRestoreNew" as true unless
			// the user switches.
			newBtn.setSelected(true);
		}
	}

	/**
	 * Offers the projects now on the server, sorted by name, as the revert target. The combo box
	 * is named "Project", so the selected Project becomes the wizard data that SelectBackupVersion
	 * reads.
	 */
	private class SelectRevertProject extends WizardPage {

		SelectRevertProject(final GuiHost guiHost) {
			super("SelectRevertProject", guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane7Title"));

			final Project[] projects = _adminService.getProjectStorage().getProjects(true);
			Arrays.sort(projects, ProjectNameComparator.INSTANCE);
			final JComboBox projectCb;

			// With no projects the combo box stays empty and gets no renderer, since
			// ProjectCellRenderer throws on any value that is neither a ProjectInfo nor a Project.
			if (projects.length > 0) {
				projectCb = new JComboBox(projects);
				projectCb.setRenderer(new ProjectCellRenderer());
			} else {
				projectCb = new JComboBox();
			}
			projectCb.setName("Project");

			final DesignGridLayout layout = new DesignGridLayout(this);
			layout.row().grid().add(new JLabel(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane7Description")), 2);
			layout.row().grid().add(projectCb).empty();
			layout.row().grid().add(new JLabel(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane7Description_Warn")), 2);
		}
	}

	/**
	 * Offers the projects found in the backups, in list order. The selection is stored under
	 * "BackupProject", and SelectBackupVersion uses it to look up the backup files.
	 */
	private class SelectBackupProject extends WizardPage {

		SelectBackupProject(final ExtendedResourceBundle resourceBundle) {
			super("SelectBackupProject", resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane6Title"));

			final ProjectInfo[] projectInfos = _backupProjects.toArray(new ProjectInfo[_backupProjects.size()]);
			final JComboBox projectCb;

			if (projectInfos.length > 0) {
				projectCb = new JComboBox(projectInfos);
				projectCb.setRenderer(new ProjectCellRenderer());
			} else {
				projectCb = new JComboBox();
			}
			projectCb.setName("BackupProject");

			final DesignGridLayout layout = new DesignGridLayout(this);
			layout.row().grid().add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane6Description")), 2);
			layout.row().grid().add(projectCb).empty();
		}
	}

	/**
	 * Picks which backup file of the chosen backup project to restore: either the last entry of
	 * its list or one chosen in ChooseBackupDialog. The pick is kept in _selectedBackup and copied
	 * to "SelectedBackup".
	 */
	private class SelectBackupVersion extends WizardPage implements ActionListener {

		private final GuiHost _guiHost;

		private final JRadioButton _lastBackupRadio;
		private final JRadioButton _chooseBackupRadio;

		private final FsTextField _backupDateTf;

		private final JButton  _chooseBackupBtn;

		/**
		 * _backups is reloaded on every render, because the backup project can change when the
		 * user goes back. _selectedBackup is kept across renders only while that list still
		 * contains it.
		 */
		private List<BackupFileInfo> _backups;
		private BackupFileInfo       _selectedBackup;

		SelectBackupVersion(final GuiHost guiHost) {
			super("SelectRestoreVersion", guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane9Title"), false);
			_guiHost = guiHost;

			_lastBackupRadio = new JRadioButton(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_LastBackupMsg"));
			_chooseBackupRadio = new JRadioButton(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_ChooseBackupMsg"));
			final ButtonGroup buttons = new ButtonGroup();
			buttons.add(_lastBackupRadio);
			buttons.add(_chooseBackupRadio);
			_lastBackupRadio.addActionListener(this);
			_chooseBackupRadio.addActionListener(this);
			_lastBackupRadio.setSelected(true);

			_backupDateTf = new FsTextField(15);
			_backupDateTf.setEditable(false);

			_chooseBackupBtn = new JButton(guiHost.getResourceBundle().getString("global_Choose"));
			_chooseBackupBtn.addActionListener(this);

			// Three columns (label, stretching text field, button) and four rows. The heading and
			// both radio buttons span all three columns through cb.at(0, r, 2, r).
			final double preferred = TableLayout.PREFERRED;
			final double fill = TableLayout.FILL;
			final TableLayout tl = new TableLayout(new double[]{preferred, fill, preferred }, new double[]{preferred, preferred, preferred, preferred});
			tl.setHGap(2);
			tl.setVGap(2);
			setLayout(tl);
			final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
			add(new JLabel(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_SelectBackupLabel")), cb.at(0, 0, 2, 0));
			add(_lastBackupRadio, cb.at(0, 1, 2, 1));
			add(_chooseBackupRadio, cb.at(0, 2, 2, 2));
			add(new JLabel(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_BackupDateMsg")), cb.at(0, 3));
			add(_backupDateTf, cb.at(1, 3));
			add(_chooseBackupBtn, cb.at(2, 3));
		}

		/**
		 * The choose button is enabled only while the choose option is selected. The method needs
		 * _selectedBackup to be set, and renderingPage sets it before its first call.
		 */
		private void updateGui() {
			_chooseBackupBtn.setEnabled(_chooseBackupRadio.isSelected());

			final Date date = _selectedBackup.getBackupDate();
			_backupDateTf.setText(DATE_FORMAT.format(date) + ' ' + TIME_FORMAT.format(date));
		}

		/**
		 * Runs each time the page is shown. For example, with backups [b1, b2, b3] and no earlier
		 * choice, b3 is selected. If the user had picked b1 and then went back to a project whose
		 * list lacks b1, the choice resets to that project's last entry.
		 */
		protected void renderingPage() {
			final ProjectInfo backupProject = (ProjectInfo) getWizardData("BackupProject");
			_backups = _backupFiles.get(backupProject.getProjectId());
			if (_selectedBackup == null || !_backups.contains(_selectedBackup)) {
				_selectedBackup = _backups.get(_backups.size() - 1);
			}
			putWizardData("Backups", _backupFiles);
			putWizardData("SelectedBackup", _selectedBackup);

			// Only the revert path sets "Project", and getWizardForStep clears it when the branch
			// is chosen, so installed backups are fetched only for a revert target.
			final Project revertProject = (Project) getWizardData("Project");
			if (revertProject != null) {
				try {
					final List<String> installedBackups = _adminService.getProjectStorage().getInstalledExportFiles(revertProject.getId());
					putWizardData("InstalledBackups", installedBackups);
				} catch (IOException e) {
					// renderingPage declares no checked exceptions, so the IOException is wrapped
					// in IOError with the original as its cause.
					throw new IOError("Error loading installed backups - " + e, e);
				}
			}
			updateGui();
		}

		/**
		 * Handles both radio buttons and the choose button. Selecting the last-backup radio resets
		 * to the list's last entry. Selecting the choose radio only changes the button state
		 * through updateGui.
		 */
		public void actionPerformed(final ActionEvent e) {
			if (e.getSource() == _lastBackupRadio) {
				if (_lastBackupRadio.isSelected()) {
					_selectedBackup = _backups.get(_backups.size() - 1);
					putWizardData("SelectedBackup", _selectedBackup);
				}
			} else if (e.getSource() == _chooseBackupBtn) {
				// The dialog gets the installed-backup names stored by renderingPage; on the
				// new-project path that key was removed. A null result means nothing was chosen,
				// and the previous backup is kept.
				final ChooseBackupDialog dialog = new ChooseBackupDialog(_guiHost, _backups, (List<String>)getWizardData("InstalledBackups"));
				final BackupFileInfo info = dialog.getResult();
				if (info != null) {
					_selectedBackup = info;
					putWizardData("SelectedBackup", _selectedBackup);
				}
			}
			updateGui();
		}
	}

	/**
	 * Shows both ProjectInfo and Project items as name plus ID, so a project named Demo with ID 42
	 * appears as "Demo (ID=42)". Any other value, null included, throws.
	 */
	private static class ProjectCellRenderer extends BasicComboBoxRenderer {

		public Component getListCellRendererComponent(final JList list, final Object value,
		                                              final int index, final boolean isSelected,
		                                              final boolean cellHasFocus) {
			final String name;
			final long id;
			if (value instanceof ProjectInfo) {
				final ProjectInfo info = (ProjectInfo) value;
				name = info.getProjectName();
				id = info.getProjectId();
			} else if (value instanceof Project) {
				final Project project = (Project) value;
				name = project.getName();
				id = project.getId();
			} else {
				throw new IllegalStateException("Wrong type: " + value);
			}
			return super.getListCellRendererComponent(list, name + " (ID=" + id + ')', index, isSelected, cellHasFocus);
		}
	}

}
