package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.FileTarget;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;

import java.awt.Window;
import java.util.ResourceBundle;

/**
 * Editor of a deploy target in the local file system: the path and whether the date is appended
 * to the directory name, taken over on OK.
 */
public class FileDeploymentEditorDialog extends PropertyDialog implements ScheduleTaskDialog {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "fs.admin.gui.schedule.FileDeploymentEditorDialog_";

	private final FileTarget _target;

	public FileDeploymentEditorDialog(final Host host, final Window owner, final FileTarget target) {
		super(owner, host.getResourceBundle().getString(PREFIX + "Title"));
		_target = target;
		final ResourceBundle bundle = host.getResourceBundle();

		addEditor("path", bundle.getString(PREFIX + "Path"), TEXT).setValue(target.getPath());
		// The check box starts from the target's current setting.
		addEditor("appendDate", bundle.getString(PREFIX + "AppendDate"), CHECK_BOX).setValue(target.getAppendDateToDirectoryName());
	}

	/**
	 * @return true if the dialog was confirmed; the target then holds the edited values
	 */
	@Override
	public boolean getResult() {
		if (!super.getResult()) {
			return false;
		}
		// The path is taken as typed, neither trimmed nor checked; an empty path is stored as
		// empty.
		_target.setPath((String) getValue("path"));
		// A checked box reads as "1"; anything else turns the date suffix off.
		_target.setAppendDateToDirectoryName("1".equals(getValue("appendDate")));
		return true;
	}

	/**
	 * Loaded by name through FileDeployTargetFactory, which hands over target and task.
	 */
	public static class Factory extends DeployTargetDialogFactory {

		@Override
		public ScheduleTaskDialog createDialog(final Host host, final Window parent) {
			// Only usable with a FileTarget. The target is handed over by the factory before this
			// is called.
			return new FileDeploymentEditorDialog(host, parent, (FileTarget) getDeployTarget());
		}
	}
}
