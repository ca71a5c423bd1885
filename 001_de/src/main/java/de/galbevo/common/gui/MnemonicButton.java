/*
 * A Swing button that reads its mnemonic from an '&' marker in its text, is painted non-opaque,
 * and calls GuiUtil.setGuiTestIdentifier on itself after its text or action is set.
 */
package de.galbevo.common.gui;

import de.galbevo.common.util.Pair;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button with support for button mnemonics.
 *
 */
public class MnemonicButton extends JButton {

  private static final long serialVersionUID = 3268267013429527136L;

  public MnemonicButton() {
  }
  
  public MnemonicButton(final String text) {
    super(text);
    GuiUtil.setGuiTestIdentifier(this);
  }

  public MnemonicButton(final Action action) {
    super(action);
    GuiUtil.setGuiTestIdentifier(this);
  }

  public MnemonicButton(Icon icon) {
    super(icon);
    GuiUtil.setGuiTestIdentifier(this);
  }

  public MnemonicButton(final String text, final Icon icon) {
    super(text, icon);
    GuiUtil.setGuiTestIdentifier(this);
  }

  public void setGuiTestIdentifier(final String identifier) {
    GuiUtil.setGuiTestIdentifier(identifier, this);
  }

  @Override
  public void setAction(Action action) {
    super.setAction(action);
    GuiUtil.setGuiTestIdentifier(this);
  }

  @Override
  public void setText(final String text) {
    // The first unescaped '&' is removed and its position is kept: "Sa&ve" shows "Save" with index
    // 2, so the mnemonic is 'v'.
    final Pair<String, Integer> pair = MnemonicCheckBox.calculateMnemonicIndex(text);
    final String displayedText = pair.getKey();
    super.setText(displayedText);
    // The index is null when there is no '&' or it ends the text; the previous mnemonic then
    // stays.
    if (pair.getValue() != null) {
      final Integer index = pair.getValue();
      setMnemonic(displayedText.charAt(index));
      setDisplayedMnemonicIndex(index);
    }
    GuiUtil.setGuiTestIdentifier(this);
  }

  @Override
  protected void init(final String text, final Icon icon) {
    super.init(text, icon);
    // Every JButton constructor runs init, so each of these buttons ends up non-opaque.
    setOpaque(false);
  }
}
