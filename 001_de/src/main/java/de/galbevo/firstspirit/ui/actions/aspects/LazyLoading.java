/*
 * Declares an ActionGroup aspect with a single load method; TYPE is its key for storing and
 * retrieving an implementation in an ActionGroupAspectMap.
 */
package de.galbevo.firstspirit.ui.actions.aspects;

public interface LazyLoading {
	
	//~ Static fields/initializers -------------------------------------------------------------------------------------
	
	public static final ActionGroupAspectType<LazyLoading> TYPE = ActionGroupAspectType.create(LazyLoading.class);
	
	//~ Methods --------------------------------------------------------------------------------------------------------
	
	public void load();
}
