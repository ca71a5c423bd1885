package de.galbevo.firstspirit.client.gui.util.specialsign;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The {@link SpecialSignTable}s model.
 */
class SpecialSignTableModel extends AbstractTableModel {

  private static final long serialVersionUID = -1;

  /**
   * All glyphs to be available in the table.
   */
  private final List<Integer> _glyphs;

  /**
   * Row count. Recalculated through size of table.
   */
  private int _rowCount;

  /**
   * Column count. Recalculated through size of table.
   */
  private int _columnCount;

  /**
   * Construct a new model instance.
   */
  public SpecialSignTableModel() {
    super();

    _glyphs = new ArrayList<Integer>();
  }

  /**
   * Inject the glyphs available in this model.
   *
   * @param glyphs the glyphs
   */
  public void setGlyphs(final List<Integer> glyphs) {
    _glyphs.clear();
    _glyphs.addAll(glyphs);

    // A null size keeps the last column count and only recomputes rows for the new glyph list.
    recalculateGrid(null);

    fireTableDataChanged();
  }

  /**
   * Get count of rows in this model.
   *
   * @return row count
   */
  public int getRowCount() {
    return _rowCount;
  }

  /**
   * Get count of columns in this model.
   *
   * @return column count
   */
  public int getColumnCount() {
    return _columnCount;
  }

  /**
   * Get the value at indexes.
   *
   * @param rowIndex    index of row
   * @param columnIndex index of column
   * @return a corresponding object
   */
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    // The glyph list is laid out row by row. With 10 columns, cell (2,5) maps to index 25.
    final int listIndex = rowIndex * getColumnCount() + columnIndex;
    // The upper bound leaves the trailing cells of the last row empty.
    if (listIndex > -1 && _glyphs.size() > listIndex) {
      // Values come from a font scan of the range up to 0xFFFF, so the cast to char keeps them
      // intact.
      return (char) (int) _glyphs.get(listIndex);
    }

    return null;
  }

  /**
   * Recalculate a grid representation based on given size of a table.
   *
   * @param size size of the table, null to use recalculate grid with current measure defaults
   */
  public void recalculateGrid(final Dimension size) {
    // recalculate count of columns
    if (size != null) {
      // Integer division drops any leftover width. A table narrower than 30 pixels gives 0 columns
      // and therefore 0 rows.
      _columnCount = size.width / SpecialSignTable.CELL_WIDTH;
    }

    // recalculate count of rows
    if (!_glyphs.isEmpty() && _columnCount > 0) {
      // This is a ceiling division. For example, 95 glyphs in 10 columns give 10 rows.
      int rowCount = _glyphs.size() / _columnCount;
      // add a row if there are remaining items which do not fit into one row
      if (_glyphs.size() % _columnCount > 0) {
        rowCount++;
      }

      _rowCount = rowCount;
    } else {
      _rowCount = 0;
    }

    // Both columns and rows may change, so a structure change is fired rather than a data change.
    fireTableStructureChanged();
  }

  /**
   * Find index of character in the glyphs of this model.
   *
   * @param character the character
   * @return the index or -1 if it doesn't exist
   */
  public int indexOf(final Character character) {
    if (character != null) {
      // The cast unboxes the character to int so indexOf matches the Integer entries, instead of
      // comparing a Character against Integers.
      return _glyphs.indexOf((int) character);
    }
    return -1;
  }
}
