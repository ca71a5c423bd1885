package de.galbevo.common.gui;

import de.galbevo.common.util.Pair;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;

/**
 *
 * A checkbox that supports mnemonics.
 *
 */
public class MnemonicCheckBox extends JCheckBox {

  private static final long serialVersionUID = -5762365223352500906L;

  /**
   * Creates a CheckBox with the given text.
   *
   * @param text the text
   */
  public MnemonicCheckBox(final String text) {
    super(text);
    setOpaque(false);
  }

  /**
   * Creates a CheckBox with the given action.
   *
   * @param action the action
   */
  public MnemonicCheckBox(final Action action) {
    super(action);
    setOpaque(false);
  }

  @Override
  public void setText(final String text) {
    final Pair<String, Integer> pair = calculateMnemonicIndex(text);
    final String displayText = pair.getKey();
    super.setText(displayText);
    if (pair.getValue() != null) {
      final Integer index = pair.getValue();
      setMnemonic(displayText.charAt(index));
      setDisplayedMnemonicIndex(index);
    }
  }

  /**
   * Extracts the admissible mnemonic and its index from the given button text.
   *
   * @param text the text with an optional mnenonic index.
   * @return a pair containing the adjusted text without & and the mnemonic index (index in the adjusted text,
   * null if no index could be determined).
   */
  public static Pair<String, Integer> calculateMnemonicIndex(final String text) {
    // Index counts the characters emitted before the first unescaped "&"; only that first "&"
    // marks the mnemonic.
    boolean indexFound = false;
    int index = 0;
    if (text != null) {
      final int len = text.length();
      final StringBuffer buffer = new StringBuffer(len);
      for (int i = 0; i < len; i++) {
        char c = text.charAt(i);
        switch (c) {
          case '\\':
            // "\&" escapes an & in the text
            i++;
            // The index grows by the number of characters appended, so it stays a position in the
            // output text.
            if (i >= len) {
              // trailing backslash is kept as is
              buffer.append('\\');
              if (!indexFound) {
                index++;
              }
              break;
            }
            c = text.charAt(i);
            if (c == '&') {
              buffer.append('&');
              if (!indexFound) {
                index++;
              }
              break;
            } else {
              // Only "\&" is an escape; any other backslash pair is copied unchanged, two
              // characters.
              buffer.append('\\');
              buffer.append(c);
              if (!indexFound) {
                index += 2;
              }
            }
            break;
          case '&':
            if (indexFound) {
              // Later "&" characters after the mnemonic marker are kept as literal text.
              buffer.append(c);
            } else {
              indexFound = true;
            }
            break;
          default:
            if (!indexFound) {
              index++;
            }
            buffer.append(c);
            break;
        }
      }
      if (indexFound) {
        // E.g. "Sa&ve" yields ("Save", 2). A trailing "&" yields the adjusted text with a null
        // index, as there is no character to mark.
        return Pair.create(buffer.toString(), index < buffer.length() ? index : null);
      }
    }
    // Without a marker the text is returned unchanged, null included, with a null index.
    return Pair.create(text, null);
  }

  @Override
  public void setModel(final ButtonModel newModel) {
    // keep the mnemonic if the new model has none
    final int mnemonic = getMnemonic();
    final int index = getDisplayedMnemonicIndex();
    super.setModel(newModel);
    // An index of -1 means no mnemonic was displayed, so there is nothing to keep.
    if ((newModel.getMnemonic() == 0) && (index != -1)) {
      setMnemonic(mnemonic);
      setDisplayedMnemonicIndex(index);
    }
  }
}
