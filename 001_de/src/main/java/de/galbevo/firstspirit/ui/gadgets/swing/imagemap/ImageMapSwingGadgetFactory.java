package de.galbevo.firstspirit.ui.gadgets.swing.imagemap;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomImageMap;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * A factory to create a SwingGadget to edit image maps
 *
 * @see SwingGadgetFactory
 */
public class ImageMapSwingGadgetFactory implements SwingGadgetFactory<GomImageMap> {
  @Override
  public SwingGadget create(final SwingGadgetContext<GomImageMap> context) {
    // A new gadget is built on each call; no instance is shared between contexts.
    return new ImageMapSwingGadget(context);
  }
}
