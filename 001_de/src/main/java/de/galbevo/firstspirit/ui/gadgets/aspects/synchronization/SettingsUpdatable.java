package de.galbevo.firstspirit.ui.gadgets.aspects.synchronization;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

/**
 * Defines the settings adoption mechanism for interactions without direct communication.<br>
 * <br>
 * <b>Topics:</b>
 * I) Create, II) Adopt
 */
public interface SettingsUpdatable {

	/**
	 * {@link AspectType} value to be referenced in {@link de.galbevo.firstspirit.aspects.AspectsProvider}.
	 */
	AspectType<SettingsUpdatable> TYPE = new AspectType<SettingsUpdatable>() {};



	/**
	 * Gives this gadget the host whose updateSettings call later leads to adoptSettings.
	 */
	void setSettingsUpdateHost(SettingsUpdateHost updateHost);


	/**
	 * Called in case of {@link SettingsUpdateHost#updateSettings()}.
	 *
	 * @param source The gadget delivering new values
	 */
	void adoptSettings(SwingGadget source);

}
