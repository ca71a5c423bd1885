/*
 * Factory that builds a new FsListSwingGadget from each gadget context it receives.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

public class FsListSwingGadgetFactory implements SwingGadgetFactory<GomFsList> {
  @Override
  public SwingGadget create(SwingGadgetContext<GomFsList> context) {
    return new FsListSwingGadget(context);
  }
}
