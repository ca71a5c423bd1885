/*
 * Aspect registered under TYPE whose setUp receives a Statusbar to fill with widgets.
 */
package de.galbevo.firstspirit.ui.views.aspects.statusbar;

import de.galbevo.firstspirit.aspects.AspectType;

public interface StatusbarSettingUp
{
	/**
	 * the aspect type
	 */
	AspectType<StatusbarSettingUp> TYPE = new AspectType<StatusbarSettingUp>() {};

	void setUp(Statusbar statusbar);
}
