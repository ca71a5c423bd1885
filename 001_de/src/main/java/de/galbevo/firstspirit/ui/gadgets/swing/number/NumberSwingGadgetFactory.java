/*
 * Creates a new NumberSwingGadget for the given number context on each call; the factory keeps no
 * state, so every context gets its own gadget and text field.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.number;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * A factory for swing gadgets for {@link GomNumber}s.
 */
public class NumberSwingGadgetFactory implements SwingGadgetFactory<GomNumber> {
  @Override
  public SwingGadget create(final SwingGadgetContext<GomNumber> context) {
    return new NumberSwingGadget(context);
  }
}
