/*
 * Edits a Double in a plain text field without parameter support, formatting with a shared
 * DecimalFormat in setValue and parsing it back in getValue. Each read clears the text field and
 * the remembered value, so a value set is read once.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Editor for 'java.lang.Double'.
 */
public class DoubleEditor
  extends AbstractEditor
{
  /**
   * Uses the default locale's pattern and is shared by every instance; parse reads the longest
   * valid prefix, so "12abc" gives 12.
   */
  private static final NumberFormat FORMAT = new DecimalFormat();

  //---------------------------------------------------------------------------
  // constants
  // -------------------------------------------------------------------------
  private static final Class TYPE = Double.class;

  // -------------------------------------------------------------------------
  // members
  // -------------------------------------------------------------------------
  private FsTextField doubleTF;
  /**
   * Holds the value given to setValue, which getValue returns when the text cannot be parsed.
   */
  private Object oldValue;

  // -------------------------------------------------------------------------
  // constructor
  // -------------------------------------------------------------------------
  public DoubleEditor() {
    // The no-argument form turns operators on.
    super(TYPE, COMPARE_OPERATORS, true);
    init();
  }

  public DoubleEditor(boolean useOperators) {
    super(TYPE, COMPARE_OPERATORS, useOperators);
    init();
  }

  private void init() {
    add(doubleTF = new FsTextField(), GBC_FACTORY.create(1, 0, 0, 1, 1.0d, 1.0d, GridBagConstraints.HORIZONTAL));
    // Typing in the field reaches AutoOperatorChooser.
    doubleTF.getDocument().addDocumentListener(new AutoOperatorChooser());
  }

  // -------------------------------------------------------------------------
  // public methods
  // -------------------------------------------------------------------------
  public void addActionListener(ActionListener listener) {
    this.doubleTF.addActionListener(listener);
  }

  public void removeActionListener(ActionListener listener) {
    this.doubleTF.removeActionListener(listener);
  }

  public void addEditorFocusListener(FocusListener listener) {
    super.addEditorFocusListener(listener);
    this.doubleTF.addFocusListener(listener);
  }

  public void removeEditorFocusListener(FocusListener listener) {
    super.removeEditorFocusListener(listener);
    this.doubleTF.removeFocusListener(listener);
  }

  public void setValue(Object value) {
    // null empties the field; a value that is not a Number makes DecimalFormat.format throw
    // IllegalArgumentException.
    this.doubleTF.setText(value != null ? FORMAT.format(value) : null);
    this.oldValue = value;
  }

  public Object getValue() {
    Object value = null;

    try {
      // The parsed result is always wrapped as a Double, so "5", which parse returns as a Long,
      // becomes 5.0.
      value = new Double(FORMAT.parse(this.doubleTF.getText()).doubleValue());
    } catch (Exception pe) {
      value = this.oldValue;
    }

    // Clearing both means a second call with no setValue in between finds empty text, fails to
    // parse it and returns null.
    this.oldValue = null;
    this.doubleTF.setText(null);

    return value;
  }
}
