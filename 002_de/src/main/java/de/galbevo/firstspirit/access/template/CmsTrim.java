package de.galbevo.firstspirit.access.template;

/**
 * Inherits getBody from CmsBlock; the trimming settings are extra child elements of the block.
 */
public interface CmsTrim extends CmsBlock {
  /**
   * Gets the amount of lines that are allowed to be before/after the content
   * within the block-scope
   */
  public TemplateElement getLevel();

  /**
   * Returns the char up to which the content before/after the block is trimmed.
   */
  public TemplateElement getChar();
}
