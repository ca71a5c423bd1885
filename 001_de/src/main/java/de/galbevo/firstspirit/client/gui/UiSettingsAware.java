package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Defines the type of an aspect that adopts values and states according to changed
 * ui-settings such as the display language.
 */
public interface UiSettingsAware {

	/**
	 * this is the {@link AspectType} that must be used to register UiSettingsAware aspects
	 */
	AspectType<UiSettingsAware> TYPE = new AspectType<UiSettingsAware>() {};

	/**
	 * Called when the display language has changed.
	 */
	void onDisplayLanguageChange();
}
