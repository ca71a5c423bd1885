package de.galbevo.firstspirit.generate.functions.json;

import de.galbevo.common.HideJavaDoc;

/**
 * This interface can be used to specify custom Freemarker templates that are used for to rendering the HTML of HTML fields.
 */
@HideJavaDoc
public interface HtmlTemplateProvider {
    /**
     * @param type Type of the template to retrieve.
     * @param tag The tag to get a template for.
     * @return Freemarker template to use.
     */
    @HideJavaDoc
    String getTemplateSource(final HtmlTemplateType type, final String tag);

    /**
     * Type of the template provider.
     */
    @HideJavaDoc
    enum HtmlTemplateType {FORMAT, LINK, STYLE}
}
