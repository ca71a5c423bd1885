package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.model.ActionsModel;

import java.util.NoSuchElementException;

/**
 * The ActionAgent provides methods for creating {@link de.galbevo.firstspirit.ui.actions.Action}s.
 *
 * <p>To obtain an instance, use
 * <pre>
 * actionAgent = {@link de.galbevo.firstspirit.agency.SpecialistsBroker}.{@link SpecialistsBroker#requestSpecialist(SpecialistType) requestSpecialist}({@link #TYPE ActionAgent.TYPE});
 * </pre>
 * </p>
 */
public interface ActionAgent {
	/**
	 * Anonymous subclass so the generic argument is kept at runtime; equality between types relies
	 * on this constant being shared.
	 */
	SpecialistType<ActionAgent> TYPE = new SpecialistType<ActionAgent>(null){};

	/**
	 * Loads the action definitions from {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel} and registers 
	 * these with the application.
	 *
	 * @param model
	 *            the model
	 * @param specialistsBroker
	 *            the specialists broker
	 * @see de.galbevo.firstspirit.agency.SpecialistsBroker
	 */
    void load(ActionsModel model, SpecialistsBroker specialistsBroker);

	/**
	 * Creates an action group from the factories tracked by this instance's {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel}.
	 * @param actionGroupId
	 *            The ID of the action group
	 * @param contextProvider
	 *            The {@link de.galbevo.firstspirit.ui.actions.ActionContext} of the action group
	 * @return the created action group
	 * @throws NoSuchElementException
	 *             if the action group cannot be found in the {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel}
	 * @see #createActionGroup(String, ActionContext, boolean)
	 */
	ActionGroup createActionGroup(String actionGroupId, ActionContext contextProvider) throws NoSuchElementException;

	/**
	 * Creates an action group from the factories tracked by this instance's
	 * {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel}.
	 *
	 * @param actionGroupId
	 *            The ID of the action group
	 * @param contextProvider
	 *            The {@link ActionContext} of the action group
	 * @param updateSynchronous
	 *            If <code>true</code>, the generated {@link ActionGroup} is updated immediately
	 *            on a context change. If <code>false</code>, the update is scheduled for later execution
	 * @return the created action group
	 * @throws NoSuchElementException
	 *             if the action group cannot be found in the
	 *             {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel}
	 */
	ActionGroup createActionGroup(String actionGroupId, ActionContext contextProvider, boolean updateSynchronous)
			throws NoSuchElementException;

	/**
	 * Creates an action from the factories tracked by this instance's {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel}.
	 * @param actionId
	 *            The ID of the action
	 * @param contextProvider
	 *            The {@link de.galbevo.firstspirit.ui.actions.ActionContext} of the action
	 * @return the created action 
	 * @throws NoSuchElementException
	 *             if the action cannot be found in the {@link de.galbevo.firstspirit.ui.actions.model.ActionsModel}
	 */
    Action createAction(String actionId, ActionContext contextProvider) throws NoSuchElementException;

	/**
	 * Obtains the identifier this instance knows to refer to the given {@code item}, if any.
	 * This will typically be the string identifier that was used to create it.
	 *
	 * @param item
	 *            the item to get the identifier for
	 * @return
	 *            the identifier, or {@code null}
	 */
	String getIdentifier(Item item);

	/**
	 * Obtains the primary keyboard shortcut registered for the given action, if any.
	 *
	 * @param action
	 *            the action to determine the keyboard shortcut for.
	 *            Must have been obtained by {@link #createAction(String, ActionContext)}.
	 *
	 * @return The primary keyboard shortcut, or {@code null} if none was defined.
	 */
    KeyboardShortcut getPrimaryKeyboardShortcut(Action action);
}
