package de.galbevo.firstspirit.common.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;

import org.junit.Test;

/** Input into a length-limited field. */
public class RestrictedTextFieldTest {

  @Test
  public void typingIntoFieldLongerThanLoweredLimitAddsNothing() throws Exception {
    final RestrictedTextField.RestrictedDocument document = new RestrictedTextField.RestrictedDocument();
    document.init(10, Toolkit.getDefaultToolkit(), null, null, false, false, null);
    document.insertString(0, "12345678", null);
    // The limit drops to 5 while 8 characters remain, and the existing text is kept.
    document.init(5, Toolkit.getDefaultToolkit(), null, null, false, false, null);

    document.insertString(0, "x", null);

    // The insert is refused as a whole. The existing text is neither trimmed nor extended.
    assertEquals("12345678", document.getText(0, document.getLength()));
  }
}
