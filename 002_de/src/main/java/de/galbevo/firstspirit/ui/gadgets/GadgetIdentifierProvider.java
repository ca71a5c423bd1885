package de.galbevo.firstspirit.ui.gadgets;

/**
 * Implementiere diese Schnittstelle, um anzugeben unter welcher Schlüsselkombination der
 * {@link Gadget GUI-Baustein} nach seiner Erzeugung verfügbar sein soll.
 *
 * @see GadgetIdentifier
 */
public interface GadgetIdentifierProvider
{
	/**
	 * Ruft den Identifikator des {@link GadgetIdentifierProvider}s ab.
	 */
	GadgetIdentifier getIdentifier();
}
