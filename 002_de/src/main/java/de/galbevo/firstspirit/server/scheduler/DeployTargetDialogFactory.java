/*
 * Base for factories that build a schedule task dialog for a deploy target. Callers set the target
 * and its task, then call createDialog, and subclasses can read both through the getters.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.DeployTarget;
import de.galbevo.firstspirit.access.schedule.DeployTask;

import java.awt.Window;

public abstract class DeployTargetDialogFactory {

	private DeployTarget _deployTarget;
	private DeployTask _deployTask;

	/**
	 * Final, so subclasses cannot change how the target and task are stored, only how the dialog
	 * is built.
	 */
	public final void setDeployTarget(DeployTarget deployTarget) {
		_deployTarget = deployTarget;
	}

	public DeployTarget getDeployTarget() {
		return _deployTarget;
	}

	public final void setDeployTask(DeployTask deployTask) {
		_deployTask = deployTask;
	}

	public DeployTask getDeployTask() {
		return _deployTask;
	}

	public abstract ScheduleTaskDialog createDialog(Host host, Window parent);
}
