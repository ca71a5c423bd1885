package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;

/**
 * Format template elements encapsulate generator definitions for outputting active and
 * standard data. In addition, this interface allows to attach preview images and markup
 * specifying content tags.
 * 
 * @see FormatTemplate
 * @see TableFormatTemplate
 * @see Style
 */
public interface StyleTemplate
  extends IDProvider, GomSourceProvider, TemplateContentProvider,
  RulesetContainer, PackagePoolItem, TemplateStoreElement,
  PreviewImageProvider
{
  /**
   * The UidtType of this element is TEMPLATESTORE_STYLETEMPLATE.
   */
  final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE_STYLETEMPLATE;  
}
