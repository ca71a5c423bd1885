package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionRenderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows options (or the values of options) by their label in the language of the option renderer.
 */
public class OptionsListCellRenderer extends DefaultListCellRenderer {

  private static final long serialVersionUID = 1L;

  private final OptionRenderer _optionRenderer;

  public OptionsListCellRenderer(final OptionRenderer optionRenderer) {
    _optionRenderer = optionRenderer;
  }

  @Override
  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
                                                final boolean cellHasFocus) {
    // An unknown value (null option) or an option with a null value gives an empty text, which is
    // shown as one space below.
    final Option option = _optionRenderer.render(value);
    final Object label = option != null ? option.getValue() : null;
    super.getListCellRendererComponent(list, label != null ? label.toString() : "", index, isSelected, cellHasFocus);
    // an empty label would collapse the cell
    if (getText().length() == 0) {
      setText(" ");
    }
    return this;
  }
}
