package de.galbevo.firstspirit.ui.gadgets.swing.checkbox;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckbox;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Factory for {@link CheckboxSwingGadget} instances.
 */
public class CheckboxSwingGadgetFactory implements SwingGadgetFactory<GomCheckbox> {

	/**
	 * Creates a new gadget from a given gadget context.
	 *
	 * @param context the context containing parameters for the requested gadget.
	 * @return a new Swing gadget for rendering checkbox element.
	 */
	@Override
	public SwingGadget create(final SwingGadgetContext<GomCheckbox> context) {
		// Each call returns a new gadget; no instance is shared between contexts.
		return new CheckboxSwingGadget(context);
	}
}
