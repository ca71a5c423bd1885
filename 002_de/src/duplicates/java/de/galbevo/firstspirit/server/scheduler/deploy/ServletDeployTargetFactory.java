/*
 * Deploy-target factory for targets reached through a deployment servlet. create() yields an empty
 * ServletTargetDTO, and create(task, dto) wraps it in a ServletTargetImpl owned by the deploy
 * task. When a DeployTargetDialogFactory is requested, the servlet editor factory is loaded by
 * name, given the target and task, and returned; errors are logged and null is returned.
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

public class ServletDeployTargetFactory implements DeployTargetFactory<ServletTargetDTO, ServletTargetImpl> {
	@Override
	public Class<ServletTargetImpl> getApiType() {
		return ServletTargetImpl.class;
	}

	@Override
	public Class<ServletTargetDTO> getDtoType() {
		return ServletTargetDTO.class;
	}

	@Override
	public ServletTargetDTO create() {
		return new ServletTargetDTO();
	}

	@Override
	public ServletTargetImpl create(DeployTask deployTask, ServletTargetDTO servletTargetDTO) {
		// The deploy task has to be a DeployTaskImpl, or a ClassCastException is raised.
		return new ServletTargetImpl((DeployTaskImpl) deployTask, servletTargetDTO);
	}

	@Override
	public String getDisplayName() {
		return LookUp.get(ResourceBundle.class).getString("fs.admin.gui.schedule.DeployTaskDialog_ViaDeploymentServlet");
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public <E> E createEditorFactory(Class<E> type, DeployTask deployTask, ServletTargetImpl deployTarget) {
		if (type == DeployTargetDialogFactory.class) {
			try {
				final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ServletDeploymentEditorDialog$Factory");
				final DeployTargetDialogFactory value = (DeployTargetDialogFactory) concreteType.getConstructor().newInstance();
				// The target and the task are attached before the factory leaves this method, so a
				// caller never gets an unbound factory.
				value.setDeployTarget(deployTarget);
				value.setDeployTask(deployTask);
				return type.cast(value);
			} catch (Exception e) {
				// Any failure in loading, constructing or casting the factory is logged, and
				// control falls through to return null.
				Logging.logError("cannot create gui - " + e, e, getClass());
			}
		}
		return null;
	}
}
