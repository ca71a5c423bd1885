/*
 * Swing gadget factory for the "file" gadget type: each call to create builds a new
 * FileSwingGadget bound to the supplied context, so no state is kept between gadgets.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.file;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Creates a new gadget of the type "file".
 */
public class FileSwingGadgetFactory implements SwingGadgetFactory<GomFile> {
  @Override
  public SwingGadget create(final SwingGadgetContext<GomFile> gadgetContext) {
    return new FileSwingGadget(gadgetContext);
  }
}
