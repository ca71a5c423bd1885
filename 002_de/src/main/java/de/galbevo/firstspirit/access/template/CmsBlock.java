/*
 * Template element that wraps one body element, returned by getBody.
 */
package de.galbevo.firstspirit.access.template;

public interface CmsBlock extends TemplateElement {
  TemplateElement getBody();
}
