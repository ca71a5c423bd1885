/*
 * Template element that is also a Method and adds no members of its own.
 */
package de.galbevo.firstspirit.access.template;

public interface CmsRef extends TemplateElement, Method {
}
