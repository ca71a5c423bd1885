package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Provides access to generated code.
 */
public interface ChannelSourceProvider extends IDProvider {
    /**
     * Returns generated generation + formatting code.
     *
     * @param templateSet the template set
     * @return generated generation + formatting code.
     */
    String getChannelSource(TemplateSet templateSet);

    /**
     * Sets generated generation + formatting code to this store element.
     *
     * @param templateSet the template set
     * @param source      generated code
     */
    void setChannelSource(TemplateSet templateSet, String source);
}
