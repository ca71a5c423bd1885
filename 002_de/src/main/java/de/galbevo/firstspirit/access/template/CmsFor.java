/*
 * Loop template element made of a variable name, a loop expression and a body.
 */
package de.galbevo.firstspirit.access.template;

public interface CmsFor extends TemplateElement {
    public String getVariableName();
    public TemplateElement getLoopExpression();
    public TemplateElement getBody();
}
