package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;

import java.util.Collection;
import java.util.List;

/**
 * Das Interface für die Settings der Url-Generierungen
 */
public interface URLProperties extends IDProvider, RootFolder {

	/**
	 * Liefert die URL zum ContentProducer an einem Zugang.
	 * @param producer Seite, deren Url angezeigt werden soll
	 * @param language Sprache, für die die Url angezeigt werden soll
	 * @param templateSet Zugang
	 * @param access Zugang, unter dem die URL zusammengebaut werden soll
	 * @return die URL
	 */
	String getStoredUrl(ContentProducer producer, Language language, TemplateSet templateSet, Object access);

	/**
	 * Setzt die URL, die zu dieser Seite und dem übergebenen Zugang und der übergebenen Sprache
	 * verwendet werden soll.
	 * @param url die neue url
	 * @param producer Seite, deren Url gesetzt werden soll
	 * @param language Sprache, für die die Url gesetzt werden soll
	 * @param templateSet Zugang
	 * @param access Zugang, unter dem die URL zusammengebaut werden soll
	 */
	void setStoredUrl(String url, ContentProducer producer, Language language, TemplateSet templateSet, Object access);

	/**
	 * Liest die zusätzlichen Urls, die im Editor für diese Seite&Zugang&Sprache eingetragen wurden.
	 * @param producer ContentProducer
	 * @param language Language, for which the alternative urls should be returned
	 * @param templateSet Zugang
	 * @return die alternativen Urls
	 */
	List<String> getAlternativeUrls(ContentProducer producer, Language language, TemplateSet templateSet);

	/**
	 * Speichert die zusätzlichen Urls, die im Editor für diese Seite&Zugang&Sprache eingetragen werden.
	 * @param urls die alternativen Urls
	 * @param producer Seite, deren alternative Urls gespeichert werden sollen
	 * @param language Sprache, für die die alternativen Urls gespeichert werden sollen
	 * @param templateSet Zugang, für den die alternativen Urls gespeichert werden sollen
	 */
	void setAlternativeUrls(Collection<String> urls, ContentProducer producer, Language language, TemplateSet templateSet);
	
	
	/**
	 * Gets (static) url/uri of the given SiteStoreFolder
	 * @param folder SiteStoreFolder
	 * @param language Language, for which the url should be returned
	 * @param templateSet Zugang
	 * @return url/uri
	 */
	String getStoredUrl(SiteStoreFolder folder, Language language, TemplateSet templateSet);
	
	/**
	 * Sets (static) url/uri to SiteStoreFolder
	 * @param url url/uri
	 * @param folder SiteStoreFolder
	 * @param language Sprache
	 * @param templateSet Zugang
	 */
	void setStoredUrl(String url, SiteStoreFolder folder, Language language, TemplateSet templateSet);
	
	/**
	 * Gets (static) url/uri of the given MediaFolder
	 * @param folder MediaFolder
	 * @param language Sprache
	 * @return url/uri
	 */
	String getStoredUrl(MediaFolder folder, Language language);
	
	/**
	 * Sets (static) url/uri to MediaFolder
	 * @param url url/uri
	 * @param folder MediaFolder
	 * @param language Sprache
	 */
	void setStoredUrl(String url, MediaFolder folder, Language language);
	
	/**
	 * Gets (static) url/uri of the given Media
	 * @param media Media
	 * @param language Sprache
	 * @param resolution Auflösung
	 * @return url/uri
	 */
	String getStoredUrl(Media media, Language language, Resolution resolution);
	
	/**
	 * Sets (static) url/uri to Media.
	 * @param url url/uri
	 * @param media Media
	 * @param language Sprache
	 * @param resolution Auflösung
	 */
	void setStoredUrl(String url, Media media, Language language, Resolution resolution);

	/**
	 * Setzt die gespeicherten Urls des übergebenen Elements zurück.
	 * @param page Element, dessen Urls zurückgesetzt werden sollen
	 */
	int resetStoredUrls(IDProvider page);

}
