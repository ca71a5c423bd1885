package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Da es nur einen Globalstore im Projekt geben kann, ist dieser unter
 * 
 * <pre>
 * Project p;
 * 
 * GlobalStoreRoot glob = p.getSpecialist(Store.TYPE).getStoreRoot(Store.Type.GLOBALSTORE);
 * </pre>
 * 
 * erreichbar.
 */
public interface GlobalStoreRoot extends Store{
	
	/**
	 * Holt alle Seiten (an allen Zugängen) die ein bestimmtes Element verwenden.
	 * @param element Element (mediaFolder, storeFolder, template, pageRefTemplate, tableTemplate oder medienAsssoziationsObjekt).
	 * @return Array der Seiten
	 * @deprecated
	 */
	@Deprecated
	GCAPage[] getAllPages(StoreElement element);

	
	/**
	 *	Liefert die Konfiguration der Seiteneigenschaften
	 * @return ProjectProperties
	 */
	ProjectProperties getProjectProperties();

	/**
	 *	Liefert die globalen Einstellungen zur Url-Generierung
 	 * @return URLProperties
	 */
	URLProperties getUrlProperties();

	/**
	 * Liefert zu einem Referenznamen ein {@link GCAPage} zurück.
	 * 
	 * @param name
	 *            Referenzname einer {@link GCAPage}.
	 * @return Die gefundene {@link GCAPage}.
	 */
	GCAPage getGcaByName(String name);
	
	/** 
	 * Liefert das RootElement des globalen Bereichs
	 * @return GlobalContentArea
	 */
	GlobalContentArea getGlobalContentArea();

	
}
