package de.galbevo.firstspirit.access.template;

/**
 * Unlike the other Cms types, this one extends nothing, so it cannot be passed where a
 * TemplateElement is expected.
 */
public interface CmsSet {

  /**
   * returns the name of the variable that has to be assigned with the result of the
   * expression
   */
  public String getVariableName();

  /**
   * returns the expression to evaluate
   */
  public TemplateElement getExpression();
}
