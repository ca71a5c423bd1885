/*
 * Creates a new DateSwingGadget for each GomDate form context it receives; the factory keeps no
 * state of its own between calls.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.date;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

public class DateSwingGadgetFactory implements SwingGadgetFactory<GomDate> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SwingGadget create(final SwingGadgetContext<GomDate> context) {
		return new DateSwingGadget(context);
	}
}
