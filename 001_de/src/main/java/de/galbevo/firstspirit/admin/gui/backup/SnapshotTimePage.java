/*
 * Lets the user pick the point in time a snapshot should reflect, stored as a Date under
 * "RevisionDate". The value starts as the moment the page is built. It can be changed through a
 * calendar dialog or by picking a tag, in which case the tag revision's commit or creation time is
 * used. Both choices pass through checkDate, and the read-only text field is updated to the same
 * value that is stored.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.ChooseTagDialog;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.storage.Tag;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.netbeans.spi.wizard.WizardPage;

public class SnapshotTimePage extends WizardPage {

	private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

	private static final DateFormat TIME_FORMAT = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);


	protected SnapshotTimePage(final GuiHost host) {
		super("SnapshotTimePage", host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane11Title"), false);

		final Date currentDate = new Date();

		final FsTextField dateTf = new FsTextField(15);
		dateTf.setText(DATE_FORMAT.format(currentDate) + ' ' + TIME_FORMAT.format(currentDate));
		dateTf.setEditable(false);
		// Stored right away so the wizard data holds a date even if the user never opens either
		// chooser.
		putWizardData("RevisionDate", currentDate);

		final ActionListener dateAction = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final JCalendar chooser = new JCalendar(0);
				// The calendar always opens on the page's creation time rather than the last
				// chosen date, because currentDate never changes.
				chooser.setDate(currentDate);
				int res = chooser.showDialog(SnapshotTimePage.this, host.getResourceBundle().getString("fs.admin.gui.schedule_ChooseDateTime"));
				// Only a dialog result of 2 applies the selection; any other result leaves the
				// stored date as it was.
				if (res == 2) {
					final Calendar cal = chooser.getUserSelectedCalendar();
					final Date date = checkDate(host, cal.getTime());
					dateTf.setText(DATE_FORMAT.format(date) + ' ' + TIME_FORMAT.format(date));
					putWizardData("RevisionDate", date);
				}
			}
		};

		final JButton dateChooseBtn = new JButton(host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_ChooseDateMsg"));
		dateChooseBtn.addActionListener(dateAction);

		final JButton tagChooseBtn = new JButton(host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_ChooseTagMsg"));
		tagChooseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Tags are listed for the wizard's "Project" entry, while checkDate checks against
				// host.getProject().
				final ChooseTagDialog dialog = new ChooseTagDialog(host, (Project) getWizardData("Project"));
				final Tag tag = dialog.getResult();
				if (tag != null) {
					final Date date = checkDate(host, new Date(tag.getRevision().getCommitOrCreationTime()));
					dateTf.setText(DATE_FORMAT.format(date) + ' ' + TIME_FORMAT.format(date));
					putWizardData("RevisionDate", date);
				}
			}
		});

		final double preferred = TableLayout.PREFERRED;
		final double fill = TableLayout.FILL;
		final TableLayout tl = new TableLayout(new double[]{preferred, fill, preferred }, new double[]{preferred, preferred, preferred});
		tl.setHGap(4);
		tl.setVGap(4);
		setLayout(tl);
		final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		add(new JLabel(host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_Pane11Description")), cb.at(0, 0, 2, 0));
		add(new JLabel(host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_DateMsg")), cb.at(0, 1));
		add(dateTf, cb.at(1, 1));
		add(dateChooseBtn, cb.at(2, 1));
		add(tagChooseBtn, cb.at(2, 2));
	}

	/**
	 * Moves a date that is earlier than the creation time of the project's first complete revision
	 * up to that time and shows an error dialog. For example, 09:00 becomes 10:00 when that
	 * revision was created at 10:00. An equal time passes unchanged, and so does any date when the
	 * host has no project.
	 */
	Date checkDate(final GuiHost host, final Date date) {
		final Project project = host.getProject();

		if (project != null) {
			final Revision revision = project.getFirstCompleteRevision();
			if (date.getTime() < revision.getCreationTime()) {
				CMSDialog.showErrorDialog(this, host.getResourceBundle().getString("fs-resource.fs.admin.gui.BackupWizard_IncompleteRevisionWarn"));

				return new Date(revision.getCreationTime());
			}
		}

		return date;
	}
}
