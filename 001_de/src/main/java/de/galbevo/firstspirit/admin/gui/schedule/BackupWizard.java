package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleWizard;

import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JDialog;

/**
 * Creates a schedule entry of the host's project that holds one (enterprise) project backup task,
 * from the entry's name and the settings of the backup.
 */
public class BackupWizard implements ScheduleWizard {

	private static final String PREFIX = "fs-resource.fs.admin.gui.schedule.BackupWizard_";

	private final Host _host;
	private final ScheduleStorage _storage;
	private final PropertyDialog _dialog;

	/**
	 * Called by BackupWizardFactory when the parent is a dialog.
	 */
	public BackupWizard(final Host host, final JDialog parent, final ScheduleStorage storage) {
		// Both public constructors only widen the parent to Window for the shared constructor.
		this(host, (Window) parent, storage);
	}

	/**
	 * Called by BackupWizardFactory for any other parent.
	 */
	public BackupWizard(final Host host, final Frame parent, final ScheduleStorage storage) {
		this(host, (Window) parent, storage);
	}

	private BackupWizard(final Host host, final Window parent, final ScheduleStorage storage) {
		_host = host;
		_storage = storage;
		final ResourceBundle bundle = host.getResourceBundle();
		_dialog = new PropertyDialog(parent, bundle.getString("fs-resource.fs.admin.gui.schedule.BackupWizardFactory_Title"));

		// Names of the project's existing entries become forbidden words for the name editor, so a
		// new entry cannot reuse one.
		final Set<String> names = new HashSet<String>();
		for (final ScheduleEntry entry : storage.getScheduleEntries(host.getProject())) {
			names.add(entry.getName());
		}
		final PropertyDialog.InputComponent name = _dialog.addEditor("name", bundle.getString(PREFIX + "Name"), PropertyDialog.TEXT);
		// An entry name is required before OK is accepted.
		name.setProperty("empty", "false");
		name.setProperty(PropertyDialog.TextInputComponent.FORBIDDEN_WORDS_PROP, names);
		_dialog.addEditor("backupType", bundle.getString(PREFIX + "BackupType"), PropertyDialog.DROP_DOWN).init(Arrays.asList(BackupType.values()));
		_dialog.addEditor("tagName", bundle.getString(PREFIX + "TagName"), PropertyDialog.TEXT);
		_dialog.addEditor("isBackup", bundle.getString(PREFIX + "IsBackup"), PropertyDialog.CHECK_BOX);
		_dialog.addEditor("backupTableData", bundle.getString(PREFIX + "BackupTableData"), PropertyDialog.CHECK_BOX);
		_dialog.addEditor("sendMail", bundle.getString(PREFIX + "SendMail"), PropertyDialog.CHECK_BOX);
		_dialog.addEditor("sendMailOnError", bundle.getString(PREFIX + "SendMailOnError"), PropertyDialog.CHECK_BOX);
		_dialog.addEditor("email", bundle.getString(PREFIX + "Email"), PropertyDialog.TEXT);
	}

	/**
	 * Shows the dialog; on OK the entry with its backup task is created and saved.
	 *
	 * @return the new entry, or an empty list if the dialog was cancelled
	 */
	@Override
	public Collection<ScheduleEntry> getResult() {
		// On Cancel nothing is created in the storage.
		if (!_dialog.getResult()) {
			return Collections.emptyList();
		}
		// The entry is created only after OK, under the trimmed name, in the host's project.
		final ScheduleEntry entry = _storage.createScheduleEntry(_dialog.getValue("name").toString().trim(), _host.getProject());
		final ProjectBackupTask2 task = entry.createTask(ProjectBackupTask2.class);
		task.setBackupType((BackupType) _dialog.getValue("backupType"));
		task.setTagName(_dialog.getValue("tagName").toString());
		// Check box editors report "1" when checked. Anything else means false.
		task.setIsBackup("1".equals(_dialog.getValue("isBackup")));
		task.setBackupTableData("1".equals(_dialog.getValue("backupTableData")));
		task.setSendBackupMail("1".equals(_dialog.getValue("sendMail")));
		task.setSendBackupMailOnError("1".equals(_dialog.getValue("sendMailOnError")));
		task.setBackupEmail(_dialog.getValue("email").toString());
		entry.addUnifiedTask(task);
		// a new entry is locked by its storage until it is saved
		entry.save();
		entry.unlock();
		return Collections.singletonList(entry);
	}
}
