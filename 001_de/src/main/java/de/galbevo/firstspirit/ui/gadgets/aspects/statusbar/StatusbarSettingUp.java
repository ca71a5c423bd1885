package de.galbevo.firstspirit.ui.gadgets.aspects.statusbar;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect through which a component gets to fill the current statusbar.
 */
public interface StatusbarSettingUp {

	/**
	 * Anonymous subclass gives a unique identity used as the lookup key for this aspect.
	 */
	AspectType<StatusbarSettingUp> TYPE = new AspectType<StatusbarSettingUp>() {
	};

	/**
	 * Allows to setup the current Statusbar.
	 *
	 * @param statusbar The current Statusbar
	 */
	void setUp(Statusbar statusbar);
}
