package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;

/**
 * Adds some methods to GomSourceProvider
 */
public interface ExtendedGomSourceProvider extends GomSourceProvider
{
    /**
     * Returns the defaults for the GOM source represented by this provider.
     *
     * @param searchInReleaseStore flags whether to search the defaults in the release store or not
     * @return the calculated defaults
     * @throws ParsingError         if the GOM source cannot be parsed
     */
    Data getDefaults(boolean searchInReleaseStore) throws ParsingError;

    /**
     * Returns the GOM editor provider for the GOM source represented by this provider.
     *
     * @param searchInReleaseStore flags whether to read from the release store or not
     * @return a GomEditorProvider for this snippet
     * @throws ParsingError         if the GOM source cannot be parsed
     * @throws GomValidationError   if the GOM source is not valid
     */
    GomEditorProvider getGomProvider(boolean searchInReleaseStore) throws ParsingError, GomValidationError;


}
