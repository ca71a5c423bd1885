/*
 * Edits a Double filter value in an editable combo box holding an empty entry, a new-parameter
 * entry outside simple mode and the parameters from addParams. setValue rebuilds that list and
 * puts a formatted Double at its top. getValue resolves the new-parameter entry and returns
 * parameters unchanged. Any other item is parsed back to a Double, falling back to the value last
 * set, which each read then clears.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.or.query.Parameter;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * ParamEditor for java.lang.Double.
 */
public class DoubleParamEditor
  extends AbstractEditor
{
  /**
   * Same default-locale DecimalFormat pattern as DoubleEditor, but a separate instance shared by
   * all instances of this class.
   */
  private static final NumberFormat FORMAT = new DecimalFormat();

  //---------------------------------------------------------------------------
  // constants
  // -------------------------------------------------------------------------
  private static final Class TYPE = Double.class;

  // -------------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------------
  private JComboBox input;
  /**
   * Holds the Double last given to setValue, or null when a different kind of value was set.
   */
  private Object oldValue;

  // -------------------------------------------------------------------------
  // constructor
  // -------------------------------------------------------------------------
  public DoubleParamEditor(boolean simpleMode) {
    super(simpleMode, TYPE, COMPARE_OPERATORS);

    add(input = new EditorComboBox(), GBC_FACTORY.create(1, 0, 1.0d, 1.0d));
    input.addItemListener(new AutoOperatorChooser());
    input.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        // Only String items are editable; selecting a non-String entry such as a parameter locks
        // the field.
        input.setEditable(input.getSelectedItem() instanceof String);
      }
    });

    final JTextField editor = (JTextField) input.getEditor().getEditorComponent();
    editor.getDocument().addDocumentListener(new AutoOperatorChooser());
    new SaveEditingListener(editor);
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------
  public void addActionListener(ActionListener listener) {
    this.input.addActionListener(listener);
  }

  public void removeActionListener(ActionListener listener) {
    this.input.removeActionListener(listener);
  }

  public void addEditorFocusListener(FocusListener listener) {
    super.addEditorFocusListener(listener);
    this.input.addFocusListener(listener);
  }

  public void removeEditorFocusListener(FocusListener listener) {
    super.removeEditorFocusListener(listener);
    this.input.removeFocusListener(listener);
  }

  public void setValue(Object value) {
    reset();
    // After reset, the formatted Double is inserted at index 0 so setSelectedItem finds it in the
    // list; for example, 1234.5 shows as "1,234.5" with an English default locale. Other values,
    // such as a Parameter, are selected as given and clear oldValue.
    if (value != null && value instanceof Double) {
      final Object tmp = FORMAT.format(value);
      this.input.insertItemAt(tmp, 0);
      this.oldValue = value;
      value = tmp;
    } else {
      this.oldValue = null;
    }
    this.input.setSelectedItem(value != null ? value : EMPTY_ITEM);
  }

  public Object getValue() {
    Object item = input.getSelectedItem();

    if (NEWPARAM_ITEM.equals(item)) {
      if (input.isPopupVisible()) {
        input.setPopupVisible(false);
      }

      final Object param = createFilterParam();

      if (param != null) {
        item = param;
      } else if (getWrapper(null) != null) {
        item = getWrapper(null).getParam() != null ? getWrapper(null).getParam() : getWrapper(null).getValue();

        input.setSelectedItem(item);
      } else {
        input.setSelectedItem(item = EMPTY_ITEM);
      }
    }

    // Parameters skip parsing; for other items, text saved during editing replaces the selection
    // once.
    if (item instanceof Parameter) {
      this.oldValue = null;
      return item;
    } else if (_savedEditing != null) {
      item = _savedEditing;
      _savedEditing = null;
    }

    // The empty entry returns null without clearing oldValue.
    if (EMPTY_ITEM.equals(item)) {
      return null;
    }

    Object value;

    try {
      // The cast throws for any non-String item, such as a Double taken from the wrapper; that
      // case, like unparseable text, returns oldValue.
      value = new Double(FORMAT.parse((String) item).doubleValue());
    } catch (Exception pe) {
      value = this.oldValue;
    }

    // Cleared so that a later read cannot return a stale value.
    this.oldValue = null;

    return value;
  }

  private void reset() {
    input.removeAllItems();
    input.addItem(EMPTY_ITEM);
    if (!isSimpleMode()) {
      input.addItem(NEWPARAM_ITEM);
    }

    addParams(input);
  }
}
