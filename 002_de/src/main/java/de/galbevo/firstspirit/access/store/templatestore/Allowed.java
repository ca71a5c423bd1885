package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.List;

/**
 * Provides access to nodes that contain subcommands.
 */
public interface Allowed extends StoreElement {
    /**
     * Returns a list of allowed templates.
     *
     * @return all allowed templates
     */
    List<TemplateBody> getAllowedBodies();

    /**
     * Allows template to be used as subcommand.
     *
     * @param template the template to be added
     */
    void addAllowedBody(TemplateBody template);

    /**
     * Disallows the specified template to be used as subcommand. It is removed from the list
     * of allowed (sub-)templates.
     *
     * @param template the template to be removed
     */
    void removeAllowedBody(TemplateBody template);

    /**
     * Get the template definition.
     * @return the template definition
     */
    Template getTemplate();
}
