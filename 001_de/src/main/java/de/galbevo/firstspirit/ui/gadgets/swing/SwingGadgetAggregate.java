package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.GadgetAggregate;

/**
 * An aggregate of sub-gadgets that will be rendered as forms.
 *
 * <p>This entity is created and operated by aggregating {@link SwingGadgetMediator mediators}.
 * This includes the preparation of visualizations. It is the responsibility of the mediator to
 * properly take care of validation.</p>
 *
 * <p>This interface extends the standard {@link SwingGadgetVisualizer visualizer interface},
 * allowing other mediators to use this one to compose more complex structures of sub-gadgets, e.g.
 * by dynamically deciding whether to show a list of values or concrete gadgets.</p>
 *
 * <p><b>NOTE: THIS INTERFACE IS NOT PART OF THE OFFICIALLY SUPPORTED PUBLIC API AND
 * SHOULD ONLY BE USED INTERNALLY!</b></p>
 *
 */
public interface SwingGadgetAggregate extends GadgetAggregate<SwingGadget>, SwingGadgetVisualizer, DisplaySettingsAware {

	/**
	 * Declares the aggregate aspect.
	 *
	 * <p><b>NOTE:</b> This aspect must only be provided by SwingGadgetMediators that use
	 * this interface.</p>
	 *
	 */
	AspectType<SwingGadgetAggregate> TYPE = new AspectType<SwingGadgetAggregate>() {};

}
