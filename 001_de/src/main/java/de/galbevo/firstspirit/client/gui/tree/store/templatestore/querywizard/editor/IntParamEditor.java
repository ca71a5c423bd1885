/*
 * Edits an Integer filter value in an editable combo box holding an empty entry, a new-parameter
 * entry outside simple mode and the parameters from addParams. setValue rebuilds the list and
 * inserts the formatted number at the top. getValue resolves the new-parameter entry and returns
 * parameters unchanged; any other item is parsed with an integer-only format. convertValue decides
 * the result type, and LongParamEditor reuses all of this by passing Long.class to the
 * package-private constructor and overriding convertValue.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.or.query.Parameter;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * ParamEditor for java.lang.Integer.
 */
public class IntParamEditor
  extends AbstractEditor
{
  //---------------------------------------------------------------------------
  // constants
  // -------------------------------------------------------------------------
  private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();
  /**
   * Assigned in the static block, after FORMAT has been set to integer-only parsing.
   */
  private static final Class TYPE;

  // -------------------------------------------------------------------------
  // static initializer
  // -------------------------------------------------------------------------
  static {
    // Integer-only parsing turns "7.9" into 7.
    FORMAT.setParseIntegerOnly(true);
    TYPE = Integer.class;
  }

  // -------------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------------
  private JComboBox input;
  private Object oldValue;

  // -------------------------------------------------------------------------
  // constructor
  // -------------------------------------------------------------------------
  IntParamEditor(boolean simpleMode, Class type) {
    // The given type goes to the base class; the operators are always COMPARE_OPERATORS.
    super(simpleMode, type, COMPARE_OPERATORS);

    add(input = new EditorComboBox(), GBC_FACTORY.create(1, 0, 1.0d, 1.0d));
    input.addItemListener(new AutoOperatorChooser());
    input.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ie) {
        // Only String items are editable; parameters and other entries lock the field.
        input.setEditable(input.getSelectedItem() instanceof String);
      }
    });

    final JTextField editor = (JTextField) input.getEditor().getEditorComponent();
    editor.getDocument().addDocumentListener(new AutoOperatorChooser());
    // The text editor also gets a SaveEditingListener, with no reference kept here.
    new SaveEditingListener(editor);
  }

  /**
   * The public constructor fixes the type to Integer.
   */
  public IntParamEditor(boolean simpleMode) {
    this(simpleMode, TYPE);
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
    // A Number is shown as formatted text inserted at the top; other types are selected as they
    // are.
    if (value != null && value instanceof Number) {
      // For example, 1234 shows as "1,234" with an English default locale and is kept as oldValue
      // for getValue's fallback.
      final Object tmp = FORMAT.format(value);
      this.input.insertItemAt(tmp, 0);
      this.oldValue = value;
      value = tmp;
    } else {
      this.oldValue = null;
    }
    // Null selects the empty entry and leaves oldValue null.
    this.input.setSelectedItem(value != null ? value : EMPTY_ITEM);
  }

  public Object getValue() {
    Object item = input.getSelectedItem();

    // Picking the new-parameter entry uses createFilterParam's result; otherwise it falls back to
    // the wrapper's parameter or value, or else to the empty entry.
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
      oldValue = null;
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
      // A non-String item, such as a number taken from the wrapper, makes the cast throw; that
      // case, like unparseable text, returns oldValue.
      final Number number = FORMAT.parse((String) item);
      value = convertValue(number);
    } catch (Exception pe) {
      value = oldValue;
    }

    oldValue = null;

    return value;
  }

  /**
   * parse yields a Long for whole numbers, so the result is usually narrowed with intValue:
   * "3000000000" gives -1294967296. LongParamEditor overrides this to keep a Long.
   */
  Number convertValue(Number number) {
    if (number instanceof Integer)
      return number;
    else
      return number.intValue();
  }

  /**
   * Rebuilds the list from scratch, leaving out the new-parameter entry in simple mode, before
   * addParams appends the parameters.
   */
  private void reset() {
    input.removeAllItems();
    input.addItem(EMPTY_ITEM);
    if (!isSimpleMode()) {
      input.addItem(NEWPARAM_ITEM);
    }

    addParams(input);
  }
}
