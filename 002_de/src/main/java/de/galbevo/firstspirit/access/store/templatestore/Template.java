package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * The top element template type in the hierarchy.
 * Templates can define properties (from GomSource) and have a Ruleset matching them to Channels.
 * Templates can have revisions showing their development and be marked as hidden. In addition, previews can be
 * attached to a template.
 * 
 * @see MasterTemplate
 * @see StyleTemplate
 * @see GomSourceProvider
 * @see TemplateContentProvider
 * @see RulesetContainer
 * @see SnippetContainer
 * @see PreviewImageProvider
 * @see PackagePoolItem
 */
public interface Template extends Referenceable, GomSourceProvider, TemplateContentProvider,
  RulesetContainer, SnippetContainer, PackagePoolItem, TemplateStoreElement,
  PreviewImageProvider, StoreElement
{
  /**
   * Codes returned by getType: 0 page, 1 section, 2 content, 3 link. Compare against these
   * constants rather than literals, and give any new code a value not used here.
   */
  public static final int PAGE_TEMPLATE = 0;
  public static final int SECTION_TEMPLATE = 1;
  public static final int CONTENT_TEMPLATE = 2;
  public static final int LINK_TEMPLATE = 3;

  /**
   * Returns type of the template. Possible values are: <code>PAGE_TEMPLATE, SECTION_TEMPLATE, CONTENT_TEMPLATE, LINK_TEMPLATE</code>.
   * @return type of the template.
   */
  int getType();

  /**
   * Returns the comment of this template. 
   * @return the comment
   */
  String getComment();

  /**
   * Sets a comment for this template.
   * @param comment the comment
   */
  void setComment(String comment);

  /**
   * Returns if this template is defined as hidden. A hidden template
   * should not appear in selection lists in edit mode.
   * @return true if the template is hidden.
   */
  boolean isHidden();

  /**
   * Defines template to be hidden or not. A hidden template
   * should not appear in selection lists in edit mode.
   * @param hidden true for hiding the template.
   */
  void setHidden(boolean hidden);
}
