/*
 * Builds radio button gadgets: create passes the context to the package-private
 * RadiobuttonSwingGadget constructor, so this public class is the way to obtain one from outside
 * the package.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.radiobutton;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomRadiobutton;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

public class RadiobuttonSwingGadgetFactory implements SwingGadgetFactory<GomRadiobutton> {

	@Override
	public SwingGadget create(final SwingGadgetContext<GomRadiobutton> gadgetContext) {
		return new RadiobuttonSwingGadget(gadgetContext);
	}

}
