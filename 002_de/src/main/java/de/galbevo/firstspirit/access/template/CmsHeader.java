/*
 * Marker type for header template elements, with no members of its own.
 */
package de.galbevo.firstspirit.access.template;

public interface CmsHeader extends TemplateElement {
}
