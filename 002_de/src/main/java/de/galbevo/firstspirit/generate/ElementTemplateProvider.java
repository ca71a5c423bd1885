package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.template.TemplateDocument;

/**
 * Lets a renderer's template be chosen other than by the tag name alone.
 */
public interface ElementTemplateProvider
{
    /**
     * Erzeugt ein {@link TemplateDocument Template} zum Dom-Element.
     * @param elementRenderer Renderer des Dom-Elements
     * @return Template - <CODE>null</CODE> wenn nicht determinierbar
     */
    TemplateDocument getTagTemplate(ElementRenderer elementRenderer);
}
