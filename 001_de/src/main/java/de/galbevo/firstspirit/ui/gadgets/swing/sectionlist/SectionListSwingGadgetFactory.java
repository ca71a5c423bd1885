/*
 * Supplies the gadget for GomSectionList forms: each call to create builds a new
 * SectionListSwingGadget from the given context, using that class's package-private constructor
 * from the same package.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.sectionlist;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomSectionList;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * This factory can be used to create instances of {@link SectionListSwingGadget}s.
 */
public class SectionListSwingGadgetFactory implements SwingGadgetFactory<GomSectionList>
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SwingGadget create(SwingGadgetContext<GomSectionList> context)
	{
		return new SectionListSwingGadget(context);
	}
}
