/*
 * Supplies the Swing gadget factory for button GOM definitions by creating a new ButtonSwingGadget
 * for each context passed in.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.button;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomButton;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * An implementation of {@link de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory} for creating
 * {@link de.galbevo.firstspirit.ui.gadgets.swing.button.ButtonSwingGadget}s.
 */
public class ButtonSwingGadgetFactory implements SwingGadgetFactory<GomButton> {

	@Override
	public SwingGadget create(final SwingGadgetContext<GomButton> gomScriptSwingGadgetContext) {
		// Each call builds a separate gadget, so no widget or value state is shared between forms.
		return new ButtonSwingGadget(gomScriptSwingGadgetContext);
	}

}
