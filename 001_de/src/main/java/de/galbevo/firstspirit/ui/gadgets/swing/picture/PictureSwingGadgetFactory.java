/*
 * Builds picture gadgets: create passes the gadget context to a new PictureSwingGadget and returns
 * it, so each call yields its own gadget instance bound to that context.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.picture;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Factory implementation of a picture swing gadget.
 *
 */
public class PictureSwingGadgetFactory implements SwingGadgetFactory<GomPicture> {

	/** {@inheritDoc} */
	@Override
	public SwingGadget create(final SwingGadgetContext<GomPicture> gadgetContext) {
		return new PictureSwingGadget(gadgetContext);
	}



}
