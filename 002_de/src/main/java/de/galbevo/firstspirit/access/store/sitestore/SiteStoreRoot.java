package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Provides access to the top level structure of a site store.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.SiteStore#getRoot()
 * @see StoreElement#getParent()
 * @see StoreElement#getSubType()
 * @see de.galbevo.firstspirit.access.project.Project#getSiteStore()
 */
public interface SiteStoreRoot extends SiteStoreFolder, Store {
    /**
     * Returns the keywords defined for this page.
     *
     * @return a String with the keywords
     */
    String getKeyWords();

    /**
     * Returns the keywords defined for this page.
     * You can get the language in order to get a language-dependant value.
     *
     * @param lang The language to get the keywords for
     * @return a String with the keywords for the given language
     */
    String getKeyWords(Language lang);

    /**
     * Sets the keywords for the given language.
     *
     * @param keywords         the keywords
     * @param language the language to associate the keywords with
     */
    void setKeyWords(String keywords, Language language);

    /**
     * Sets the keywords for the master language.
     *
     * @param keywords         the keywords
     */
    void setKeyWords(String keywords);

    /**
     * Get the stored url.
     *
     * @param lang the language
     * @param ts the templateset
     * @return the stored url, null if no url is stored
     */
    @Override
    String getStoredUrl(Language lang, TemplateSet ts);

}
