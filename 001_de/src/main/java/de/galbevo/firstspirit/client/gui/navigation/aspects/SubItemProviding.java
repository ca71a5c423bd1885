package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.ui.register.RegisterCardContext;

import java.util.List;

/**
 * Navigation cards that implement this aspect should provide a list of {@link de.galbevo.firstspirit.client.ui.register.RegisterCardContext CardContext} instances.
 */
public interface SubItemProviding {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<SubItemProviding> TYPE = new AspectType<SubItemProviding>() {
	};

	/**
	 * Obtains the list of subitems this {@link de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration NavigationCardConfiguration} wants to display in the navigation.
	 *
	 * @return a list of CardContexts to display in the navigation.
	 */
	List<RegisterCardContext> getSubItems();

}
