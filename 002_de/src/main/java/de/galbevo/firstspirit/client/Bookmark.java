package de.galbevo.firstspirit.client;

import java.io.Serializable;

/**
 * Dieses Interface beschreibt ein Lesezeichen.
 *
 * @deprecated
 */
@Deprecated
public interface Bookmark extends Serializable
{
	/**
	 * Ermittelt die Beschreibung des Lesezeichens.
	 *
	 * @return Beschreibung des Lesezeichens oder null
	 */
	String getDescription();

	/**
	 * Ermittelt den Namen des aktiven View-Tabs.
	 *
	 * @return Name des View-Tabs oder null
	 */
	String getActiveViewTabName();

	/**
	 * Ermittelt den Identifikator des verknüpften Elements.
	 *
	 * @return Identifikator des Elements oder null
	 */
	Long getElementId();

	/**
	 * Setzt den Identifikator des verknüpften Elements.
	 *
	 * @param id Identifikator des Elements
	 */
	void setElementId( Long id );

	/**
	 * Setzt die Beschreibung des Lesezeichens.
	 *
	 * @param description Beschreibung des Lesezeichens
	 */
	void setDescription( String description );
}
