package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.Language;

/**
 * All FirstSpirit language specific information belonging to an element are modeled as LanguageInfo.
 */
public interface LanguageInfo extends StoreElement {

    /**
     * Returns language object for language-specific informations.
     *
     * @return the language for these language-specific informations.
     */
    Language getLanguage();

    /**
     * Returns the human readable name of this language.
     *
     * @return The human readable name of this language
     */
    String getDisplayName();

    /**
     * Sets the human readable name of this language.
     *
     * @param displayName The human readable name of this language.
     */
    void setDisplayName(String displayName);

    /**
     * Returns a narrative description of this language.
     *
     * @return A narrative description of this language.
     */
    String getDescription();

    /**
     * Sets a narrative description of this language.
     *
     * @param description A narrative description of this language.
     */
    void setDescription(String description);
}
