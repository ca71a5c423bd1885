/*
 * Creates one toggle gadget per GomToggle form context without further setup. The gadget builds
 * its editor and Swing component lazily, on first use.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.toggle;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Swing form factory for GOM {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle} support.
 */
public class ToggleSwingGadgetFactory implements SwingGadgetFactory<GomToggle> {

	@Override
	public SwingGadget create(final SwingGadgetContext<GomToggle> context) {
		return new ToggleSwingGadget(context);
	}

}
