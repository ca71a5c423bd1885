/*
 * Declares an ActionGroup aspect that acts on an Event; TYPE is the key under which an
 * ActionGroupAspectMap stores an implementation and casts it back.
 */
package de.galbevo.firstspirit.ui.actions.aspects;

import de.galbevo.firstspirit.ui.actions.Event;

public interface Performable {
	
	//~ Static fields/initializers -------------------------------------------------------------------------------------
	
	public static final ActionGroupAspectType<Performable> TYPE = ActionGroupAspectType.create(Performable.class);
	
	//~ Methods --------------------------------------------------------------------------------------------------------
	
	public void perform(final Event event);
}
