package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import javax.swing.JComponent;

/**
 * This aspect should be implemented by cards that provide a custom component to display in the navigation
 * tab on the top of the navigation panel.
 */
public interface CardHeaderComponentProviding {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<CardHeaderComponentProviding> TYPE = new AspectType<CardHeaderComponentProviding>() {
	};

	/**
	 * Returns the component this card provides as tab header.
	 *
	 * @return the component this card provides as tab header
	 */
	JComponent getCardHeaderComponent();

}
