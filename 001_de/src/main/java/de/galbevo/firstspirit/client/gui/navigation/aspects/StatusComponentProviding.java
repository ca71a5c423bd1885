package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import javax.swing.JComponent;

/**
 * Navigation card content components which implement this aspect show their contents
 * in the status bar if they are visible.
 */
public interface StatusComponentProviding {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<StatusComponentProviding> TYPE = new AspectType<StatusComponentProviding>() {
	};

	/**
	 * Callback method to get the component that is to be used in the <em>StatusBar</em>.
	 *
	 * @return the component to display or <code>null</code> to clear the status bar.
	 */
	JComponent getStatusComponent();

}
