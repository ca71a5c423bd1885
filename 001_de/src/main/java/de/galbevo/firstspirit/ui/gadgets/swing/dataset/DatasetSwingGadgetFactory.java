/*
 * Chooses a Swing gadget for a dataset form element from its mode. DIALOG yields an inline form
 * gadget when the context supports inline viewports and a sheet gadget otherwise; SHEET yields a
 * sheet gadget; any other mode yields a single-line gadget.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContextImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * The {@code DatasetSwingGadgetFactory} class provides support to handle certain {@code GomDatasetModes}.
 */
public class DatasetSwingGadgetFactory implements SwingGadgetFactory<GomDataset> {
	@Override
	public SwingGadget create(final SwingGadgetContext<GomDataset> context) {
		switch (context.getGom().mode()) {
			case DIALOG:
				// In DIALOG mode, the context must be a SwingGadgetContextImpl; any other context
				// type raises a ClassCastException.
				if (((SwingGadgetContextImpl) context).supportsInlineViewports()) {
					return new InlineFormDatasetSwingGadget(context);
				} else {
					return new SheetDatasetSwingGadget(context);
				}
			case SHEET:
				return new SheetDatasetSwingGadget(context);
			default:
				return new SingleLineDatasetSwingGadget(context);
		}
	}
}
