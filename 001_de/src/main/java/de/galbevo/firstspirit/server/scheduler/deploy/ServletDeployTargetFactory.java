/*
 * Describes the deployment servlet target: it creates empty ServletTargetDTO objects, pairs a DTO
 * with its deploy task in a ServletTargetImpl, and provides a display name from the ResourceBundle
 * and an empty description. Its editor dialog factory is loaded by class name, created with its
 * no-argument constructor and then bound to the target and task.
 */
package de.galbevo.firstspirit.server.scheduler.deploy;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.admin.DeployTaskImpl;
import de.galbevo.firstspirit.admin.ServletTargetImpl;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.DeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.ServletTargetDTO;

import java.util.ResourceBundle;

public class ServletDeployTargetFactory implements DeployTargetFactory<ServletTargetDTO, ServletTargetImpl>
{
	public Class<ServletTargetImpl> getApiType()
	{
		return ServletTargetImpl.class;
	}

	public Class<ServletTargetDTO> getDtoType()
	{
		return ServletTargetDTO.class;
	}

	@Override
	public ServletTargetDTO create()
	{
		return new ServletTargetDTO();
	}

	@Override
	public ServletTargetImpl create(final DeployTask deployTask, final ServletTargetDTO deployTargetDTO)
	{
		// The task must be a DeployTaskImpl, as it is cast without a check.
		return new ServletTargetImpl((DeployTaskImpl) deployTask, deployTargetDTO);
	}

	public String getDisplayName()
	{
		return LookUp.get(ResourceBundle.class).getString("fs.admin.gui.schedule.DeployTaskDialog_ViaDeploymentServlet");
	}

	public String getDescription()
	{
		return "";
	}

	@Override
	public <E> E createEditorFactory(final Class<E> dialogFactoryType, final DeployTask deployTask, final ServletTargetImpl deployTarget)
	{
		// Requests for any other type return null; for this type, every failure while creating or
		// configuring the dialog factory is logged and null is returned.
		if (dialogFactoryType == DeployTargetDialogFactory.class)
		{
			try
			{
				final Class<?> clazz = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ServletDeploymentEditorDialog$Factory");
				final DeployTargetDialogFactory factory = (DeployTargetDialogFactory) clazz.getConstructor().newInstance();
				// Both setters run before the cast, so a returned factory is always bound to this
				// target and task.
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
