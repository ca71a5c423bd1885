/*
 * Supplies a new ListSwingGadget for each list-select context passed to create; the factory holds
 * no state, so every call builds an independent gadget.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.list;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomListSelect;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

public class ListSwingGadgetFactory implements SwingGadgetFactory<GomListSelect> {

  @Override
  public SwingGadget create(final SwingGadgetContext<GomListSelect> context) {
    return new ListSwingGadget(context);
  }

}
