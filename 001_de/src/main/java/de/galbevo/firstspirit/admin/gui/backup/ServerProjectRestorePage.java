/*
 * Lets the user choose which of the projects listed for server restore to restore, with one
 * checkbox per project. The list of (project ID, label) pairs is loaded once from the admin
 * service and cached in wizard data under "RestoreProjects", so a rebuilt page reuses it. The
 * chosen IDs are collected in _selectedProjects and, when the page renders, are stored under
 * "SelectedRestoreProjects" together with the backup map.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.server.export.BackupFileInfo;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.netbeans.spi.wizard.WizardPage;

public class ServerProjectRestorePage extends WizardPage {

	private final Map<Long, List<BackupFileInfo>> _backupFiles;
	/**
	 * IDs of the checked projects, filled during construction and then updated by each checkbox
	 * listener.
	 */
	private final Set<Long> _selectedProjects;


	protected ServerProjectRestorePage(final GuiHost guiHost, final Map<Long, List<BackupFileInfo>> backupFiles) {
		super("ServerProjectRestorePage",
				guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_DoServerProjectRestoreTitle"),
				false
		);
		_backupFiles = backupFiles;
		_selectedProjects = new HashSet<>();
		final List<Pair<Long,String>> projectRestoreFiles;

		if (wizardDataContainsKey("RestoreProjects")) {
			projectRestoreFiles = (List<Pair<Long,String>>)getWizardData("RestoreProjects");
		} else {
			try {
				projectRestoreFiles = ((AdminImpl)guiHost.getConnection().getService(AdminService.class)).getRestoreProjects();
			} catch (Exception e) {
				// Any failure while loading, checked or not, is rethrown unchecked with its cause
				// attached.
				throw new IllegalStateException("Error loading restore projects - " + e, e);
			}
			putWizardData("RestoreProjects", projectRestoreFiles);
		}

		final Project[] all = guiHost.getConnection().getService(AdminService.class).getProjectStorage().getProjects();
		final Set<Long> existing = new HashSet<>();
		for (final Project project : all) {
			existing.add(project.getId());
		}

		final List<JCheckBox> checkBoxes = new ArrayList<>();
		if (projectRestoreFiles != null) {
			for (final Pair<Long, String> pair : projectRestoreFiles) {
				final JCheckBox cb = new JCheckBox(pair.getValue());
				checkBoxes.add(cb);

				// A checkbox is enabled and preselected only when its ID is absent from the server
				// and has an entry in _backupFiles. Both other cases leave it disabled and
				// unchecked.
				if (existing.contains(pair.getKey())) {
					cb.setEnabled(false);
				} else {
					if (_backupFiles.containsKey(pair.getKey())) {
						cb.setSelected(true);
						_selectedProjects.add(pair.getKey());
					} else {
						cb.setEnabled(false);
					}
				}

				// Each listener captures its own pair, so toggling a box adds or removes exactly
				// that project's ID.
				cb.addActionListener(new ActionListener() {
					public void actionPerformed(final ActionEvent e) {
						if (cb.isSelected()) {
							_selectedProjects.add(pair.getKey());
						} else {
							_selectedProjects.remove(pair.getKey());
						}
					}
				});
			}
		}

		final double preferred = TableLayout.PREFERRED;
		// One heading row, one row per checkbox, and a last FILL row that takes up extra height.
		// For example, 3 checkboxes give [P, P, P, P, FILL], with the checkboxes in rows 1 to 3.
		final double[] rows = new double[checkBoxes.size() + 2];
		for (int i = 0; i < rows.length - 1; i++) {
			rows[i] = preferred;
		}
		rows[rows.length - 1] = TableLayout.FILL;
		final TableLayout tl = new TableLayout(new double[]{ preferred }, rows);
		tl.setHGap(5);
		tl.setVGap(2);
		setLayout(tl);

		final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		add(new JLabel(guiHost.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_DoServerProjectRestoreLbl")), cb.at(0, 0));
		for (int row = 1; row < rows.length - 1; row++) {
			add(checkBoxes.get(row - 1), cb.at(0, row));
		}
	}

	/**
	 * Republishes both values each time the page is shown, so the wizard data carries the backup
	 * map and the set as they stand.
	 */
	protected void renderingPage() {
		putWizardData("Backups", _backupFiles);
		putWizardData("SelectedRestoreProjects", _selectedProjects);
	}
}
