/*
 * Creates the Swing gadget for index forms by wrapping the given context in a new
 * IndexSwingGadget. It keeps no state, so each call yields a separate gadget.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Access point for the {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget}.
 */
public class IndexSwingGadgetFactory implements SwingGadgetFactory<GomIndexImpl> {
    @Override
    public SwingGadget create(final SwingGadgetContext<GomIndexImpl> context) {
        return new IndexSwingGadget(context);
    }
}
