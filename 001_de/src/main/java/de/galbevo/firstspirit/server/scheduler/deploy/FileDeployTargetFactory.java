/*
 * Describes the local file system deploy target: it creates empty FileTargetDTO objects, wraps a
 * DTO and its deploy task in a FileTargetImpl, and supplies a display name from the ResourceBundle
 * and an empty description. Its editor is a dialog factory class loaded by name, built with its
 * no-argument constructor and then given the target and task.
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

public class FileDeployTargetFactory implements DeployTargetFactory<FileTargetDTO, FileTargetImpl>
{
	public Class<FileTargetImpl> getApiType()
	{
		return FileTargetImpl.class;
	}

	public Class<FileTargetDTO> getDtoType()
	{
		return FileTargetDTO.class;
	}

	@Override
	public FileTargetDTO create()
	{
		return new FileTargetDTO();
	}

	@Override
	public FileTargetImpl create(final DeployTask deployTask, final FileTargetDTO fileTargetDTO)
	{
		// The task must be a DeployTaskImpl, as it is cast without a check.
		return new FileTargetImpl((DeployTaskImpl) deployTask, fileTargetDTO);
	}

	public String getDisplayName()
	{
		return LookUp.get(ResourceBundle.class).getString("fs.admin.gui.schedule.DeployTaskDialog_LocalFileSystem");
	}

	public String getDescription()
	{
		return "";
	}

	@Override
	public <E> E createEditorFactory(final Class<E> dialogFactoryType, final DeployTask deployTask, final FileTargetImpl deployTarget)
	{
		// Any other requested type returns null; for this type, any failure while loading,
		// constructing or configuring the dialog factory is logged and also yields null.
		if (dialogFactoryType == DeployTargetDialogFactory.class)
		{
			try
			{

				final Class<?> clazz = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.FileDeploymentEditorDialog$Factory");
				final DeployTargetDialogFactory factory = (DeployTargetDialogFactory) clazz.getConstructor().newInstance();
				// Target and task are set before the factory is returned, so the caller receives
				// one already bound to this target.
				factory.setDeployTarget(deployTarget);
				factory.setDeployTask(deployTask);
				return dialogFactoryType.cast(factory);
			}
			catch (final Exception e)
			{
				Logging.logError("cannot create gui - " + e, e, getClass());
			}
		}
		return null;
	}
}
