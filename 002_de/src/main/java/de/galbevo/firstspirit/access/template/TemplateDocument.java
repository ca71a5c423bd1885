package de.galbevo.firstspirit.access.template;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.parser.Printable;

/**
 * A {@code TemplateDocument} represents the output document that is created by the execution of a template script.
 */
public interface TemplateDocument extends TemplateElement, Printable {
    /**
     * Sets some unspecified information for this template.
     *
     * @param info The information of this template.
     */
    void setInfo(String info);

    /**
     * Sets some unspecified objects as source for this template.
     *
     * @param sourceObject The source of this template.
     */
    @HideJavaDoc
    void setSourceObject(Object sourceObject);

    /**
     * Returns the specified source of this template.
     *
     * @return The source of this template.
     */
    @HideJavaDoc
    Object getSourceObject();
}
