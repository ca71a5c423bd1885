/*
 * Callback through which a sign table reports its newly selected character.
 */
package de.galbevo.firstspirit.client.gui.util.specialsign;

public interface SelectionListener {
	void selectionChanged(Character character);
}
