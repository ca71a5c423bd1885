/*
 * Describes the FTP deploy target: it creates empty FtpTargetDTO objects, pairs a DTO with its
 * deploy task in an FtpTargetImpl, and gives a display name from the ResourceBundle with an empty
 * description. The editor is a dialog factory loaded by class name, created through its
 * no-argument constructor and then bound to the target and task.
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

public class FtpDeployTargetFactory implements DeployTargetFactory<FtpTargetDTO, FtpTargetImpl>
{
	public Class<FtpTargetImpl> getApiType()
	{
		return FtpTargetImpl.class;
	}

	public Class<FtpTargetDTO> getDtoType()
	{
		return FtpTargetDTO.class;
	}

	@Override
	public FtpTargetDTO create()
	{
		return new FtpTargetDTO();
	}

	@Override
	public FtpTargetImpl create(final DeployTask deployTask, final FtpTargetDTO ftpTargetDTO)
	{
		// The task must be a DeployTaskImpl, since the cast is unchecked.
		return new FtpTargetImpl((DeployTaskImpl) deployTask, ftpTargetDTO);
	}

	public String getDisplayName()
	{
		return LookUp.get(ResourceBundle.class).getString("fs.admin.gui.schedule.DeployTaskDialog_ViaFtp");
	}

	public String getDescription()
	{
		return "";
	}

	@Override
	public <E> E createEditorFactory(final Class<E> dialogFactoryType, final DeployTask deployTask, final FtpTargetImpl deployTarget)
	{
		// Other requested types get null; for this type, a missing class, a missing no-argument
		// constructor or a failed cast is logged and also returns null.
		if (dialogFactoryType == DeployTargetDialogFactory.class)
		{
			try
			{
				final Class<?> clazz = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.FtpDeploymentEditorDialog$Factory");
				final DeployTargetDialogFactory factory = (DeployTargetDialogFactory) clazz.getConstructor().newInstance();
				// The factory is configured with target and task before being cast and returned.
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
