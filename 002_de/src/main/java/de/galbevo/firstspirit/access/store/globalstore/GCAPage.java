package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;

/**
 * Die Klasse GCAPage (Global Content Area) stellt die Knoten im globalen Bereich dar (z.B. für die
 * User-Konfiguration).
 *  
 * Jeder GCAPage ist entweder dem Redakteur oder den Prüfungen ({@link #isTranslated(Language)} = true) zugeordnet.
 * Ist er dem Redakteur zugordnet, dann wird er immer für die Default-Sprache redaktionell gespeichert. Ist er
 * Prüfungen zugeordnet, dann kann er in verschiedenen Sprachen den Prüfungen zugeordnet sein.
 * Die Ordner sind keine globalen Elemente und werden als normale Ordner behandelt.
 *
 */
public interface GCAPage extends Page {

	/**
	 * Pages here live in the global store, so their uid type is GLOBALSTORE. This field hides any
	 * UID_TYPE inherited from Page; pass GCAPage.UID_TYPE together with the uid when looking a
	 * page up by uid.
	 */
	IDProvider.UidType UID_TYPE = IDProvider.UidType.GLOBALSTORE;
	
	/**
	 * Liefert <code>true</code> zurück, wenn der {@link GCAPage} explizit der übergebenen Sprache
	 * zugeordnet wurde.
	 * 
	 * @param lang
	 *            Eine Sprache des Projektes.
	 * @return true, wenn der {@link GCAPage} der übergebenen Sprache zugeordnet wurde sonst false.
	 */
	@Override
	boolean isTranslated(Language lang);
	
	
	/**
	 * Ordnet den {@link GCAPage} der übergebenen Sprache zu. Es wird immer redaktionell gespeichert.
	 * 
	 * @throws IllegalArgumentException
	 *             wenn eine unbekannte Sprache übergeben wird.
	 */
	@Override
	void addTranslated(Language lang);
	
	
	/**
	 * Entfernt den {@link GCAPage} von der übergebenen Sprache. Es wird immer redaktionell gespeichert.
	 * 
	 * @throws IllegalArgumentException
	 *             wenn eine unbekannte Sprache übergeben wird.
	 */
	@Override
	void removeTranslated(final Language lang);


}
