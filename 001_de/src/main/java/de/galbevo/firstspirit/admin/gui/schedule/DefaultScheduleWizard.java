package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleWizard;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Creates one empty schedule entry - for the host's project, or for the server if there is none -
 * from its name, description and active state. Its tasks and schedule are edited afterwards.
 */
public class DefaultScheduleWizard implements ScheduleWizard {

	private final Host _host;
	private final ScheduleStorage _storage;
	private final PropertyDialog _dialog;

	/**
	 * Called by DefaultScheduleWizardFactory.
	 */
	public DefaultScheduleWizard(final Host host, final Window owner, final ScheduleStorage storage) {
		_host = host;
		_storage = storage;
		final ResourceBundle bundle = host.getResourceBundle();
		_dialog = new PropertyDialog(owner, bundle.getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizardFactory_Title"));
		final PropertyDialog.InputComponent name = _dialog.addEditor("name", bundle.getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizard_Name"), PropertyDialog.TEXT);
		// A name is required; the check applies to the text as typed.
		name.setProperty("empty", "false");
		// entry names are unique within the project (or among the server's entries)
		name.setProperty(PropertyDialog.TextInputComponent.FORBIDDEN_WORDS_PROP, getEntryNames());
		_dialog.addEditor("description", bundle.getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizard_Description"), PropertyDialog.TEXT);
		_dialog.addEditor("active", bundle.getString("fs-resource.fs.admin.gui.schedule.DefaultScheduleWizard_Active"), PropertyDialog.CHECK_BOX).setValue(true);
	}

	/**
	 * Collects the names a new entry must not take. A HashSet keeps each name once, however many
	 * entries share it.
	 */
	private Set<String> getEntryNames() {
		final Project project = _host.getProject();
		final List<ScheduleEntry> entries = project == null ? _storage.getScheduleEntries(false) : _storage.getScheduleEntries(project);
		final Set<String> names = new HashSet<String>();
		for (final ScheduleEntry entry : entries) {
			names.add(entry.getName());
		}
		return names;
	}

	/**
	 * Shows the dialog; on OK the entry is created and saved.
	 *
	 * @return the new entry, or an empty list if the dialog was cancelled
	 */
	@Override
	public Collection<ScheduleEntry> getResult() {
		// A cancelled dialog creates nothing, so the caller gets no entry.
		if (!_dialog.getResult()) {
			return Collections.emptyList();
		}
		final Project project = _host.getProject();
		// Blanks around the name are dropped before the entry is created; for example " Nightly "
		// becomes "Nightly".
		final String name = _dialog.getValue("name").toString().trim();
		final ScheduleEntry entry = project == null ? _storage.createScheduleEntry(name) : _storage.createScheduleEntry(name, project);
		entry.setDescription(_dialog.getValue("description").toString());
		// A checked box reads as "1". Any other value, null included, leaves the entry inactive.
		entry.setActive("1".equals(_dialog.getValue("active")));
		// a new entry is locked by its storage until it is saved
		entry.save();
		// Save comes first so the entry is written while still locked. The lock is then released
		// so it can be edited afterwards.
		entry.unlock();
		return Collections.singletonList(entry);
	}
}
