/*
 * A JPanel whose isOpaque always reports true, whatever setOpaque was given.
 */
package de.galbevo.firstspirit.common.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that is always opaque.
 */
public class OpaquePanel extends JPanel {
	public OpaquePanel() {
		super();
	}

	public OpaquePanel(final boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	@SuppressWarnings({"SameParameterValue"})
	public OpaquePanel(final LayoutManager layout) {
		super(layout);
	}

	public OpaquePanel(final LayoutManager layout, final boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	/**
	 * Overriding the getter rather than calling setOpaque means a later setOpaque(false) has no
	 * effect on painting.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}
}
