package de.galbevo.common.gui;

import de.galbevo.common.util.Pair;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label that will automatically process mnemonics embedded in the label text.
 */
public class MnemonicLabel extends JLabel implements PropertyChangeListener {

  private static final long serialVersionUID = -4788369550696975500L;

  /**
   * Creates a mnemonic label with the given text.
   *
   * @param text the text
   */
  public MnemonicLabel(final String text) {
    super(text);
    init();
  }

  /**
   * Creates a mnemonic label with the given text and component to be proxified.
   *
   * @param text the text
   * @param componentToActivate The component this label is labelFor
   */
  public MnemonicLabel(final String text, final Component componentToActivate) {
    super(text);
    setLabelFor(componentToActivate);
    init();
  }

  /**
   * Creates a mnemonic label with the given text, icon and alignment.
   *
   * @param text the text
   * @param icon the icon
   * @param horizontalAlignment the alignment
   */
  public MnemonicLabel(final String text, final Icon icon, final int horizontalAlignment) {
    // This constructor skips init, so clicking the label does not focus its labelFor component.
    super(text, icon, horizontalAlignment);
  }
  
  /**
   * Follows the enabled state of the labelFor component, so the label is disabled whenever that component is.
   */
  @Override
  public void setLabelFor(Component c) {
    // The listener is removed from the previous target so it stops toggling this label.
    Component old = getLabelFor();
    if (old != null) {
      old.removePropertyChangeListener("enabled", this);
    }
    super.setLabelFor(c);
    if (c != null) {
      c.addPropertyChangeListener("enabled", this);
    }
    // With no target the label is enabled; otherwise it starts in the target's current state.
    setEnabled(c == null || c.isEnabled());
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // The listener is registered only for "enabled", so the new value is a Boolean.
    setEnabled((Boolean)evt.getNewValue());
  }

  /**
   * Initializes the mnemonic label and assigns a mouse click listener that tries to obtain keyboard focus
   * for the component assigned to this label (if any).
   */
  private void init() {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Component labelFor = getLabelFor();
        if (labelFor != null) {
          // Clicking the label moves keyboard focus to its target, like pressing the mnemonic.
          labelFor.requestFocus();
        }
      }
    });
  }

  @Override
  public void setText(final String text) {
    final Pair<String, Integer> pair = MnemonicCheckBox.calculateMnemonicIndex(text);
    final String displayText = pair.getKey();
    super.setText(displayText);
    if (pair.getValue() != null) {
      final Integer index = pair.getValue();
      // Only the displayed mnemonic is set; the key press is handled through labelFor.
      setDisplayedMnemonic(displayText.charAt(index));
      setDisplayedMnemonicIndex(index);
    }
  }
}
