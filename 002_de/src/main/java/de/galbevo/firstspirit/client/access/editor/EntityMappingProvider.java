package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.EntityMapping;

/**
 * An object that carries an {@link EntityMapping}.
 */
public interface EntityMappingProvider {
    /**
     * Returns the associated {@link EntityMapping}.
     * @return the associated {@link EntityMapping}
     */
    EntityMapping getEntityMapping();
}
