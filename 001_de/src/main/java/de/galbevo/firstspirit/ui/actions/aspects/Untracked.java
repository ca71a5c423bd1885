/*
 * A method-less Action aspect: an object stored under TYPE in an ActionAspectMap marks an Action
 * by its presence alone.
 */
package de.galbevo.firstspirit.ui.actions.aspects;

public interface Untracked {
	
	//~ Static fields/initializers -------------------------------------------------------------------------------------
	
	public static final ActionAspectType<Untracked> TYPE = ActionAspectType.create(Untracked.class);
}
