package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Interface for elements that allows to define template specific properties.
 * 
 * @see ContentTemplate
 */
public interface TemplateExtension
  extends StoreElement
{
  /**
   * Returns the extension of the link document.
   */
  String getLinkExtension();
  /**
   * Sets the extension of the link document.
   * @param linkExtension the link document extension.
   */
  void setLinkExtension(String linkExtension);

  /**
   * Returns if the template is replaceable within a section or not.
   */
  boolean isReplaceable();
  /**
   * Flag that defines if the template is replaceable within a section or not.
   * @param replaceable a boolean flag.
   */
  void setReplaceable(boolean replaceable);

  /**
   * Read-only here. There is no setTemplateSet, unlike the link extension, replaceable and anchor
   * properties.
   */
  TemplateSet getTemplateSet();

  /**
   * Returns flag for page anchor generation.
   */
  boolean getGenerateAnchor();
  /**
   * If a link is generated to a page the anchor will also set. 
   * @param generateAnchor
   */
  void setGenerateAnchor(boolean generateAnchor);
}
