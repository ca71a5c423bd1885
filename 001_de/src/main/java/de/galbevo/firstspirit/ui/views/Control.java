package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.aspects.Aspectable;

import java.util.Collection;

import javax.swing.Icon;

/**
 * An object capable of creating a display for a given f.e. data store node using a view hierarchy.
 * <p/>
 * A control handles the model for the data to display in a given display format f.e. dialog- or list representation
 * of a content element. It provides an aspect mechanism to query specialized functionality from the underlying
 * view hierarchy.
 * <p/>
 * Implementers may use the {@link ControlContext} the control is created with to access the information required
 * for the model data, e.g. its {@link ControlContext#getLockMediator() lock mediator}.
 */
public interface Control extends
						 Aspectable
{

	/**
	 * Returns the icon to use for this control's views.
	 */
	Icon getIcon();

	/**
	 * Returns a human-readable, presentable name for this control.
	 */
	String getDisplayName();

	/**
	 * Returns the view hierarchy for the handled model data.
	 *
	 * @return A view hierarchy.
	 */
	Collection<? extends View> getViews();

}
