/*
 * Creates a new TextSwingGadget for each context it receives and keeps no state between calls.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.text;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

public class TextSwingGadgetFactory implements SwingGadgetFactory<GomText> {

	@Override
	public SwingGadget create(SwingGadgetContext<GomText> context) {
		return new TextSwingGadget(context);
	}

}
