package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.admin.AbstractDeployTarget;

/**
 * A factory interface for creating
 * {@linkplain de.galbevo.firstspirit.access.schedule.DeployTarget}s.
 *
 */
public interface DeployTargetFactory<DTO extends DeployTargetDTO, T extends AbstractDeployTarget> {

	/**
	 * Returns the type of deployment target that can be created by this factory.
	 *
	 * @return The class object for the deploy target.
	 */
	Class<T> getApiType();

	/**
	 * Returns the type of {@linkplain DeployTargetDTO} that this factory supports.
	 *
	 * @return The class object for the DTO class.
	 */
	Class<DTO> getDtoType();

	/**
	 * Creates an empty new DTO.
	 *
	 * @return An empty (but valid) DTO.
	 */
	DTO create();

	/**
	 * Creates a new deploy target instance.
	 *
	 * @param deployTask The deploy task for which the target is created.
	 * @param dto The {@linkplain DeployTargetDTO} holding the target data.
	 * @return The deploy target instance.
	 */
	T create(DeployTask deployTask, DTO dto);

	/**
	 * Returns the display name of the deploy target type.
	 *
	 * @return The display name.
	 */
	String getDisplayName();

	/**
	 * Returns the description of the deploy target type.
	 *
	 * @return The description.
	 */
	String getDescription();

	/**
	 * Creates editor for deploy target of appropriate type.
	 *
	 * @param <E> the editor factory type.
	 * @param editorFactoryType the editor factory type (class object).
	 * @param deployTask the deploy task related to the deploy target
	 * @param deployTarget the deploy target to edit
	 *
	 * @return the editor factory.
	 */
	<E> E createEditorFactory(Class<E> editorFactoryType, DeployTask deployTask, T deployTarget);
}
