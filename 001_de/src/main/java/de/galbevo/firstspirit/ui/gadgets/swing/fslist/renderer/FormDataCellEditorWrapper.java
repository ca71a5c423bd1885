/*
 * Adapts a form data cell renderer into a table cell editor for the list gadget's tree table. The
 * constructor takes one editor component from the delegate and wires it by kind. Check boxes and
 * combo boxes start editing on one click and end it on action or item events, while text
 * components need a double click. getTableCellEditorComponent records the table, row and column,
 * asks the delegate for a component for the row's FormData and styles it. getCellEditorValue reads
 * the value back from the component created in the constructor. Action, item, document and key
 * events tell the registered modification listeners that the value changed.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer;

import com.google.common.collect.Lists;

import de.galbevo.common.base.events.ModificationAware;
import de.galbevo.common.base.events.ModificationListener;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * A table cell editor wrapper that delegates to a form data cell renderer.
 *
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class FormDataCellEditorWrapper extends AbstractCellEditor implements TableCellEditor,
    ActionListener,
    ItemListener,
    DocumentListener {
  private static final long serialVersionUID = 0L;
  private final transient FormDataCellRenderer<?> _delegate;
  private final ArrayList<ModificationListener> _modificationListener;
  /**
   * Minimum mouse click count that starts editing: 1 by default, 2 for text components.
   */
  private int _clickCountToStart;
  /**
   * Component obtained from the delegate with no form data; getCellEditorValue and the listeners
   * wired in the constructor use this one.
   */
  private final JComponent _component;
  private static final Border LINE_BORDER = new LineBorder(Color.black);

  /**
   * Table and cell of the current edit, set by getTableCellEditorComponent and used by
   * updateTextValue; the table is null until the first such call.
   */
  private JTable _table;
  private int _editingRow;
  private int _editingColumn;

  public FormDataCellEditorWrapper(final FormDataCellRenderer<?> delegate, final FsListSwingGadget gadget) {
    @SuppressWarnings("unchecked")
    final SwingGadgetContext<GomFsList> context = gadget.getContext();

    _delegate = delegate;
    _delegate.setBroker(gadget.getSpecialistsBroker());
    _delegate.setStoreType(context.getStoreType());
    _clickCountToStart = 1;
    _modificationListener = Lists.newArrayList();

    // Asks for a component without form data; the wiring below depends on its concrete Swing type.
    _component = _delegate.getEditorComponent(null);

    if (_component instanceof JCheckBox) {
      final JCheckBox checkBox = (JCheckBox) _component;
      checkBox.addActionListener(this);
      checkBox.addItemListener(this);
      // Clicking the check box does not request focus for it, so focus stays with the table.
      checkBox.setRequestFocusEnabled(false);
    } else if (_component instanceof JComboBox) {
      final JComboBox comboBox = (JComboBox) _component;
      // Client property read by the Swing combo box UI that marks the combo box as a table cell
      // editor.
      comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
      comboBox.addActionListener(this);
      comboBox.addItemListener(this);
    } else if (_component instanceof JTextComponent) {
      // Text cells start editing on a double click; every other kind starts on a single click.
      _clickCountToStart = 2;
      if (_component instanceof JTextField) {
        ((JTextField) _component).addActionListener(this);
      }
    }
    // Key and mouse handlers are added whatever the component kind, after the branch above.
    _component.addKeyListener(new KeyHandler(this));
    _component.addMouseListener(new MouseHandler(this));
  }

  @Override
  public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
    _table = table;
    _editingRow = row;
    _editingColumn = column;
    // The value must be a tree table node whose user object is a FormData; anything else fails
    // with a ClassCastException.
    final FormData formData = (FormData) ((TreeTableNode) value).getUserObject();

    final TableColumnModel columnModel = table.getColumnModel();
    final JComponent component = ((FormDataCellRenderer) _delegate).getEditorComponent(formData);
    // setup of the editor component.
    component.setBorder(LINE_BORDER);
    component.setFont(table.getFont());
    // The width follows the current column, and the height is left unbounded at Integer.MAX_VALUE.
    component.setSize(columnModel.getColumn(column).getWidth(), Integer.MAX_VALUE);
    component.setOpaque(true);
    // For check boxes, the cell renderer's component is fetched so its background and border can
    // be copied; a null renderer component leaves the check box transparent.
    if (component instanceof JCheckBox) {
      final TableCellRenderer renderer = table.getCellRenderer(row, column);
      final Component c = renderer.getTableCellRendererComponent(table, value, isSelected, true, row, column);
      if (c != null) {
        component.setOpaque(true);
        component.setBackground(c.getBackground());
        if (c instanceof JComponent) {
          component.setBorder(((JComponent)c).getBorder());
        }
      } else {
        component.setOpaque(false);
      }
    }
    //set border, background and foreground for the current component.
    Border highlightBorder = null;
    Color background;
    Color foreground;
    // Selected cells take the table's selection colours and the look-and-feel focus highlight
    // border, and unselected cells take the plain table colours and a null border. These calls run
    // last, so they replace the colours and borders set above.
    if (isSelected) {
      highlightBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
      background = table.getSelectionBackground();
      foreground = table.getSelectionForeground();
    } else {
      background = table.getBackground();
      foreground = table.getForeground();
    }
    component.setForeground(foreground);
    component.setBackground(background);
    component.setBorder(highlightBorder);
    return component;
  }

  @Override
  public boolean isCellEditable(final EventObject anEvent) {
    // React on mouse clicks only, ignoring drags.
    if (anEvent instanceof MouseEvent) {
      // Only mouse events qualify, so keyboard input never starts editing. For example, one click
      // on a text cell gives count 1, which is below 2, so it returns false; a double click
      // returns true if the delegate is editable and the event is not a drag.
      return ((MouseEvent) anEvent).getClickCount() >= _clickCountToStart && _delegate.isEditable() && ((AWTEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
    }
    return false;
  }

  @Override
  public Object getCellEditorValue() {
    // Checks run in the constructor's order: a Boolean for check boxes, the selected item
    // (possibly null) for combo boxes, and the text for text components; any other component
    // throws.
    if (_component instanceof JCheckBox) {
      return ((JCheckBox) _component).isSelected();
    }
    if (_component instanceof JComboBox) {
      return ((JComboBox) _component).getSelectedItem();
    }
    if (_component instanceof JTextComponent) {
      return ((JTextComponent) _component).getText();
    }
    throw new IllegalStateException("unsupported component " + _component);
  }

  @Override
  public boolean shouldSelectCell(final EventObject anEvent) {
    // Returns false when the delegate's type is Boolean or a supertype such as Object, so such a
    // cell is not selected when editing starts.
    return !_delegate.getType().isAssignableFrom(Boolean.class);
  }

  /**
   * Writes the editor value straight into the table at the cell recorded by the last
   * getTableCellEditorComponent call; before any such call it does nothing.
   */
  private void updateTextValue() {
    final Object value = getCellEditorValue();
    if (_table != null) {
      _table.setValueAt(value, _editingRow, _editingColumn);
    }

  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // stopCellEditing fires editingStopped before the modification listeners run, so an editor
    // listener such as the table has already been told that the edit ended.
    stopCellEditing();
    notifyModification();
  }

  @Override
  public void itemStateChanged(final ItemEvent e) {
    final int stateChange = e.getStateChange();
    if (stateChange == ItemEvent.ITEM_STATE_CHANGED) {
      stopCellEditing();
      notifyModification();
    }
  }

  @Override
  public void insertUpdate(final DocumentEvent e) {
    notifyModification();
  }

  @Override
  public void removeUpdate(final DocumentEvent e) {
    notifyModification();
  }

  @Override
  public void changedUpdate(final DocumentEvent e) {
    notifyModification();
  }

  public void addModificationListener(final ModificationListener modificationListener) {
    _modificationListener.add(modificationListener);
  }

  public void removeModificationListener(final ModificationListener modificationListener) {
    _modificationListener.remove(modificationListener);
  }

  /**
   * Each listener gets a new marker whose isModified is always true; the list is not locked, so
   * adding, removing and notifying belong on one thread.
   */
  private void notifyModification() {
    for (ModificationListener modificationListener : _modificationListener) {
      modificationListener.onModification(new EditorWrapperModificationAware());
    }
  }

  private static class KeyHandler extends KeyAdapter {

    private final FormDataCellEditorWrapper _wrapper;

    private KeyHandler(final FormDataCellEditorWrapper wrapper) {
      _wrapper = wrapper;

    }

    @Override
    public void keyReleased(final KeyEvent e) {
      // Enter commits and notifies, while Escape cancels without notifying. Any other key in a
      // text component notifies and writes the text to the table right away, once per key release.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        _wrapper.stopCellEditing();
        _wrapper.notifyModification();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        _wrapper.cancelCellEditing();
      } else if (e.getSource() instanceof JTextComponent) {
        _wrapper.notifyModification();
        _wrapper.updateTextValue();
      }
      super.keyReleased(e);
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("KeyHandler");
      sb.append("{_wrapper=").append(_wrapper);
      sb.append('}');
      return sb.toString();
    }

  }

  private static class MouseHandler extends MouseAdapter {

    private final FormDataCellEditorWrapper _wrapper;

    private MouseHandler(final FormDataCellEditorWrapper wrapper) {
      _wrapper = wrapper;
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("MouseHandler");
      sb.append("{_wrapper=").append(_wrapper);
      sb.append('}');
      return sb.toString();
    }

  }

  /**
   * Modification marker that always reports the editor as modified.
   */
  private static class EditorWrapperModificationAware implements ModificationAware {
    public boolean isModified() {
      return true;
    }
  }
}
