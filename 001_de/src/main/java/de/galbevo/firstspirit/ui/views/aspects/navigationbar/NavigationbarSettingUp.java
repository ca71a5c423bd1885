package de.galbevo.firstspirit.ui.views.aspects.navigationbar;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect through which a view or control fills in the navigation bar it is given.
 */
public interface NavigationbarSettingUp
{
	/**
	 * the aspect type
	 */
	AspectType<NavigationbarSettingUp> TYPE = new AspectType<NavigationbarSettingUp>() {};

	/**
	 * Receives the bar to fill; items and buttons appear in the order they are added.
	 */
	void setUp(Navigationbar navigationbar);
}
