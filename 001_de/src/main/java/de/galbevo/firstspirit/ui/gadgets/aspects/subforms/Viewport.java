package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Defines how to handle the view of the {@link SubForm}.
 * <p><b>Topics:</b> I) Readback
 *
 */
public interface Viewport {

	/**
	 * Sets the specified view on this viewport.
	 *
	 * @param viewTypeName name of the view type
	 * @param key          used to focus the content on an element internally
	 * @param view         {@link JComponent} to show inside this viewport
	 */
	void setView(String viewTypeName, Serializable key, JComponent view);

	/**
	 * Changes the visibility of the component showing the view.
	 *
	 * @param visible If <code>true</code>, it gets visible
	 */
	void setVisible(boolean visible);

	/**
	 * Called as a chance to unassigning needed resource.
	 */
	void tearDown();

	/**
	 * Called when user modifications occur.
	 *
	 * @param modified Whether the viewport has been modified
	 */
	void onModification(boolean modified);

	/**
	 * Causes the {@link Viewport} to update its {@link ValueState}.
	 *
	 * @param state New {@link ValueState} to apply
	 */
	void onValidation(ValueState state);

}
