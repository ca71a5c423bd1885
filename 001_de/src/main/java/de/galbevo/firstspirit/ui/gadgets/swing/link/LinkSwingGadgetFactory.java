package de.galbevo.firstspirit.ui.gadgets.swing.link;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Factory for swing implementation of link gadget.
 **/
public class LinkSwingGadgetFactory implements SwingGadgetFactory<GomLink> {
	/**
	 * Creates a gadget for editing a link.
	 *
	 * @param context the context
	 * @return a gadget for editing a link
	 */
	public SwingGadget create(final SwingGadgetContext<GomLink> context) {
		// Each call builds a new gadget; the context must be a SwingGadgetContextImpl, or
		// construction fails.
		return new LinkSwingGadget(context);
	}
}
