package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.Language;

/**
 * Provides the {@link MultiPageParams} of an element for a language.
 */
public interface MultiPageParamsProvider {

    /**
     * Returns the information about this element's various pages.
     *
     * @param language The {@link Language} to use for the page information
     * @return The {@link MultiPageParams}
     */
    MultiPageParams getMultiPageParams(Language language);
}
