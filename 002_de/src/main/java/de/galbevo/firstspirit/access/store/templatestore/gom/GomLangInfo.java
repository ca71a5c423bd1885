package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Implied;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.common.text.LanguageAbbreviation;

/**
 * Base interface of an elements of the <code>GomLangInfos</code> list.
 *
 * @since 3.1
 */
@GomDoc( description = "Language dependent information", since = "3.1" )
public interface GomLangInfo extends GomElement {

    /**
     * Sets the language of the information.
     *
     * @param lang The language abbreviation.
     */
    void setLang( LanguageAbbreviation lang );


    /**
     * Returns the language of the information.
     *
     * @return The language abbreviation.
     */
    @GomDoc( description = "Language of stored information", since = "3.1" )
    @Mandatory
    @Implied( "*" )
    LanguageAbbreviation getLang();


    /**
     * Sets the default label.
     *
     * @param label The label.
     */
    void setLabel( String label );


    /**
     * Returns the default label.
     *
     * @return The label.
     */
    @GomDoc( description = "Label for being displayed", since = "3.1" )
    @Implied
    String getLabel();


    /**
     * Sets the default description.
     *
     * @param description The description.
     */
    void setDescription( String description );


    /**
     * Returns the default description.
     *
     * @return The description.
     */
    @GomDoc( description = "Description for being displayed", since = "3.1" )
    String getDescription();


    /**
     * Clones the {@code GomLangInfo}. Adds missing information with values from the provided {@code GomLangInfo}.
     * <p>
     * Only for internal use.
     * </p>
     * @param other the other instance, might be the caller itself
     *
     * @return the new, completed {@code GomLangInfo}
     */
    GomLangInfo cloneAndComplete( GomLangInfo other );


    /**
     * Returns whether the objects are equal.
     * <p>
     * Only for internal use.
     * </p>
     * @param obj the object instance
     * @param ignoreLanguage {@code true} if the language of the data objects should be ignored.
     * @return {@code true} on equality
     */
    boolean equals( Object obj, boolean ignoreLanguage );


    /**
     * Returns whether the descriptor is empty.
     * <p>
     * Only for internal use.
     * </p>
     * @return {@code true} if empty
     */
    boolean isEmpty();

}
