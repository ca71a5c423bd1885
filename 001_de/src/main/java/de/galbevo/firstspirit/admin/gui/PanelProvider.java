package de.galbevo.firstspirit.admin.gui;

import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Provider for a lazily created user interface component.
 */
public abstract class PanelProvider {

	
	/** The wrapped ui component. */
	protected JComponent _component;

	
	protected abstract void initPanel();

	
	/**
	 * Returns the panel, creating it on first access.
	 */
	public final JComponent getComponent() {
		// The panel is created by initPanel on first access, which must assign _component;
		// otherwise null is returned and creation is retried next time.
		if (_component == null) {
			initPanel();
		}
		return _component;
	}

	
	/**
	 * Returns true if the panel has been created and thus may contain changes. */
	public boolean hasChanged() {
		// Only a created panel counts as changed, so untouched panels are not saved.
		return _component != null;
	}

	
	protected static int computeDefaultLabelWidth() {
		// The width of sixteen 'M' characters in the default label font serves as a standard label
		// width.
		final char[] chars = new char[16];
		Arrays.fill(chars, 'M');
		final String prototype = new String(chars);
		final JLabel comp = new JLabel(prototype);
		final Dimension prefSize = comp.getPreferredSize();
		
		return prefSize.width;
	}

	/**
	 * Called when panel is not needed anymore
	 */
	public void tearDown() {
	}

}
