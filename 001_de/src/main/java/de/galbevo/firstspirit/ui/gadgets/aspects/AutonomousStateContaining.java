package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.ShowingListener;

/**
 * Interface used to specify that the implementing <code>Gadget</code> maintains its own state which should be persisted.
 * </p>
 * The {@link #setShowingListener(ShowingListener)} method is called by the <code>GadgetAssembly</code>
 * </p>
 * when the gadget is shown. The <code>AutonomousStateContaining#persistAutonomousState()</code> method is called
 * when the current form was stored by the user.
 *
 */
public interface AutonomousStateContaining {

	/**
	 * Aspect type of trait <code>AutonomousStateContaining</code>
	 */
	AspectType<AutonomousStateContaining> TYPE = new AspectType<AutonomousStateContaining>() {};

	/**
	 * Is invoked when the associated form is stored by the user.
	 */
	void persistAutonomousState();

	/**
	 * Set the show listener to this gadget
	 * @param listener where gadget can show the ui
	 */
	void setShowingListener(ShowingListener listener);
}
