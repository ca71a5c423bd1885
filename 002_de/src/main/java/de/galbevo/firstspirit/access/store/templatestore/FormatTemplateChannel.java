package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.template.TemplateDocument;

/**
 * Provides access to a format templates channel XML.
 *
 * @see de.galbevo.firstspirit.access.store.templatestore.FormatTemplate#getChannel(TemplateSet)
 */
public interface FormatTemplateChannel extends StoreElement {
    /**
     * The default content outputs the format's #content value unchanged. A channel holding only
     * this string adds no markup around the content.
     */
    String DEFAULT_CONTENT = "$CMS_VALUE(#content)$";

    /**
     * Returns the template set of this channel.
     *
     * @return the template set of the channel
     */
    TemplateSet getTemplateSet();

    /**
     * Returns the conversion of the channel.
     *
     * @return the conversion of the channel
     */
    String getConversion();

    /**
     * Sets the conversion for this channel.
     *
     * @param conversion the conversion string
     */
    void setConversion(String conversion);

    /**
     * Returns the content template of the channel.
     *
     * @return the content of the channel
     */
    String getContent();

    /**
     * Sets the content for this channel.
     *
     * @param content the content string
     */
    void setContent(String content);

    /**
     * Returns the template document of this channel.
     *
     * @return the TemplateDocument with the Conversion Template
     */
    TemplateDocument getTemplateDocument();
}
