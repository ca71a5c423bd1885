package de.galbevo.firstspirit.client;

/**
 * Dieses Interface markiert ein Fenster, welches den close-Vorgang steuern und sich auf das spätere Schliessen
 * vorbereiten kann.
 *
 */
public interface ClosableWindow {

	/**
	 * Aktion beim Schliessen des Projektes ausführen
	 */
	void fireProjectIsClosing();
}
