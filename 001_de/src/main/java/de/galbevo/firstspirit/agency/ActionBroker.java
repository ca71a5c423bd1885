package de.galbevo.firstspirit.agency;

import javax.swing.Action;

/**
 * An ActionBroker grants access to the actions model.
 */
public interface ActionBroker {
	SpecialistType<ActionBroker> TYPE = new SpecialistType<ActionBroker>(null){};

	/**
	 * Gives access to one action of the actions model by its id.
	 */
	Action getAction(String id);
	/**
	 * Same lookup as getAction, for tree actions.
	 */
	Action getTreeAction(String id);
}
