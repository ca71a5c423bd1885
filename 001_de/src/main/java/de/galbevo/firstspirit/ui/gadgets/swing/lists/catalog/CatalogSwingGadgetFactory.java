/*
 * Creates the Swing gadget for catalog lists by handing the given context, typed to the catalog
 * form element, to a new CatalogSwingGadget on each call.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * A {@link SwingGadgetFactory} for catalog lists.
 */
public class CatalogSwingGadgetFactory implements SwingGadgetFactory<GomCatalogImpl> {
  @Override
  public SwingGadget create(final SwingGadgetContext<GomCatalogImpl> context) {
    return new CatalogSwingGadget(context);
  }
}
