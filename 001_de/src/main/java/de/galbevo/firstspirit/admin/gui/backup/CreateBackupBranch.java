/*
 * Builds the project-backup part of the backup wizard: a project picker and a backup-type page,
 * followed by one of two follow-on wizards. The type page writes BACKUP_TYPE and LATEST_REVISION
 * into the wizard data when it is built and on every radio click. After that step,
 * getWizardForStep reads LATEST_REVISION to choose between the snapshot-time route and the route
 * with only the export-content page. The chosen project reaches the wizard data through the combo
 * box's name, and a renderer shows each Project as its name and id.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.ProjectNameComparator;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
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

public class CreateBackupBranch extends WizardBranchController
{
	/**
	 * Follow-on wizard for a snapshot at a past time: first the time page, then the export-content
	 * page. It is built once and returned each time that branch is chosen.
	 */
	private final Wizard _createTimeSnapshot;
	/**
	 * Follow-on wizard used for every other backup type; it holds only the export-content page.
	 */
	private final Wizard _backupLatest;

	public CreateBackupBranch(GuiHost guiHost)
	{
		// The base steps run in this order. The second page's step id "SelectBackupType" is the
		// one getWizardForStep matches.
		super(new WizardPage[] {new SelectProjectToBackup(guiHost), new SelectBackupType(guiHost.getResourceBundle())});

		final String title = guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Title");
		_createTimeSnapshot = WizardPage.createWizard(title, new WizardPage[]{new SnapshotTimePage(guiHost), new ExportContentPage(guiHost.getResourceBundle())});
		_backupLatest = WizardPage.createWizard(title, new WizardPage[]{new ExportContentPage(guiHost.getResourceBundle())});
	}

	@Override
	protected Wizard getWizardForStep(String step, Map map)
	{
		// Only the backup-type step branches; for any other step the method returns null.
		if("SelectBackupType".equals(step))
		{
			// Only an explicit FALSE, which the temporal-snapshot button sets, selects the
			// time-snapshot route. TRUE or a missing key falls through to the latest-revision
			// route. Example: choosing differential stores TRUE, so _backupLatest is returned.
			if(Boolean.FALSE.equals(map.get(EnterpriseBackupWizard.LATEST_REVISION)))
				return _createTimeSnapshot;
			return _backupLatest;
		}

		return null;
	}

	private static class SelectProjectToBackup extends WizardPage
	{
		SelectProjectToBackup(GuiHost guiHost)
		{
			super("SelectProjectToBackup", guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane2Title"));

			// list all projects
			final AdminService admin = guiHost.getConnection().getService(AdminService.class);
			final Project[] projects = admin.getProjectStorage().getProjects(true);
			// Sorted in place by project name, so the combo box lists projects in that order.
			Arrays.sort(projects, ProjectNameComparator.INSTANCE);

			final JComboBox projectCb = new JComboBox(projects);
			// The name ties the combo box to the PROJECT key, so the wizard data holds the
			// selected Project under that key.
			projectCb.setName(EnterpriseBackupWizard.PROJECT);
			// The renderer turns each Project into readable text instead of the object's default
			// string.
			projectCb.setRenderer(new ProjectCellRenderer());

			final DesignGridLayout layout = new DesignGridLayout(this);

			// The description spans two grid columns. The combo box below takes one column,
			// followed by an empty one.
			layout.row().grid().add(new JLabel(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane2Description")), 2);
			layout.row().grid().add(projectCb).empty();
		}
	}

	private static class SelectBackupType extends WizardPage implements ActionListener
	{
		private final JRadioButton _incBtn;
		private final JRadioButton _difBtn;
		private final JRadioButton _snapBtn;
		private final JRadioButton _tempSnapBtn;

		SelectBackupType(final ExtendedResourceBundle resourceBundle)
		{
			// Passing false turns off the page's automatic reading of its components. The backup
			// type in the wizard data is therefore only what putWizardData writes below and in
			// actionPerformed.
			super("SelectBackupType", resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane3Title"), false);
			_incBtn = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_IncrementalMsg"));
			_difBtn = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DifferentialMsg"));
			_snapBtn = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_CurrentSnapshotMsg"));
			_tempSnapBtn = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_TemporalSnapshotMsg"));

			// The group makes the four choices mutually exclusive, which lets actionPerformed test
			// the buttons in turn and stop at the selected one.
			final ButtonGroup buttons = new ButtonGroup();
			buttons.add(_incBtn);
			buttons.add(_difBtn);
			buttons.add(_snapBtn);
			buttons.add(_tempSnapBtn);

			// One listener serves all four buttons; it rereads the whole selection rather than
			// looking at the event source.
			_incBtn.addActionListener(this);
			_difBtn.addActionListener(this);
			_snapBtn.addActionListener(this);
			_tempSnapBtn.addActionListener(this);

			final String incHelp = resourceBundle.getString("fs-resource.fs.admin.gui.schedule.BackupWizard_IncrementalHelpTxt");
			// Each help button is an icon with no border, focus ring or background. Its help text
			// appears both as a tooltip and, on click, in an info dialog owned by this page.
			final JButton incHelpBtn = new JButton(IconLibrary.helpIcon);
			incHelpBtn.setBorder(null);
			incHelpBtn.setBorderPainted(false);
			incHelpBtn.setFocusPainted(false);
			incHelpBtn.setOpaque(false);
			incHelpBtn.setToolTipText(incHelp);
			incHelpBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					CMSDialog.showInfoDialog(SelectBackupType.this, incHelp);
				}
			});

			final String difHelp = resourceBundle.getString("fs-resource.fs.admin.gui.schedule.BackupWizard_DifferentialHelpTxt");
			final JButton difHelpBtn = new JButton(IconLibrary.helpIcon);
			difHelpBtn.setBorder(null);
			difHelpBtn.setBorderPainted(false);
			difHelpBtn.setFocusPainted(false);
			difHelpBtn.setOpaque(false);
			difHelpBtn.setToolTipText(difHelp);
			difHelpBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					CMSDialog.showInfoDialog(SelectBackupType.this, difHelp);
				}
			});

			final String snapHelp = resourceBundle.getString("fs-resource.fs.admin.gui.schedule.BackupWizard_SnapshotHelpTxt");
			final JButton snapHelpBtn = new JButton(IconLibrary.helpIcon);
			snapHelpBtn.setBorder(null);
			snapHelpBtn.setBorderPainted(false);
			snapHelpBtn.setFocusPainted(false);
			snapHelpBtn.setOpaque(false);
			snapHelpBtn.setToolTipText(snapHelp);
			snapHelpBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					CMSDialog.showInfoDialog(SelectBackupType.this, snapHelp);
				}
			});

			final String tempSnapHelp = resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_TemporalSnapshotHelp");
			final JButton tempSnapHelpBtn = new JButton(IconLibrary.helpIcon);
			tempSnapHelpBtn.setBorder(null);
			tempSnapHelpBtn.setBorderPainted(false);
			tempSnapHelpBtn.setFocusPainted(false);
			tempSnapHelpBtn.setOpaque(false);
			tempSnapHelpBtn.setToolTipText(tempSnapHelp);
			tempSnapHelpBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					CMSDialog.showInfoDialog(SelectBackupType.this, tempSnapHelp);
				}
			});

			final double p = TableLayout.PREFERRED;
			final double f = TableLayout.FILL;

			// Two columns: the first fills the width for the label and radio buttons, the second
			// is as wide as the help icons. Five rows of preferred height: the description, then
			// one per backup type.
			final TableLayout tl = new TableLayout(new double[]{f,p}, new double[]{p,p,p,p,p});
			tl.setHGap(2);
			tl.setVGap(2);
			setLayout(tl);

			final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
			// The description is placed across both columns of the first row; each later row pairs
			// a radio button with its help button.
			add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane3Description")), cb.at(0,0,1,0));
			add(_incBtn, cb.at(0,1));
			add(incHelpBtn, cb.at(1,1));
			add(_difBtn, cb.at(0,2));
			add(difHelpBtn, cb.at(1,2));
			add(_snapBtn, cb.at(0,3));
			add(snapHelpBtn, cb.at(1,3));
			add(_tempSnapBtn, cb.at(0,4));
			add(tempSnapHelpBtn, cb.at(1,4));

			// setSelected fires no action event, so the data for the default incremental choice
			// must be stored here. Without it the wizard data would lack both keys until the user
			// clicks.
			_incBtn.setSelected(true);
			putWizardData(EnterpriseBackupWizard.BACKUP_TYPE, BackupType.INCREMENTAL);
			putWizardData(EnterpriseBackupWizard.LATEST_REVISION, Boolean.TRUE);
		}

		public void actionPerformed(final ActionEvent e)
		{
			// Both snapshot buttons store SNAPSHOT and differ only in LATEST_REVISION, which
			// getWizardForStep uses to add the snapshot-time page. Example: the temporal snapshot
			// button stores SNAPSHOT and FALSE.
			if(_incBtn.isSelected())
			{
				putWizardData(EnterpriseBackupWizard.BACKUP_TYPE, BackupType.INCREMENTAL);
				putWizardData(EnterpriseBackupWizard.LATEST_REVISION, Boolean.TRUE);
			}
			else if(_difBtn.isSelected())
			{
				putWizardData(EnterpriseBackupWizard.BACKUP_TYPE, BackupType.DIFFERENTIAL);
				putWizardData(EnterpriseBackupWizard.LATEST_REVISION, Boolean.TRUE);
			}
			else if(_snapBtn.isSelected())
			{
				putWizardData(EnterpriseBackupWizard.BACKUP_TYPE, BackupType.SNAPSHOT);
				putWizardData(EnterpriseBackupWizard.LATEST_REVISION, Boolean.TRUE);
			}
			else if(_tempSnapBtn.isSelected())
			{
				putWizardData(EnterpriseBackupWizard.BACKUP_TYPE, BackupType.SNAPSHOT);
				putWizardData(EnterpriseBackupWizard.LATEST_REVISION, Boolean.FALSE);
			}
		}

	}

	/**
	 * Renders each Project as its name followed by its id; for example, a project named Demo with
	 * id 42 shows as "Demo (ID=42)". The cast expects every list value to be a Project.
	 */
	private static class ProjectCellRenderer extends BasicComboBoxRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			final Project project = (Project)value;
			return super.getListCellRendererComponent(list,
					project.getName() + " (ID=" + project.getId() + ")",
					index,
					isSelected,
					cellHasFocus);
		}

	}
}
