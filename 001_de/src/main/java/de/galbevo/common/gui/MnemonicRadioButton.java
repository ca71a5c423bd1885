package de.galbevo.common.gui;

import de.galbevo.common.util.Pair;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JRadioButton;

/**
 * A {@link JRadioButton} that allows to define button mnemonics.
 *
 */
public class MnemonicRadioButton extends JRadioButton {

  private static final long serialVersionUID = 7072042441400338085L;

  /**
   * Creates a radio button with the given text.
   *
   * @param text the text
   */
  public MnemonicRadioButton(final String text) {
    super(text);
    setOpaque(false);
  }

  /**
   * Creates a radio button with given action.
   *
   * @param action the action
   */
  public MnemonicRadioButton(final Action action) {
    super(action);
    setOpaque(false);
  }

  @Override
  public void setText(final String text) {
    // Uses the same "&" parsing as the other mnemonic components, so one text syntax works
    // everywhere.
    final Pair<String, Integer> pair = MnemonicCheckBox.calculateMnemonicIndex(text);
    final String displayedText = pair.getKey();
    super.setText(displayedText);
    if (pair.getValue() != null) {
      final Integer index = pair.getValue();
      setMnemonic(displayedText.charAt(index));
      setDisplayedMnemonicIndex(index);
    }
  }

  @Override
  public void setModel(final ButtonModel newModel) {
    // keep the mnemonic if the new model has none
    final int mnemonic = getMnemonic();
    final int index = getDisplayedMnemonicIndex();
    super.setModel(newModel);
    // A replacing model without a mnemonic inherits the previous one, so a model swap does not
    // lose a mnemonic set from text.
    if ((newModel.getMnemonic() == 0) && (index != -1)) {
      setMnemonic(mnemonic);
      setDisplayedMnemonicIndex(index);
    }
  }
}
