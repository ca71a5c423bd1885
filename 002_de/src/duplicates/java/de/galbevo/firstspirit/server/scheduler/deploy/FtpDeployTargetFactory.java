/*
 * Deploy-target factory for FTP targets. create() returns an empty FtpTargetDTO, and create(task,
 * dto) wraps a DTO in an FtpTargetImpl belonging to that deploy task. For
 * DeployTargetDialogFactory requests it loads the FTP editor factory by class name, binds it to
 * the target and task, and returns it. Failures are logged and give null.
 */
package de.galbevo.firstspirit.server.scheduler.deploy;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.admin.DeployTaskImpl;
import de.galbevo.firstspirit.admin.FtpTargetImpl;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.DeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.FtpTargetDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;

import java.util.ResourceBundle;

public class FtpDeployTargetFactory implements DeployTargetFactory<FtpTargetDTO, FtpTargetImpl> {
	@Override
	public Class<FtpTargetImpl> getApiType() {
		return FtpTargetImpl.class;
	}

	@Override
	public Class<FtpTargetDTO> getDtoType() {
		return FtpTargetDTO.class;
	}

	@Override
	public FtpTargetDTO create() {
		return new FtpTargetDTO();
	}

	@Override
	public FtpTargetImpl create(DeployTask deployTask, FtpTargetDTO ftpTargetDTO) {
		// Requires a DeployTaskImpl; any other DeployTask implementation causes
		// ClassCastException.
		return new FtpTargetImpl((DeployTaskImpl) deployTask, ftpTargetDTO);
	}

	@Override
	public String getDisplayName() {
		return LookUp.get(ResourceBundle.class).getString("fs.admin.gui.schedule.DeployTaskDialog_ViaFtp");
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public <E> E createEditorFactory(Class<E> type, DeployTask deployTask, FtpTargetImpl deployTarget) {
		if (type == DeployTargetDialogFactory.class) {
			try {
				final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.FtpDeploymentEditorDialog$Factory");
				final DeployTargetDialogFactory value = (DeployTargetDialogFactory) concreteType.getConstructor().newInstance();
				// Both setters run before the cast and return, so a returned factory always has
				// its target and task set.
				value.setDeployTarget(deployTarget);
				value.setDeployTask(deployTask);
				return type.cast(value);
			} catch (Exception e) {
				// A missing class, missing no-argument constructor or wrong type is logged here,
				// and the method then returns null.
				Logging.logError("cannot create gui - " + e, e, getClass());
			}
		}
		return null;
	}
}
