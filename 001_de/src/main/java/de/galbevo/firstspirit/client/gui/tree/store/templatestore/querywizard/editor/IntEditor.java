/*
 * Edits an Integer in a plain text field without parameter support, formatting with a shared
 * integer-only NumberFormat in setValue and parsing in getValue. The package-private constructor
 * and convert let LongEditor reuse the field and the parsing with another type and result
 * conversion. Each read clears the field and the remembered value.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.text.NumberFormat;

/**
 * Editor for 'java.lang.Integer'.
 */
public class IntEditor
  extends AbstractEditor
{
  //---------------------------------------------------------------------------
  // constants
  // -------------------------------------------------------------------------
  private static final Class TYPE = Integer.class;
  /**
   * Package-visible, shared by all instances including LongEditor, and uses the default locale.
   */
  static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

  static {
    // With integer-only parsing, "12.7" parses to 12 and the fraction is dropped.
    FORMAT.setParseIntegerOnly(true);
  }

  // -------------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------------
  private FsTextField intTF;
  private Object oldValue;

  // -------------------------------------------------------------------------
  // constructor
  // -------------------------------------------------------------------------
  public IntEditor() {
    super(TYPE, COMPARE_OPERATORS, true);
    init();
  }

  public IntEditor(boolean useOperators) {
    super(TYPE, COMPARE_OPERATORS, useOperators);
    init();
  }

  /**
   * Lets a subclass pass its own type and simple-mode flag.
   */
  IntEditor(boolean simpleMode, Class type, boolean useOperators) {
    super(simpleMode, type, COMPARE_OPERATORS, useOperators);
    init();
  }

  private void init() {
    add(intTF = new FsTextField(), GBC_FACTORY.create(1, 0, 0, 1, 1.0d, 1.0d, GridBagConstraints.HORIZONTAL));
    intTF.getDocument().addDocumentListener(new AutoOperatorChooser());
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------
  public void addActionListener(ActionListener listener) {
    this.intTF.addActionListener(listener);
  }

  public void removeActionListener(ActionListener listener) {
    this.intTF.removeActionListener(listener);
  }

  public void addEditorFocusListener(FocusListener listener) {
    super.addEditorFocusListener(listener);
    this.intTF.addFocusListener(listener);
  }

  public void removeEditorFocusListener(FocusListener listener) {
    super.removeEditorFocusListener(listener);
    this.intTF.removeFocusListener(listener);
  }

  public void setValue(Object value) {
    this.intTF.setText(value != null ? FORMAT.format(value) : null);
    this.oldValue = value;
  }

  public Object getValue() {
    Object value = null;

    try {
      // Parsed numbers go through convert, which a subclass overrides to choose the result type;
      // empty or unparseable text returns the value last set.
      value = convert(FORMAT.parse(intTF.getText()));
    } catch (Exception pe) {
      value = this.oldValue;
    }

    // Clearing both makes each value set readable only once.
    this.oldValue = null;
    this.intTF.setText(null);

    return value;
  }

  /**
   * parse returns a Long for whole numbers, so the intValue branch normally runs and truncates to
   * 32 bits: "3000000000" gives -1294967296.
   */
  Number convert(Number number) {
    if (number instanceof Integer) {
      return number;
    }

    return number.intValue();
  }
}
