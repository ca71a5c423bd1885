/*
 * Declares an Action aspect that reports a selected icon, a selection state and whether it can be
 * toggled; TYPE keys its implementation in an ActionAspectMap.
 */
package de.galbevo.firstspirit.ui.actions.aspects;

import javax.swing.Icon;

public interface Selectable {
	
	//~ Static fields/initializers -------------------------------------------------------------------------------------
	
	public static final ActionAspectType<Selectable> TYPE = ActionAspectType.create(Selectable.class);
	
	//~ Methods --------------------------------------------------------------------------------------------------------
	
	public Icon getSelectedIcon();
	
	public boolean isSelected();
	
	public boolean isTogglable();
}
