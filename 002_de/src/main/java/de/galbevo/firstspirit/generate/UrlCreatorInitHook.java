package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.project.Project;

/**
 *
 * Interface for controlling the initialization of URL creator.
 *
 */
public interface UrlCreatorInitHook
{

    /**
     * Initializes this UrlCreator.
     *
     * @param generator the generation context.
     * @param project   the project this URL creator belongs to.
     */
    void init(GenerationContext generator, Project project);

    /**
     * Returns the URL prefix for this creator, i.e. the leading part of
     * <strong>absolute</strong> URLs created by
     * {@link UrlCreator#getUrl(de.galbevo.firstspirit.access.store.ContentProducer, de.galbevo.firstspirit.access.Language, de.galbevo.firstspirit.access.project.TemplateSet, de.galbevo.firstspirit.access.store.PageParams, int)}.
     *
     * @return the url prefix to use with this UrlCreation.
     */
    String getUrlPrefix();

    /**
     * Sets the URL prefix for this UrlCreator.
     *
     * @param prefix the url prefix to use.
     */
    void setUrlPrefix(String prefix);
}
