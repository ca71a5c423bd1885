package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.LockMediator;

import javax.swing.Icon;

/**
 * A factory for creating {@link Control}s.
 * <p/>
 * A control factory is responsible for handling and supplying (generic) information about the types of models it
 * may transform into a control. This primarily includes the creation of a new control instance using a model.
 *
 * @param <M> The type of model the created control will display.
 */
public interface ControlFactory<M>
{

	/**
	 * Returns the icon that should be used for the given model.
	 *
	 * @param model The model to display the icon for.
	 *
	 * @return The icon to use for the given model.
	 */
	Icon getIcon(final M model);

	/**
	 * Returns the name, a control for the given model would have.
	 *
	 * @param model  The model, the display name is requested for.
	 * @param broker A broker used to retrieve the data required for the given model.
	 *
	 * @return The name to be set on a control for the given model.
	 */
	String getDisplayName(final M model, final SpecialistsBroker broker);

	/**
	 * Creates a new control for the given model using the given control context.
	 * <p/>
	 * Note that the control context must have been constructed for the given model.
	 *
	 * @param model   The model to retrieve the displayed data from.
	 * @param context A context for creating the control.
	 *
	 * @return The created control.
	 */
	Control create(final M model, final ControlContext context);

	/**
	 * Creates a new lock mediator for the given model.
	 *
	 * @param model           The model a new lock mediator shall be created for.
	 * @param sourceSpecialist The source specialist for the {@link LockMediator} to create.
	 *
	 * @return A new {@link LockMediator} for the given model.
	 */
	LockMediator createLockMediator(final M model, final SpecialistsBroker sourceSpecialist);

	/**
	 * Determines the {@link SpecialistsBroker} used for the given model.
	 *
	 * @param model           The model a specialists broker shall be acquired from.
	 * @param sourceSpecialist    A specialists broker to create the new specialists broker for the model from.
	 *
	 * @return The new specialists broker.
	 */
	SpecialistsBroker determineSpecialistsBroker(final M model, final SpecialistsBroker sourceSpecialist);
}
