/*
 * Creates a ComboboxSwingGadget for each GomCombobox gadget context, passing the context straight
 * to the gadget's constructor, which registers its aspects.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.combobox;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomCombobox;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

public class ComboboxSwingGadgetFactory implements SwingGadgetFactory<GomCombobox> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SwingGadget create(final SwingGadgetContext<GomCombobox> context) {
		return new ComboboxSwingGadget(context);
	}
}
