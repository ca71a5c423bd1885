/*
 * Deploy-target factory for local file system targets. create() gives an empty FileTargetDTO, and
 * create(task, dto) wraps that DTO in a FileTargetImpl tied to the deploy task. The editor factory
 * is loaded by class name, bound to the target and task, and returned; on any failure it is logged
 * and null is returned.
 */
package de.galbevo.firstspirit.server.scheduler.deploy;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.admin.DeployTaskImpl;
import de.galbevo.firstspirit.admin.FileTargetImpl;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.DeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.FileTargetDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;

import java.util.ResourceBundle;

public class FileDeployTargetFactory implements DeployTargetFactory<FileTargetDTO, FileTargetImpl> {
	@Override
	public Class<FileTargetImpl> getApiType() {
		return FileTargetImpl.class;
	}

	@Override
	public Class<FileTargetDTO> getDtoType() {
		return FileTargetDTO.class;
	}

	@Override
	public FileTargetDTO create() {
		return new FileTargetDTO();
	}

	@Override
	public FileTargetImpl create(DeployTask deployTask, FileTargetDTO fileTargetDTO) {
		// The deploy task must be a DeployTaskImpl, otherwise a ClassCastException is thrown.
		return new FileTargetImpl((DeployTaskImpl) deployTask, fileTargetDTO);
	}

	@Override
	public String getDisplayName() {
		return LookUp.get(ResourceBundle.class).getString("fs.admin.gui.schedule.DeployTaskDialog_LocalFileSystem");
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public <E> E createEditorFactory(Class<E> type, DeployTask deployTask, FileTargetImpl deployTarget) {
		if (type == DeployTargetDialogFactory.class) {
			try {
				final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.FileDeploymentEditorDialog$Factory");
				final DeployTargetDialogFactory value = (DeployTargetDialogFactory) concreteType.getConstructor().newInstance();
				// Target and task are set before the factory is returned, so the caller receives
				// it already bound to both.
				value.setDeployTarget(deployTarget);
				value.setDeployTask(deployTask);
				return type.cast(value);
			} catch (Exception e) {
				// Any failure, including a missing class or one that is not a
				// DeployTargetDialogFactory, ends in the null return below.
				Logging.logError("cannot create gui - " + e, e, getClass());
			}
		}
		return null;
	}
}
