/*
 * Swing table model for a list of file-type-to-editor-path bindings, plus at most one pending
 * "new" row shown after the stored rows. setBindings and getBindings convert between a map and the
 * type-sorted Editor list. The table reads and edits cells through the Column enum, which maps a
 * column index to its value class and its localized label and tooltip keys. addEditor opens the
 * pending row; validateType checks its type against the stored types, and setEditorPath moves it
 * into the stored list once a non-empty path is set. Each mutating method hands its table event to
 * EventDispatchThreadHelper.invokeLater instead of firing it directly.
 */
package de.galbevo.firstspirit.ui.views.swing.globalstore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.swing.ColumnToolTipProvider;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

/**
 * The table model for the editors definitions.
 */
public class EditorsTableModel extends AbstractTableModel implements ColumnToolTipProvider
{
   private static final long serialVersionUID = 1L;
   private final LocalizationAgent _localizationAgent;

   // *** MODEL ***

   private final ArrayList<Editor> _editors = new ArrayList<>();
   /**
    * Null when no pending row exists; when set, it is displayed at index _editors.size().
    */
   private Editor _newEditor; // this row is always the last row
   /**
    * Set by validateType when the pending row's type is non-empty and unused, and reset to false
    * by addEditor; it decides whether the pending row's path cell is editable.
    */
   private boolean _validNewType;

   EditorsTableModel(SpecialistsBroker broker)
   {
      _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
   }

   /**
    * Replaces the current setting of editor bindings with the given ones.
    *
    * @param bindings bindings
    */
   public void setBindings(Map<String, String> bindings)
   {
      // Only the stored rows are replaced; a pending new row is left as it is.
      _editors.clear();
      for (final Map.Entry<String, String> entry : bindings.entrySet())
      {
         final Editor editor = new Editor();
         editor.type = entry.getKey();
         editor.path = entry.getValue();
         _editors.add(editor);
      }

      // Sorting uses Editor.compareTo, so rows are ordered by type and a null map key would make
      // the comparison throw.
      Collections.sort(_editors);

      // notify views
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            EditorsTableModel.this.fireTableDataChanged();
         }
      });
   }

   /**
    * Returns the current bindings.
    *
    * @return bindings
    */
   public Map<String, String> getBindings()
   {
      // Rebuilt on each call, so changes to the returned map do not reach the model.
      final Map<String, String> bindings = new HashMap<>(_editors.size());
      for (final Editor editor : _editors)
      {
         bindings.put(editor.type, editor.path);
      }

      // add the new editor if any
      if (_newEditor != null && _newEditor.path != null)
      {
         bindings.put(_newEditor.type, _newEditor.path);
      }

      return bindings;
   }

   @Override
   public int getRowCount()
   {
      // Example: three stored rows plus a pending row give four rows, and the pending row is index
      // 3.
      return _editors.size() + (hasNewRow() ? 1 : 0);
   }

   @Override
   public int getColumnCount()
   {
      return Column.count();
   }

   /**
    * Answers if <code>rowIndex</code> is the new editor row.
    *
    * @param rowIndex row index
    *
    * @return {@code true} if <code>rowIndex</code> is the new row, {@code false} otherwise
    */
   public boolean isNewRow(int rowIndex)
   {
      return hasNewRow() && rowIndex == _editors.size();
   }

   public boolean hasNewRow()
   {
      return _newEditor != null;
   }

   // *** COLUMNS ***

   public static enum Column // define the columns in one place
   {
      TYPE(String.class, "de.galbevo.firstspirit.client_FileType", "de.galbevo.firstspirit.client_FileTypeTip"),
      PATH(String.class, "de.galbevo.firstspirit.client_Editor", "de.galbevo.firstspirit.client_EditorTip");

      private final Class<?> _type;
      private final String _labelKey;
      private final String _tooltipKey;

      private Column(Class<?> type, String labelKey, String tooltipKey)
      {
         _type = type;
         _labelKey = labelKey;
         _tooltipKey = tooltipKey;
      }

      static int count()
      {
         return values().length;
      }

      public static Column get(int ordinal)
      {
         // Any index outside 0..count()-1 is rejected with an exception instead of falling through
         // to values().
         if (0 <= ordinal && ordinal < count())
         {
            return values()[ordinal];
         }
         throw new IllegalArgumentException("column index out of bounds");
      }

      public Class<?> getType()
      {
         return _type;
      }

      public String getLabelKey()
      {
         return _labelKey;
      }

      public String getTooltipKey()
      {
         return _tooltipKey;
      }
   }

   @Override
   public String getColumnName(int col)
   {
      final Column column = Column.get(col);
      return _localizationAgent.getMessage(column.getLabelKey());
   }

   @Override
   public String getColumnToolTipText(int col)
   {
      final Column column = Column.get(col);
      return _localizationAgent.getMessage(column.getTooltipKey());
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex)
   {
      final Column column = Column.get(columnIndex);
      // In the pending row the type is always editable and the path only after a valid type is
      // entered; stored rows allow editing of the path only.
      if (isNewRow(rowIndex))
      {
         switch (column)
         {
            case TYPE:
               return true;

            case PATH:
               return _validNewType;

            default: break;
         }
      }

      return column == Column.PATH; // type is not editable
   }

   private Editor getEditor(int rowIndex)
   {
      if (isNewRow(rowIndex))
      {
         // isNewRow has already checked that _newEditor is set; any other index goes to the list
         // and throws if out of range.
         return Objects.requireNonNull(_newEditor);
      }
      return _editors.get(rowIndex);
   }

   @Override
   public Object getValueAt(final int rowIndex, int columnIndex)
   {
      final Column column = Column.get(columnIndex);
      final Editor editor = getEditor(rowIndex);

      switch (column)
      {
         case TYPE:
            return editor.type;

         case PATH:
            return editor.path;

         default:
            throw new IllegalArgumentException("illegal column '" + column + '\'');
      }
   }

   /**
    * Sets the value in this model.
    * An update event is posted on the event dispatch thread.
    */
   @Override
   public void setValueAt(Object aValue, final int rowIndex, final int columnIndex)
   {
      final Column column = Column.get(columnIndex);
      final Editor editor = getEditor(rowIndex);

      // Null input is stored as an empty string, so edited cells never hold null.
      if (aValue == null)
      {
         aValue = "";
      }

      switch (column)
      {
         case TYPE:
            // Lowercasing with a fixed locale makes "PDF" and "pdf" the same type and keeps the
            // result independent of the default locale.
            editor.type = aValue.toString().toLowerCase(Locale.ENGLISH);
            validateType(rowIndex);
            break;

         case PATH:
            // Any non-null value that is not a String fails this cast with ClassCastException.
            setEditorPath(rowIndex, (String) aValue);
            break;

         default:
            break;
      }

      // notify views
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            // If the edit moved the pending row into the list, it lands at the same index, so the
            // event still addresses the right row.
            EditorsTableModel.this.fireTableCellUpdated(rowIndex, columnIndex);
         }
      });
   }

   private void setEditorPath(int rowIndex, String path)
   {
      final Editor editor = getEditor(rowIndex);
      editor.path = path;

      // A pending row given an empty path stays pending; a non-empty path appends it to the stored
      // rows and clears the pending slot.
      if (!StringUtil.isEmpty(editor.path) && isNewRow(rowIndex))
      {
         _editors.add(_newEditor);
         _newEditor = null;
      }
   }

   private void validateType(int rowIndex)
   {
      if (isNewRow(rowIndex))
      {
         final String type = Objects.requireNonNull(_newEditor).type;
         // Stored rows are never checked here; only the pending row's type is validated.
         _validNewType = !StringUtil.isEmpty(type) && !isTypeDefined(type);
      }
   }

   private boolean isTypeDefined(String type)
   {
      for (final Editor editor : _editors)
      {
         // Exact string comparison: types typed into the table are lowercased, but keys from
         // setBindings are kept as given.
         if (NullSafe.equal(editor.type, type))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds an empty editor row to the table.
    */
   public void addEditor()
   {
      // A second call while a row is pending does nothing, so at most one pending row exists.
      if (!hasNewRow())
      {
         _newEditor = new Editor();
         _validNewType = false;
         final int newIndex = _editors.size();

         // notify views
         EventDispatchThreadHelper.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               EditorsTableModel.this.fireTableRowsInserted(newIndex, newIndex);
            }
         });
      }
   }

   /**
    * Removes the given rows (if not the "new" row).
    *
    * @param selectedRows selection
    */
   public void removeAll(int[] selectedRows)
   {
      // Sorts the caller's array in place. Going from the highest index down keeps indices still
      // to be removed valid: for {1, 3}, row 3 goes before row 1 shifts it.
      Arrays.sort(selectedRows);
      for (int iRow = selectedRows.length - 1; iRow >= 0; iRow--) // delete from end to beginning!
      {
         final int selectedRow = selectedRows[iRow];
         // The pending row's index is the largest, so it is checked first while it still equals
         // _editors.size() and is skipped.
         if (!isNewRow(selectedRow))
         {
            _editors.remove(selectedRow);
         }
      }

      // notify views
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            EditorsTableModel.this.fireTableDataChanged();
         }
      });
   }

   @RunsInEDT
   public void mark(int row, int col, String item, Component rendererComponent)
   {
      // Only the pending row is styled; cells of stored rows keep whatever the renderer set.
      if (isNewRow(row) && (rendererComponent instanceof JComponent))
      {
         final Column column = Column.get(col);
         // A type already used by a stored row is drawn in the invalid-value colour; anything else
         // resets opacity and colours to the defaults.
         if (column == Column.TYPE && isTypeDefined(item))
         {
            ((JComponent) rendererComponent).setOpaque(true);
            rendererComponent.setForeground(Mark.INVALID_VALUE.getBorderColor());
         }
         else
         {
            ((JComponent) rendererComponent).setOpaque(false);
            rendererComponent.setForeground(null);
            rendererComponent.setBackground(null);
         }
      }
   }

   public boolean isRowValid(int row)
   {
      // The pending row never counts as valid; a stored row needs both a non-empty type and a
      // non-empty path.
      if (isNewRow(row))
      {
         return false;
      }

      final Editor editor = _editors.get(row);
      return !StringUtil.isEmpty(editor.type) && !StringUtil.isEmpty(editor.path);
   }

   // TODO hide GUI logic!
   public boolean isRowTypeValid(int row)
   {
      return !isNewRow(row) || _validNewType;
   }

   /**
    * Sets the given editor for the given rows.
    *
    * @param selectedRows selection
    * @param path editor path
    */
   public void setEditor(int[] selectedRows, String path)
   {
      // The pending row, if selected, has the largest index and is handled last; it takes the path
      // even when its type was never validated.
      Arrays.sort(selectedRows);
      for (final int selectedRow : selectedRows)
      {
         setEditorPath(selectedRow, path);
      }

      // notify views
      EventDispatchThreadHelper.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            EditorsTableModel.this.fireTableDataChanged();
         }
      });
   }

   // *** Inner classes ***

   static class Editor implements Serializable, Comparable<Editor>
   {
      private static final long serialVersionUID = 1L;

      String type;
      String path;

      @Override
      public int compareTo(Editor o)
      {
         // Plain case-sensitive String order by type; a row with a null type makes this throw
         // NullPointerException.
         return type.compareTo(o.type);
      }
   }
}
