/*
 * Creates a new GroupSwingGadget on each create call, handing the context straight through; the
 * factory itself holds no state.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.group;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomGroup;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * @see GroupSwingGadget for details
 */
public class GroupSwingGadgetFactory implements SwingGadgetFactory<GomGroup> {

	@Override
	public SwingGadget create(final SwingGadgetContext<GomGroup> context) {
		return new GroupSwingGadget(context);
	}
}
