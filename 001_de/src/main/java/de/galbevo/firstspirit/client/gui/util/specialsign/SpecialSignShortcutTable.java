package de.galbevo.firstspirit.client.gui.util.specialsign;

import de.galbevo.common.LookUp;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Visual Representation of all defined Shortcut for special signs.
 */
class SpecialSignShortcutTable extends JTable {
  /**
   * Construct a new Instance.
   */
  public SpecialSignShortcutTable(final StrokesModel strokesModel) {
    super(new ShortcutTableModel());

    // Column 0 shows the character itself and column 1 shows the same character as a hex code,
    // because the second renderer is switched to decode mode.
    final TableColumn visualCharacterColumn = getColumnModel().getColumn(0);
    visualCharacterColumn.setCellRenderer(new SpecialSignRenderer());
    final TableColumn unicodeColumn = getColumnModel().getColumn(1);
    final SpecialSignRenderer unicodeRenderer = new SpecialSignRenderer();
    unicodeRenderer.decode(true);
    unicodeColumn.setCellRenderer(unicodeRenderer);

    // Rows only ever come from register and unregister callbacks, so the table stays in step with
    // the strokes model. Strokes registered before this listener is attached do not appear.
    strokesModel.registerListener(new StrokesModel.Listener() {
      @Override
      public void registered(final SpecialSignStroke specialSignStroke) {
        getModel().add(specialSignStroke);
      }

      @Override
      public void unregistered(final SpecialSignStroke specialSignStroke) {
        getModel().remove(specialSignStroke);
      }
    });

    // add key-listener to remove stroke
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
          // iterate backwards so removed rows do not shift the remaining indexes
          final int[] selectedRows = getSelectedRows();
          // The model is read for each selected row before the next removal. Walking from the
          // highest index down keeps the lower indexes valid after a row is removed.
          for (int i = selectedRows.length - 1; i > -1; i--) {
            final int selectedRow = selectedRows[i];
            // Column -1 is a hidden column that returns the whole stroke object instead of a
            // display value.
            final SpecialSignStroke specialSignStroke = (SpecialSignStroke) getModel().getValueAt(selectedRow, -1);
            if (specialSignStroke != null) {
              // Removal goes through the strokes model, not the table model. The table row then
              // disappears through the unregistered callback.
              strokesModel.unregister(specialSignStroke);
            }
          }
        }
      }
    });
  }

  /**
   * Get the model behind this component.
   *
   * @return the model
   */
  @Override
  public ShortcutTableModel getModel() {
    // The cast holds because the constructor always installs a ShortcutTableModel.
    return (ShortcutTableModel) super.getModel();
  }

  /**
   * Model for table to display how shortcuts are related to special signs.
   */
  private static class ShortcutTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -1;
    private final List<SpecialSignStroke> _shortcuts;

    /**
     * Construct a new Instance of the Shortcut Model.
     */
    public ShortcutTableModel() {
      super();

      _shortcuts = new ArrayList<SpecialSignStroke>();
    }

    private ResourceBundle getResourceBundle() {
      return LookUp.getNotNull(ResourceBundle.class);
    }

    /**
     * Get count of rows in this model.
     *
     * @return row count
     */
    public int getRowCount() {
      return _shortcuts.size();
    }

    /**
     * Get count of columns in the model.
     *
     * @return column count
     */
    public int getColumnCount() {
      // Columns 0 and 1 both show the character, and column 2 shows the key stroke text.
      return 3;
    }

    /**
     * Get the data type of one column.
     *
     * @param columnIndex index of the column
     * @return class of values
     */
    public Class<?> getColumnClass(final int columnIndex) {
      switch (columnIndex) {
        case 0:
        case 1:
          return Character.class;
        case 2:
          return String.class;
      }
      return super.getColumnClass(columnIndex);
    }

    /**
     * Get the name of one column.
     *
     * @param column the index of the column
     * @return the name
     */
    @Override
    public String getColumnName(final int column) {
      switch (column) {
        case 0:
          return getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Char");
        case 1:
          return getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Unicode");
        case 2:
          return getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Keystroke");
      }
      return super.getColumnName(column);
    }

    /**
     * Get the value from the model.
     *
     * @param rowIndex    index of row
     * @param columnIndex index of colum
     * @return a corresponding value
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {
      final SpecialSignStroke specialSignStroke = _shortcuts.get(rowIndex);
      switch (columnIndex) {
        case -1: // hidden column, return complete stroke (for deletion)
          return specialSignStroke;
        case 0:
        case 1:
          // Narrowing to char drops any code point above 0xFFFF.
          return (char) specialSignStroke.getCharacter();
        case 2:
          final KeyStroke keyStroke = specialSignStroke.getKeyStroke();
          final StringBuffer text = new StringBuffer();
          // For example, Ctrl plus F5 shows as "Ctrl+F5", while F5 with no modifiers shows as
          // "F5".
          if (keyStroke.getModifiers() > 0) {
            text.append(KeyEvent.getKeyModifiersText(keyStroke.getModifiers()));
            text.append("+");
          }
          text.append(KeyEvent.getKeyText(keyStroke.getKeyCode()));
          // This returns the StringBuffer itself, not a String, even though the column class is
          // declared as String.
          return text;
      }
      return null;
    }

    /**
     * Add a shortcut stroke to this model and fire update to listeners.
     *
     * @param stroke the shortcut
     */
    public void add(final SpecialSignStroke stroke) {
      final int row = _shortcuts.size();
      _shortcuts.add(stroke);
      // Rows are always appended at the end, so the new row index equals the old size.
      fireTableRowsInserted(row, row);
    }

    /**
     * Remove a shortcut stroke from this model and fire update to listeners.
     *
     * @param stroke the shortcut
     */
    public void remove(final SpecialSignStroke stroke) {
      if (_shortcuts.contains(stroke)) {
        // The index is taken before removal so the deleted-rows event names the row that just went
        // away.
        final int row = _shortcuts.indexOf(stroke);
        _shortcuts.remove(stroke);
        fireTableRowsDeleted(row, row);
      }
    }

  }
}
