/*
 * Builds the Swing gadget for GomDom form elements by passing the supplied gadget context
 * unchanged to a new DomSwingGadget, one instance per create call.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * This class implements the factory to create new
 * swing gadgets.
 *
 *
 */
public class DomSwingGadgetFactory implements SwingGadgetFactory<GomDom> {

	@Override
	public SwingGadget create(SwingGadgetContext<GomDom> context) {
		return new DomSwingGadget(context);
	}

}
