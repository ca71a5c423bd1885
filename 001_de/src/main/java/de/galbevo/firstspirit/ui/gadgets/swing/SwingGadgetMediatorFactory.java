package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;

/**
 * Static access point for Swing based gadget mediator construction.
 * It differentiates between aggregating, value holding and merely visualizing mediators.
 *
 * <p><b>NOTE: THIS CLASS IS NOT PART OF THE OFFICIALLY SUPPORTED PUBLIC API AND
 * SHOULD ONLY BE USED INTERNALLY!</b></p>
 *
 */
public class SwingGadgetMediatorFactory {

	/**
	 * Constructs a {@link SwingGadgetMediator} from the provided context.
	 *
	 * @param context the context to base the mediator on
	 * @param <G> the gom element
	 * @return a mediator based upon the given context
	 * @throws IllegalArgumentException throws if the context provided could not be transformed to a mediator.
	 */
	public static <G extends GomElement> SwingGadgetMediator<G> create(final SwingGadgetMediatorContext<G, ?> context) throws IllegalArgumentException {
		// The order decides the kind of mediator: aggregating is tried first, then value holding,
		// then descriptive; the first non-null result wins.
		SwingGadgetMediator<G> mediator;

		if ((mediator = AggregatingSwingGadgetMediator.create(context)) != null) {
			return mediator;
		} else if ((mediator = ValueHoldingSwingGadgetMediator.create(context)) != null) {
			return mediator;
		} else if ((mediator = DescriptiveSwingGadgetMediator.create(context)) != null) {
			return mediator;
		} else {
			// Reached only when none of the three factories accepts the context.
			throw new IllegalArgumentException("The given information did not provide the information necessary to set up a SwingGadgetMediator!");
		}
	}
}
