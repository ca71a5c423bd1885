package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;

/**
 * Hook for extra work on a schema after it has been imported from XML.
 */
public interface SchemaImportConfigurator {

    /**
     * If xml code import of schemes is set and an additional intervention after xml import is necessary, because
     * some parts cannot be exported properly (e.g. binary content), it is possible to implement it here.
     * Otherwise just do nothing.
     *
     * @param content new scheme stored on server
     */
    void configure(final SchemaImpl content);
}
