package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Consumer implementation which inserts/replaces {@link String strings}, transferred to a {@link JTextComponent text
 * component}.
 */
public class TextComponentStringConsumer implements TransferHost.Consumer {

  private final JTextComponent _textComponent;
  private final List<TransferType<String>> _transferTypes;

  /**
   * Constructs a new string consumer with {@link TransferType TransferTypes} of any type.
   *
   * Accepts all transfer types given. For each drag/paste operation on the associated {@link JTextComponent},
   * the transfer types are treated as a priority list. The first transfer type which has a matching content
   * will be chosen for transferring its content into the text component.
   *
   * @param textComponent The text component that will receive the {@link #consume consumed} strings
   * @param transferTypes Arbitrary amount of transfer types that are accepted for transfer
   */
  public TextComponentStringConsumer(final JTextComponent textComponent, final TransferType<String>... transferTypes) {
    _textComponent = textComponent;
    _transferTypes = new ArrayList<TransferType<String>>();
    // A null varargs array leaves the list empty, and accepts then rejects every transfer.
    if (transferTypes != null) {
      Collections.addAll(_transferTypes, transferTypes);
    }
  }

  public Collection<TransferType<?>> getTransferTypes() {
    return Collections.<TransferType<?>>unmodifiableList(_transferTypes);
  }

  /**
   * Accepts a transfer if any transfer types were given.
   *
   * @return {@code true} if this consumer has at least one transfer type
   */
  @Override
  public boolean accepts(final CommodityContainer commodities, final Point location) {
    // Only checks that some types exist; consume may still insert nothing if no type has content.
    return !_transferTypes.isEmpty();
  }

  @Override
  public void consume(final CommodityContainer commodities, final Point location) throws TransferException {
    // Types are tried in priority order; the first one with content wins and only its first value
    // is used.
    for (TransferType<String> transferType : _transferTypes) {
      List<String> values = commodities.get(transferType);
      if (!values.isEmpty()) {
        String text = values.get(0);
        // Replace mode overwrites the current selection, and the transfer location is ignored.
        if (commodities.replace()) {
          _textComponent.replaceSelection(text);
          return;
        } else {
          // insert mode
          int insertPosition = (location != null) ? _textComponent.viewToModel(location) : _textComponent.getDocument().getLength();
          try {
            _textComponent.getDocument().insertString(insertPosition, text, null);
            // the content of the current transfer type has been written into the text component
            return;
          } catch (BadLocationException e) {
            // continue with next transfer type
            Logging.logError("Text transfer failed", e, TextComponentStringConsumer.class);
          }
        }
      }
    }
  }
}
