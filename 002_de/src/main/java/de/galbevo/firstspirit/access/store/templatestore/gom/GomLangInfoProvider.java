package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Interface, that provides direct access to language dependent information.
 *
 * @see GomLangInfo
 */
public interface GomLangInfoProvider extends GomElement {

    /**
     * Returns the element, that holds described language infos.
     *
     * @return The language infos.
     */
    @GomDoc( description = "Language-dependent information", since = "3.1" )
    GomLangInfos getLangInfos();


    /**
     * Returns the (language-dependent) label and returns the default label,
     * if no language-dependend is available.
     *
     * @param language The language.
     *
     * @return The label string.
     */
    String label( String language );


    /**
     * Returns the (language-dependent) description and returns the default description,
     * if no language-dependend is available.
     *
     * @param language The language.
     * @return The description string.
     */
    String description( String language );

}
