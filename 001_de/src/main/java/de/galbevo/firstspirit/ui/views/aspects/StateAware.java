package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Allows a view to leave its current state information in order
 * to restore state on import into another view / panel of the
 * same type.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface StateAware {
	/**
	 * {@link AspectType} for this {@link StateAware}.
	 */
	AspectType<StateAware> TYPE = new AspectType<StateAware>() {
	};

	// Returns the state to be restored later through restoreState in another view of the same
	// type.
	Object getState();

	// Must run on the event dispatch thread; returns whether restoring worked, and an unsuitable
	// state may raise IllegalArgumentException.
	@RunsInEDT
	boolean restoreState(Object state) throws IllegalArgumentException;
}
