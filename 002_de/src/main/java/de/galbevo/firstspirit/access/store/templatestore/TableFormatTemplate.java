package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;

/**
 * Format template for output of database table content to form lists.
 * 
 *
 * @see TableTemplate.Mapping
 * @see StyleTemplateLink
 * @see Style
 */
public interface TableFormatTemplate
  extends IDProvider, PackagePoolItem, TemplateStoreElement,
  PreviewImageProvider, GomSourceProvider
{
  /**
   * The UidtType of this element is TEMPLATESTORE_TABLEFORMATTEMPLATE.
   */
  final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE_TABLEFORMATTEMPLATE;  
	
  StyleTemplate getDefaultStyleTemplate();
  void setDefaultStyleTemplate(StyleTemplate style);
  /**
   * Returns the link so its regions, row, column and flags can then be set.
   */
  StyleTemplateLink addLink(StyleTemplate styleTemplate);
  /**
   * Minimum and maximum row and column counts are plain ints. This interface enforces no ordering
   * between a minimum and its maximum.
   */
  int getMinimumRowCount();
  void setMinimumRowCount(int rows);
  int getMinimumColumnCount();
  void setMinimumColumnCount(int columns);
  int getMaximumRowCount();
  void setMaximumRowCount(int rows);
  int getMaximumColumnCount();
  void setMaximumColumnCount(int columns);
  /**
   * The arguments are the row count, whether it is the last row, the column count, and whether it
   * is the last column.
   */
  StyleTemplateLink getStyleTemplate(int rows, boolean lastRow, int columns, boolean lastColumn);
}
