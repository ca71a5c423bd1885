/*
 * Aspect registered under TYPE whose setUp receives a Toolbar to add buttons to.
 */
package de.galbevo.firstspirit.ui.views.aspects.toolbar;

import de.galbevo.firstspirit.aspects.AspectType;

public interface ToolbarSettingUp
{
	/**
	 * the aspect type
	 */
	AspectType<ToolbarSettingUp> TYPE = new AspectType<ToolbarSettingUp>() {};

	void setUp(Toolbar toolbar);
}
