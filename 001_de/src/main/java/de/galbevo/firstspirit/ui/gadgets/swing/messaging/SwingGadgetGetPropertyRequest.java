/*
 * Reads one named property from the addressed gadget through its PropertyProcessing aspect and
 * returns the value in a SwingGadgetGetPropertyResponse. A gadget that isResponsible rejects gets
 * the notResponsible reply. An addressed gadget that lacks the aspect or the property makes handle
 * throw SwingGadgetFailure instead of returning.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.messaging;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetMediator;

/**
 * A request to get a property.
 */
public class SwingGadgetGetPropertyRequest extends AbstractSwingGadgetRequest<SwingGadgetGetPropertyResponse> {
	private final String _property;

	public SwingGadgetGetPropertyRequest(final GadgetIdentifier identifier, final String property) {
		super(identifier);
		_property = property;
	}

	@Override
	public SwingGadgetGetPropertyResponse notResponsible() {
		// UNKNOWN_GADGET with a null value marks a reply from a gadget the request was not
		// addressed to.
		return new SwingGadgetGetPropertyResponse(UNKNOWN_GADGET, null);
	}

	@Override
	public SwingGadgetGetPropertyResponse handle(final GadgetIdentifier responder, final SwingGadgetMediator<?> mediator) throws SwingGadgetFailure {
		if (!isResponsible(responder)) {
			return notResponsible();
		}
		final PropertyProcessing propertyProcessing = mediator.getAspect(PropertyProcessing.TYPE);
		if (propertyProcessing != null) {
			try {
				return new SwingGadgetGetPropertyResponse(getIdentifier(), propertyProcessing.getProperty(_property));
			} catch (PropertyProcessing.NoSuchPropertyException e) {
				// The caught exception is not attached here; the message names the responder and
				// the requested property.
				throw new SwingGadgetFailure(responder, "The element '" + responder.getName() + "' does not support a property named '" + _property + "'!");
			}
		}
		throw new SwingGadgetFailure(responder, "Gadget does not support properties: '" + getIdentifier().getName() + "'!");
	}
}
