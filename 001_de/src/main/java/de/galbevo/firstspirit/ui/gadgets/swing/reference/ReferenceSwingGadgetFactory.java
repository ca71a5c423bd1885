/*
 * Supplies the gadget for GomReference forms: each call to create builds a new
 * ReferenceSwingGadget from the given context and returns it, and nothing is kept between calls.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.reference;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * This factory creates {@link ReferenceSwingGadget}s for {@link GomReference} forms.
 */
public class ReferenceSwingGadgetFactory implements SwingGadgetFactory<GomReference>
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SwingGadget create(SwingGadgetContext<GomReference> gadgetContext) {
		return new ReferenceSwingGadget(gadgetContext);
	}
}
