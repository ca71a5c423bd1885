package de.galbevo.firstspirit.client.gui;

/**
 * Listener für Veränderungen an Formularelementen.
 */
public interface MultiSourceModificationListener {
	/**
	 * This is called with the form whose element modification state changed.
	 */
	void onModification(MultiSourceModificationAware event);
}
