package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.Language;

/**
 * Elements which implement this interface are bound to the single
 * {@link Language language} given through this interface.
 */
public interface Monoglot {

    /**
     * Returns the language associated with the current data element.
     *
     * @return the language associated with the current data element.
     */
    Language getLanguage();

}
