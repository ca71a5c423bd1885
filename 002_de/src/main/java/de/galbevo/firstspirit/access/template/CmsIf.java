package de.galbevo.firstspirit.access.template;

/**
 * A conditional element whose condition, then part and else part are all plain TemplateElements,
 * so any of them may be a composite subtree.
 */
public interface CmsIf extends TemplateElement {

  /**
   * returns the condition of the if statement
   */
  public TemplateElement getCondition();

  /**
   * returns the then part of the if statement
   */
  public TemplateElement getThen();

  /**
   * returns the else part of the if statement
   */
  public TemplateElement getElse();
}
