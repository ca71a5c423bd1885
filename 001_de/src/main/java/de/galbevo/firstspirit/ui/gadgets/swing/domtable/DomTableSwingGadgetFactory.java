/*
 * Creates a new DomTableSwingGadget for each GomDomTable form element, passing the context on
 * unchanged; the factory itself keeps no state between calls.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.domtable;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomDomTable;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * A factory for {@link DomTableSwingGadget}s
 */
public class DomTableSwingGadgetFactory implements SwingGadgetFactory<GomDomTable> {

	@Override
	public SwingGadget create(final SwingGadgetContext<GomDomTable> context) {
		return new DomTableSwingGadget(context);
	}

}
