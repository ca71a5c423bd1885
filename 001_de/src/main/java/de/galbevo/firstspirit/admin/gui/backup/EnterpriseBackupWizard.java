/*
 * Runs the top level of the backup and restore wizard. The constructor groups the given export
 * files by project id into per-project lists and a name-sorted project list, then builds the
 * branches that use them. The first page sets one of four DO_* flags in the wizard data. After
 * that step, getWizardForStep reads those flags and hands control to the project backup, project
 * restore, server backup or server project restore wizard. The string constants are the keys every
 * page uses in that shared data.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.server.export.BackupFileInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.java.dev.designgridlayout.DesignGridLayout;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardController;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelProvider;

/**
 * Guides the user through the backup/restore process.
 *
 * The keys for the wizard data are defined here, so its possible
 * to see all at one place.
 *
 */
public class EnterpriseBackupWizard extends WizardBranchController
{
	/**
	 * Shared comparator that orders ProjectInfo by name, ignoring case.
	 */
	public static final ProjectInfoComparator PROJECT_INFO_COMPARATOR = new ProjectInfoComparator();

	/**
	 * The four DO_* keys hold Boolean flags written by the first page; after it runs, only one of
	 * them is TRUE.
	 */
	public static final String DO_BACKUP = "DoBackup";
	public static final String DO_RESTORE = "DoRestore";
	public static final String DO_SERVER_BACKUP = "DoServerBackup";
	public static final String DO_SERVER_PROJECT_RESTORE = "DoServerProjectRestore";
	public static final String DO_RESTORE_NEW = "DoRestoreNew";
	public static final String DO_RESTORE_PROJECT = "DoRestoreProject";
	/**
	 * Key under which the backup branch's project combo box stores the selected Project.
	 */
	public static final String PROJECT = "Project";
	public static final String EXPORT_CONTENT = "ExportContent";
	public static final String BACKUP_TYPE = "BackupType";
	/**
	 * Boolean; FALSE marks a snapshot at a past time and routes the backup branch to the
	 * snapshot-time page.
	 */
	public static final String LATEST_REVISION = "LatestRevision";
	public static final String REVISION_DATE = "RevisionDate";
	public static final String BACKUP_PROJECT = "BackupProject";
	public static final String BACKUPS = "Backups";
	public static final String INSTALLED_BACKUPS = "InstalledBackups";
	public static final String SELECTED_BACKUP = "SelectedBackup";
	public static final String BACKUP_TIMEOUT = "BackupTimeout";
	/**
	 * Holds the restore project list from the admin service. The first page caches it here, so it
	 * is loaded once per wizard data map.
	 */
	public static final String RESTORE_PROJECTS = "RestoreProjects";
	public static final String SELECTED_RESTORE_PROJECTS = "SelectedRestoreProjects";

	private final GuiHost _host;
	private final CreateBackupBranch _createBackupBranch;
	private final RestoreBackupBranch _restoreBackupBranch;
	private final ServerBackupPage _serverBackupPage;
	private final ServerProjectRestorePage _serverProjectRestorePage;

	public EnterpriseBackupWizard(GuiHost guiHost, List<ExportFile> exportFiles)
	{
		// Restore is offered only when at least one export file exists; exportFiles must not be
		// null.
		super(new SelectBackupOrRestore(guiHost, !exportFiles.isEmpty()));
		_host = guiHost;

		// structure backup meta information
		final List<ProjectInfo> backupProjects = new ArrayList<ProjectInfo>();
		final Map<Long, List<BackupFileInfo>> backupFiles = new HashMap<Long, List<BackupFileInfo>>();
		for(ExportFile file : exportFiles)
		{
			final BackupFileInfo info = new BackupFileInfo(file);
			// The first file seen for a project id creates that project's list and ProjectInfo, so
			// each project appears once in backupProjects however many files it has. Example:
			// files for projects 7, 3, 7 give lists {7: two files, 3: one file} and ProjectInfo
			// entries for 7 and 3.
			List<BackupFileInfo> backups = backupFiles.get(info.getProjectId());
			if(backups == null)
			{
				backups = new ArrayList<BackupFileInfo>();
				backupProjects.add(new ProjectInfo(info.getProjectId(), info.getProjectName()));
				backupFiles.put(info.getProjectId(), backups);
			}
			backups.add(info);
		}

		// sort backup information
		for(List<BackupFileInfo> infos : backupFiles.values())
		{
			// Each project's files are put in BackupFileInfo's own order; the project list is then
			// ordered by name.
			Collections.sort(infos);
		}
		Collections.sort(backupProjects, PROJECT_INFO_COMPARATOR);

		// create branches
		_createBackupBranch = new CreateBackupBranch(guiHost);
		// The restore branch and the server project restore page receive the same grouped map.
		_restoreBackupBranch = new RestoreBackupBranch(guiHost, backupProjects, backupFiles);
		_serverBackupPage = new ServerBackupPage(guiHost.getResourceBundle());
		_serverProjectRestorePage = new ServerProjectRestorePage(guiHost, backupFiles);
	}

	/**
	 * {@inheritDoc}
	 */
	protected Wizard getWizardForStep(String step, Map map)
	{
		// select wizard for backup/restore
		if("SelectBackupOrRestore".equals(step))
		{
			// The flags are checked in this order and the first TRUE wins. If none is TRUE, or the
			// step is not the first page, null is returned.
			if(Boolean.TRUE.equals(map.get(DO_BACKUP)))
			{
				// Project backup and restore get a new wizard from their branch on each call. The
				// two server options wrap pages built once in the constructor.
				return _createBackupBranch.createWizard();
			}
			else if(Boolean.TRUE.equals(map.get(DO_RESTORE)))
			{
				return _restoreBackupBranch.createWizard();
			}
			else if(Boolean.TRUE.equals(map.get(DO_SERVER_BACKUP)))
			{
				return WizardPage.createWizard(
						_host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_DoServerBackupTitle"),
						new WizardPage[]{_serverBackupPage});
			}
			else if(Boolean.TRUE.equals(map.get(DO_SERVER_PROJECT_RESTORE)))
			{
				return WizardPage.createWizard(
						_host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_DoServerProjectRestoreTitle"),
						new WizardPage[]{_serverProjectRestorePage});
			}
		}
		return null;
	}

	/**
	 * The first page of the wizard. User has four options: backup of a project,
	 * restore, server backup and server project restore.
	 *
	 */
	private static class SelectBackupOrRestore extends WizardPanelProvider
	{
		private final GuiHost _guiHost;
		private final ExtendedResourceBundle _resourceBundle;
		private final boolean _enableRestore;
		/**
		 * Restore project list for this page. It is null when loading failed or the service
		 * returned null, and null disables the server project restore option.
		 */
		private List<Pair<Long, String>> _projectRestoreFiles;

		SelectBackupOrRestore(GuiHost guiHost, boolean enableRestore)
		{
			super(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Title"),
					"SelectBackupOrRestore",
					guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane1Title"));
			_guiHost = guiHost;
			_resourceBundle = guiHost.getResourceBundle();
			_enableRestore = enableRestore;
		}

		protected JComponent createPanel(WizardController controller, String id, final Map settings)
		{
			final JPanel panel = new JPanel();
			panel.setOpaque(false);

			final JRadioButton backupBtn = new JRadioButton(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DoBackupMsg"));
			final JRadioButton restoreBtn = new JRadioButton(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DoRestoreMsg"));
			final JRadioButton serverBackupBtn = new JRadioButton(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DoServerBackupMsg"));
			final JRadioButton serverProjectRestoreBtn = new JRadioButton(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DoServerProjectRestoreMsg"));

			final ButtonGroup buttons = new ButtonGroup();
			buttons.add(backupBtn);
			buttons.add(restoreBtn);
			buttons.add(serverBackupBtn);
			buttons.add(serverProjectRestoreBtn);

			final DesignGridLayout layout = new DesignGridLayout(panel);
			// The empty row separates the project-level options from the server-level ones.
			layout.row().grid().add(new JComponent[]{new JLabel(_resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane1Description"))});
			layout.row().grid().add(new JComponent[]{backupBtn});
			layout.row().grid().add(new JComponent[]{restoreBtn});
			layout.row().grid().empty();
			layout.row().grid().add(new JComponent[]{serverBackupBtn});
			layout.row().grid().add(new JComponent[]{serverProjectRestoreBtn});

			// setSelected fires no action event, so all four flags are written here to match the
			// default backup choice. This also resets them each time the panel is created.
			backupBtn.setSelected(true);
			settings.put(DO_BACKUP, Boolean.TRUE);
			settings.put(DO_RESTORE, Boolean.FALSE);
			settings.put(DO_SERVER_BACKUP, Boolean.FALSE);
			settings.put(DO_SERVER_PROJECT_RESTORE, Boolean.FALSE);

			// check if restore is possible
			if(settings.containsKey(RESTORE_PROJECTS))
			{
				_projectRestoreFiles = (List<Pair<Long,String>>)settings.get(RESTORE_PROJECTS);
			}
			else
			{
				try
				{
					_projectRestoreFiles = ((AdminImpl)_guiHost.getConnection().getService(AdminService.class)).getRestoreProjects();
				}
				catch(Exception e)
				{
					_projectRestoreFiles = null;
					// A loading failure is rethrown unchecked with its cause attached, so no panel
					// is returned.
					throw new IllegalStateException("Error loading restore projects - " + e, e);
				}
				settings.put(RESTORE_PROJECTS, _projectRestoreFiles);
			}

			restoreBtn.setEnabled(_enableRestore);
			// Project restore depends on exportFiles being non-empty; server project restore
			// depends on a non-null restore list.
			serverProjectRestoreBtn.setEnabled(_projectRestoreFiles != null);

			backupBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Each listener acts only when its own button ends up selected. It then sets
					// its flag TRUE and the other three FALSE, so exactly one flag stays TRUE.
					if(backupBtn.isSelected())
					{
						settings.put(DO_BACKUP, Boolean.TRUE);
						settings.put(DO_RESTORE, Boolean.FALSE);
						settings.put(DO_SERVER_BACKUP, Boolean.FALSE);
						settings.put(DO_SERVER_PROJECT_RESTORE, Boolean.FALSE);
					}
				}
			});

			restoreBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(restoreBtn.isSelected())
					{
						settings.put(DO_BACKUP, Boolean.FALSE);
						settings.put(DO_RESTORE, Boolean.TRUE);
						settings.put(DO_SERVER_BACKUP, Boolean.FALSE);
						settings.put(DO_SERVER_PROJECT_RESTORE, Boolean.FALSE);
					}
				}
			});

			serverBackupBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(serverBackupBtn.isSelected())
					{
						settings.put(DO_BACKUP, Boolean.FALSE);
						settings.put(DO_RESTORE, Boolean.FALSE);
						settings.put(DO_SERVER_BACKUP, Boolean.TRUE);
						settings.put(DO_SERVER_PROJECT_RESTORE, Boolean.FALSE);
					}
				}
			});

			serverProjectRestoreBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					if(serverProjectRestoreBtn.isSelected())
					{
						settings.put(DO_BACKUP, Boolean.FALSE);
						settings.put(DO_RESTORE, Boolean.FALSE);
						settings.put(DO_SERVER_BACKUP, Boolean.FALSE);
						settings.put(DO_SERVER_PROJECT_RESTORE, Boolean.TRUE);
					}
				}
			});

			return panel;
		}
	}

	/**
	 * Comparator for ProjectInfo instances. Uses the project name
	 * for string comparison.
	 *
	 */
	private static class ProjectInfoComparator implements Comparator<ProjectInfo>
	{
		public int compare(ProjectInfo p1, ProjectInfo p2)
		{
			// The comparison ignores case, so "alpha" sorts before "Beta".
			return p1.getProjectName().compareToIgnoreCase(p2.getProjectName());
		}
	}
}
