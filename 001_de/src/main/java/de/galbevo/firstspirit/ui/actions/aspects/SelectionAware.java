/*
 * Declares an ActionGroup aspect that returns a selected Item; TYPE is its key in an
 * ActionGroupAspectMap, whose get casts the stored object to SelectionAware.
 */
package de.galbevo.firstspirit.ui.actions.aspects;

import de.galbevo.firstspirit.ui.actions.Item;

public interface SelectionAware {
	
	//~ Static fields/initializers -------------------------------------------------------------------------------------
	
	public static final ActionGroupAspectType<SelectionAware> TYPE = ActionGroupAspectType.create(SelectionAware.class);
	
	//~ Methods --------------------------------------------------------------------------------------------------------
	
	public Item getSelectedItem();
}
