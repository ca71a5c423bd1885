/*
 * Template element holding a value that setValue can replace.
 */
package de.galbevo.firstspirit.access.template;

public interface Constant extends TemplateElement {

	public Object getValue();

	public void setValue(Object value);

}
