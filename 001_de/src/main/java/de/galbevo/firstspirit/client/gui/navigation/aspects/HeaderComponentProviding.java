package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import javax.swing.JComponent;

/**
 * This aspect should be implemented by cards that provide a custom component to display in the navigation
 * as header.
 */
public interface HeaderComponentProviding {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<HeaderComponentProviding> TYPE = new AspectType<HeaderComponentProviding>() {
	};

	/**
	 * Returns the component this card provides as header.
	 *
	 * @return the component this card provides as header
	 */
	JComponent getHeaderComponent();

}
