/*
 * Combines TemplateElement and Method, adding no members of its own.
 */
package de.galbevo.firstspirit.access.template;

public interface CmsRender extends TemplateElement, Method {

}
