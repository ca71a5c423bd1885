package de.galbevo.firstspirit.ui.gadgets.swing;

import java.awt.Point;

/**
 * Defines a visualizer for all Swing based gadgets.
 */
public interface SwingGadgetVisualizer {
	/**
	 * Sets the entitled gadget on top.
	 *
	 * @param gadget The entitled gadget
	 */
	public void setToFront(SwingGadget gadget);

	/**
	 * Scrolls the visualizer to the view of the given gadget.
	 *
	 * @param gadget The entitled gadget
	 */
	public void scrollToView(SwingGadget gadget);

	/**
	 * Returns the current position of the given gadget
	 *
	 * @param gadget The entitled gadget
	 *
	 * @return Current position of the entitled gadget.
	 */
	public Point getLocation(SwingGadget gadget);

	/**
	 * Changes the visibility of the given gadget.
	 *
	 * @param gadget  The gadget to be changed
	 * @param visible The visibility
	 */
	public void setVisible(SwingGadget gadget, boolean visible);
}
