package de.galbevo.firstspirit.client.access.editor;

/**
 * A preprocessor for entity values.
 * Used for example to check entity consistency or provide default content.
 */
public interface EntityPreprocessor {

    /**
     * Processes and possibly alters an entity value.
     * @param entityName the name of the entity
     * @param entity the current entity
     * @return a possibly altered entity
     */
    Object process(String entityName, Object entity);
}
