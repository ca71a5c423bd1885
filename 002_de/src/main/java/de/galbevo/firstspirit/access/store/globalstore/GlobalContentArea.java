package de.galbevo.firstspirit.access.store.globalstore;

/**
 * Der globale Bereich, der seine globalen Elemente direkt beinhaltet.
 *
 */
public interface GlobalContentArea extends GCAFolder,
		RootFolder {

	/**
	 * Setzen of Name der GloacContentArea wird nicht unterstützt
	 * Exception wird geworfen
	 */
	@Override
	public void setName(String name);
}
