/*
 * A Swing text area whose document drops or cuts inserted text once a character limit is reached,
 * with a way to set text past that limit. setMaximumCharCount stores the limit and turns the check
 * on. setTextUnrestricted turns the check off for a single setText call only. The inner document
 * reads both fields on every insert.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.textarea;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.TextComponentFeatures;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.PlainDocument;

/**
 * A FsTextArea, which supports enabling and disabling a character limit.
 */
public class RestrictableTextArea extends FsTextArea {

  private int _maxInputLength;
  private volatile boolean _restrictionEnabled;

  public RestrictableTextArea(int rows, int columns) {
    super(null, rows, columns, false, null);
    setDocument(new RestrictableDocument());
    enableDragRecognitionSupport();
  }

  @Override
  public void setEditable(boolean editable) {
    super.setEditable(editable);
    if (!editable) return;
    Caret caret = getCaret();
    if (caret == null) return;
    //dont show caret if component is not focused
    if (isFocusOwner()) caret.setVisible(true);
  }

  public void setMaximumCharCount(int count) {
    _maxInputLength = count;
    _restrictionEnabled = true;
  }

  public void setTextUnrestricted(String text) {
    // the RestrictableDocument's insertString method afterwards will check _restrictionEnabled
    _restrictionEnabled = false;
    setText(text);
    _restrictionEnabled = true;
  }

  private void enableDragRecognitionSupport() {
    // The client property is always set, but drag support is installed only if LookUp returns a
    // TextComponentFeatures instance.
    putClientProperty("DragRecognitionSupportEnabled", true);
    TextComponentFeatures textComponentFeatures = LookUp.get(TextComponentFeatures.class);
    if (textComponentFeatures != null) textComponentFeatures.installDragSupport(this);
  }

  private class RestrictableDocument extends PlainDocument {
    private static final long serialVersionUID = 1L;

    @Override
    public void insertString(int offs, String str, AttributeSet a) {
      // A limit of zero or less means no limit. Example: with limit 10 and length 8, inserting
      // "abcd" keeps only "ab".
      if (_restrictionEnabled && _maxInputLength > 0) {
        if (getLength() >= _maxInputLength) return;
        if (getLength() + str.length() >= _maxInputLength) {
          str = str.substring(0, _maxInputLength - getLength());
        }
      }
      // A bad offset is swallowed, so that insert is lost without notice.
      try {
        super.insertString(offs, str, a);
      } catch (BadLocationException exc) {
        // ignore
      }
    }
  }
}
