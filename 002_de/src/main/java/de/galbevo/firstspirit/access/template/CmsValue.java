/*
 * Template element holding an expression plus a default expression.
 */
package de.galbevo.firstspirit.access.template;

public interface CmsValue extends TemplateElement {

	public Expression getExpression();

	public Expression getDefault();

}
