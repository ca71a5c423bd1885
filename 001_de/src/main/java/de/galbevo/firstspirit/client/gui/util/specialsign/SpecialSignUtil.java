package de.galbevo.firstspirit.client.gui.util.specialsign;

import de.galbevo.firstspirit.common.gui.FsTextField;

import javax.swing.JLabel;

/**
 * Utilities to help special sign components.
 */
class SpecialSignUtil {
  /**
   * Deny public instantiation of this class. Only static methods to be used.
   */
  private SpecialSignUtil() {
  }

  /**
   * Set text of a label through a special sign and provide option to display as hex.
   *
   * @param character the data
   * @param label     the label to be adopted
   * @param decode    <code>true</code> to show the unicode hex number
   */
  public static void adopt(final Character character, final JLabel label, final boolean decode) {
    label.setText(getTextualValue(character, decode));
  }

  /**
   * Set text of a textfield through a special sign and provide option to display as hex.
   *
   * @param character the data
   * @param textField the textfield to be adopted
   * @param decode    <code>true</code> to show the unicode hex number
   */
  public static void adopt(final Character character, final FsTextField textField, final boolean decode) {
    textField.setText(getTextualValue(character, decode));
  }

  /**
   * Get the textual value.
   *
   * @param character the value
   * @param decode    <code>true</code> to show the unicode hex number
   * @return the textual value
   */
  private static String getTextualValue(final Character character, final boolean decode) {
    if (character != null && decode) {
      try {
        String hex = Integer.toHexString(character);
        // The hex text is left-padded to at least four digits. For example, 'A' becomes "#0041"
        // and 0x20AC becomes "#20ac", in lower case.
        for (int i = hex.length(); i < 4; i++) {
          hex = "0" + hex;
        }
        return "#" + hex;
      } catch (NumberFormatException nfe) {
        return "";
      }
    }
    // A null character gives an empty string whether or not decode is set.
    return character != null ? Character.toString(character) : "";
  }
}
