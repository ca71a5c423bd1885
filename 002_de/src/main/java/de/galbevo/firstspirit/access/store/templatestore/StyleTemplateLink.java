package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElement;

import java.util.Locale;

/**
 * Connector between a slice of a table template and a base style.
 * Implements the selection of the cell contents within the table 
 * at generation time of a table page.
 * 
 *
 * @see TableFormatTemplate
 * @see TableTemplate
 */
public interface StyleTemplateLink
  extends StoreElement
{
  StyleTemplate getTargetTemplate();
  void setTargetTemplate(StyleTemplate t);
  Region getRowRegion();
  void setRowRegion(Region rowRegion);
  int getRow();
  void setRow(int row);
  Region getColumnRegion();
  void setColumnRegion(Region columnRegion);
  int getColumn();
  void setColumn(int column);
  boolean isEditable();
  void setEditable(boolean editable);
  boolean isDeletable();
  void setDeletable(boolean deletable);

  /**
   * Takes the same arguments, in the same order, as TableFormatTemplate.getStyleTemplate.
   */
  boolean matches(int rows, boolean lastRow, int columns, boolean lastColumn);

  public enum Region
  {
    ALL,
    EVEN,
    ODD,
    FIRST,
    LAST,
    CUSTOM;

    /**
     * Locale.ENGLISH keeps the lowercase form the same under every default locale. For example,
     * FIRST always gives "first" and never a dotless-i variant. forName reverses it.
     */
    public String getName()
    {
      return this.toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Case-insensitive, so "even" and "EVEN" both give EVEN. An unknown name makes valueOf throw
     * IllegalArgumentException, and null throws NullPointerException from toUpperCase.
     */
    public static Region forName(String n)
    {
      return Region.valueOf(n.toUpperCase(Locale.ENGLISH));
    }

    /**
     * index is zero-based. value is read only by CUSTOM and counts from one.
     */
    public boolean matches(int value, int index, boolean last)
    {
      switch (this)
      {
        case ALL:
          return true;
          
        // Counting from one, index 1 is the second row, so EVEN matches indices 1, 3, 5 and ODD
        // matches 0, 2, 4. Negative indices match neither.
        case EVEN:
          return index >= 0 && (index & 1) == 1;
          
        case ODD:
          return index >= 0 && (index & 1) == 0;
          
        case FIRST:
          return index == 0;
          
        // Relies only on the caller's last flag. index and value are ignored.
        case LAST:
          return last;
          
        // value 3 matches index 2, the third row or column.
        case CUSTOM:
          return value == index + 1;
          
        // Gives the method a return on every path. None of the six constants reaches it.
        default:
          return false;
      }
    }
  }
}
